/*
 * Packs five dotted fields into one 64-bit page address and unpacks them again. It also keeps a
 * shared static table of segments. For the segment id held in field 1, that table supplies the row
 * stride and block size used to turn addresses into linear offsets. parse and format convert
 * between text and the long, the field getters pull single fields out of it, and findSegment backs
 * the stride and block-size lookups.
 */
package com.belravan.afd;

import java.util.ArrayList;
import java.util.List;

public class PageAddress {
    // bit offsets and masks of the five address fields
    private static final int[] SHIFTS = {13 * 4, 10 * 4, 6 * 4, 3 * 4, 0};
    /**
     * Field i starts at bit SHIFTS[i]. Fields 0 and 1 take 12 bits each at bits 52 and 40, field 2
     * takes 16 bits at bit 24, and fields 3 and 4 take 12 bits each at bits 12 and 0, so together
     * they fill all 64 bits.
     */
    private static final long[] MASKS = {0xFFF, 0xFFF, 0xFFFF, 0xFFF, 0xFFF};
    static List<Segment> SEGMENTS;
    private long address;

    static {
        // Each three-argument entry is square. For example, 0x88D has width 422 and stride 108, so
        // its capacity is 8388608 / (108 × 422) = 184 and its block size is 108 × 184 = 19872.
        SEGMENTS = new ArrayList<Segment>();
        SEGMENTS.add(new Segment(0x88D, 422, 108));
        SEGMENTS.add(new Segment(0x88F, 776, 108));
        SEGMENTS.add(new Segment(0x891, 1465, 108));
        SEGMENTS.add(new Segment(0x895, 2044, 108));
        SEGMENTS.add(new Segment(0x899, 4031, 139));
        SEGMENTS.add(new Segment(0x8A0, 1064, 108));
        SEGMENTS.add(new Segment(0x89F, 8192, 128));
    }

    public PageAddress(long address) {
        this.address = address;
    }

    public PageAddress(String address) {
        this.address = parse(address);
    }

    private static int extractField(long address, int index) {
        return (int) ((address >> SHIFTS[index]) & MASKS[index]);
    }

    public static long parse(String address) {
        String[] parts = address.split("\\.");
        int shift;
        if (parts.length == 4)
            shift = 1;
        else if (parts.length == 5)
            shift = 0;
        else {
            throw new IllegalArgumentException("Need 4 or 5 parts: " + parts.length);
        }
        long result = 0;
        for (int i = parts.length; --i >= 0; ) {
            try {
                int part = Integer.decode(parts[i]).intValue();
                result |= (part & MASKS[i + shift]) << SHIFTS[i + shift];
            } catch (NumberFormatException exc) {
                throw new IllegalArgumentException(exc);
            }
        }
        return result;
    }

    /**
     * The value -1L prints a fixed invalid text; any other value prints all five fields in
     * decimal, separated by dots.
     */
    public static String format(long address) {
        return ((address != -1L) ?
                "" + ((address >> SHIFTS[0]) & MASKS[0]) +
                        '.' +
                        ((address >> SHIFTS[1]) & MASKS[1]) +
                        '.' +
                        ((address >> SHIFTS[2]) & MASKS[2]) +
                        '.' +
                        ((address >> SHIFTS[3]) & MASKS[3]) +
                        '.' +
                        ((address >> SHIFTS[4]) & MASKS[4])
                :
                "<Invalid page address>");
    }

    /**
     * Does nothing when a segment with this id is already listed, so this method cannot replace an
     * existing entry, including the built-in ones.
     */
    static void addSegment(int id, int width, int height, int stride) {
        for (Segment segment : SEGMENTS)
            if (segment.id == id)
                return;
        SEGMENTS.add(new Segment(id, width, height, stride));
    }

    protected static int getPageNumber(long address) {
        return extractField(address, 4);
    }

    protected static int getBookNumber(long address) {
        return extractField(address, 3);
    }

    protected static int getSectionNumber(long address) {
        return extractField(address, 2);
    }

    protected static int segmentIdOf(long address) {
        return extractField(address, 1);
    }

    /**
     * Searches the table in order for field 1 (bits 40 to 51) and returns null when nothing
     * matches; getBlockSize and getRowStride turn that null into UnsupportedOperationException.
     */
    static Segment findSegment(long address) {
        int segmentId = segmentIdOf(address);
        Segment segment = null;
        for (Segment s : SEGMENTS)
            if (s.id == segmentId) {
                segment = s;
                break;
            }
        return segment;
    }

    /**
     * Stride times capacity, computed as a long; for segment 0x88D this is 108 × 184 = 19872.
     */
    public static long getBlockSize(long address) {
        Segment segment = findSegment(address);
        if (segment == null)
            throw new UnsupportedOperationException("segment not found");
        long capacity = segment.capacity;
        return segment.stride * capacity;
    }

    public static int getRowStride(long address) {
        Segment segment = findSegment(address);
        if (segment == null)
            throw new UnsupportedOperationException("segment not found");
        return segment.stride;
    }

    public long getAddress() {
        return address;
    }

    int getSegmentId() {
        return extractField(address, 1);
    }

    public String toString() {
        return format(address);
    }

    static class Segment {
        int id;
        int width;
        int height;
        int stride;
        int capacity;

        Segment(int id, int width, int stride) {
            this(id, width, width, stride);
        }

        Segment(int id, int width, int height, int stride) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.stride = stride;
            // Integer division truncates the result. For example, stride 128 and width 8192 give
            // 8388608 / 1048576 = 8.
            this.capacity = (int) (8L * 1024 * 1024 / (stride * width));
        }
    }
}
