/*
 * Carries a page's background: page address, page width and height, a crop rectangle, a source
 * filename and the raw background bytes. It is built from a Parcel or from a map of named values,
 * sent onward with writeToParcel, and can write its bytes to a file through cacheSourceData. The
 * parcel stores the byte count ahead of the bytes so the reader can size the array first. A failed
 * or empty byte read leaves the data null rather than failing the whole object.
 */
package com.belravan.android.sdkservice.lsdatastore.data;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class PaperBackground implements Parcelable {

    public static final Parcelable.Creator<PaperBackground> CREATOR = new Creator<PaperBackground>() {
        public PaperBackground createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        public PaperBackground[] newArray(int size) {
            return createArray(size);
        }

        public PaperBackground parseParcel(Parcel in) {
            PaperBackground ret = new PaperBackground(in);
            if (ret == null) throw new RuntimeException("Failed to unparcel PaperBackground");
            else return ret;
        }

        public PaperBackground[] createArray(int size) {
            return new PaperBackground[size];
        }
    };
    private long pageAddress;
    private int anotoWidth;
    private int anotoHeight;
    private Rect crop;
    /**
     * Null when no data arrived; cacheSourceData then writes nothing and returns false.
     */
    private byte[] sourceBackgroundData;
    private String filename;

    @SuppressWarnings({"unchecked"})
    public PaperBackground(Parcel in) {
        this.pageAddress = in.readLong();
        this.anotoWidth = in.readInt();
        this.anotoHeight = in.readInt();
        this.crop = in.readParcelable(Rect.class.getClassLoader());
        this.filename = in.readString();
        int dataLen = in.readInt();
        // readByteArray fills an array of the given size and throws when the parcelled length
        // differs. That RuntimeException is caught, so the rest of the object survives with null
        // data.
        if (dataLen > 0) {
            this.sourceBackgroundData = new byte[dataLen];
            try {
                in.readByteArray(this.sourceBackgroundData);
            } catch (RuntimeException e) {
                this.sourceBackgroundData = null;
                Log.e("PaperBackground", "Failed to unparcel PaperBackground for " + this.pageAddress, e);
            }
        } else {
            Log.e("PaperBackground", "Zero-length dataLen while unparceling PaperBackground for " + this.pageAddress);
        }
    }

    public PaperBackground(HashMap<String, Object> bgMap) {
        // A null map leaves every field at its default: address and sizes 0, crop, filename and
        // data null.
        if (bgMap == null) {
            return;
        }

        // Each key must hold the stated boxed type. A missing pageAddress, anotoWidth or
        // anotoHeight throws NullPointerException on unboxing, and a wrongly typed value throws
        // ClassCastException; a missing crop, filename or data just stays null.
        this.pageAddress = (Long) bgMap.get("pageAddress");
        this.anotoWidth = (Integer) bgMap.get("anotoWidth");
        this.anotoHeight = (Integer) bgMap.get("anotoHeight");
        this.crop = (Rect) bgMap.get("crop");
        this.filename = (String) bgMap.get("filename");
        this.sourceBackgroundData = (byte[]) bgMap.get("data");
    }

    /**
     * Cache the original source data to a file
     * @param absFilename Full path/filename for cache
     * @return true if the cache file exists afterwards, false otherwise
     */
    public boolean cacheSourceData(String absFilename) {
        if (sourceBackgroundData != null && absFilename != null) {
            //write background data to file
            File bgFile = new File(absFilename);
            if (bgFile != null) {
                // Any older file is deleted before the new one is opened. When data or path is
                // null this point is never reached, so an existing file is left in place and false
                // is returned.
                if (bgFile.exists()) {
                    bgFile.delete();
                }

                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(bgFile);
                } catch (FileNotFoundException e) {
                    return false;
                }
                if (fos != null) {
                    // A write error removes the partly written file, so it does not count as
                    // cached. Close errors are only printed.
                    try {
                        fos.write(sourceBackgroundData);
                    } catch (IOException e) {
                        e.printStackTrace();
                        bgFile.delete();
                    }

                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Success is judged by the file existing, so an empty data array gives an empty
                // file and true, while a write error, which deletes the file, gives false.
                return bgFile.exists();
            }
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return an Android Rect object representing the "crop" rectangle that
     *         the original source file specified for this background
     */
    public Rect getCropRect() {
        return crop;
    }

    public long getPageAddress() {
        return pageAddress;
    }

    public int getPageHeight() {
        return anotoHeight;
    }

    public int getPageWidth() {
        return anotoWidth;
    }

    public String getSourceFilename() {
        return filename;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.pageAddress);
        dest.writeInt(this.anotoWidth);
        dest.writeInt(this.anotoHeight);
        dest.writeParcelable(this.crop, flags);
        dest.writeString(this.filename);
        // The Parcel constructor reads this count to size its array before readByteArray. Null
        // data is sent as 0, which the reader logs and treats as no data.
        dest.writeInt(this.sourceBackgroundData != null ? this.sourceBackgroundData.length : 0);
        dest.writeByteArray(this.sourceBackgroundData);
    }
}
