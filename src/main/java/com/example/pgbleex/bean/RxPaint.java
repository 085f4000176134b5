/*
 * Mutable holder for one pen sample: short coordinates, a byte force, a long time, page and pen
 * ids, and the down, move or up event. toString prints every field.
 */
package com.example.pgbleex.bean;

public class RxPaint  {
    public short x;
    public short y;
    public byte force;
    public long time;
    public String pageNo;
    public String penId;
    public RxPaintEvent event;

    @Override
    public String toString() {
        return "RxPaint{" +
                "x=" + x +
                ", y=" + y +
                ", force=" + force +
                ", time=" + time +
                ", pageNo='" + pageNo + '\'' +
                ", penId='" + penId + '\'' +
                ", event=" + event +
                '}';
    }
}
