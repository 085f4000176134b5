/*
 * Static helpers for finding records by name, version or page address, converting page addresses
 * between text and long form, and locating a directory under the app's external cache.
 * findRecordAtAddress is the main path. It checks an address against each record's low and high
 * page bounds with compareLong and compareExclusive. Unless the address equals the low bound or
 * the record has one copy, it formats the address and hands it to isInRanges, which parses it back
 * and tests it against the record's copy ranges. No state is kept between calls.
 */
package com.belravan.android.sdk.afds.cache;

import android.content.Context;

import com.belravan.afd.PageAddress;
import com.belravan.android.sdk.e.afd.AfdRec;
import com.belravan.android.sdk.e.afd.CopyRec;

import java.io.File;
import java.util.List;

public class AfdsUtils {

    private static final String TAG = AfdsUtils.class.getSimpleName();

    /**
     * Builds "<external cache dir>/afds/" and creates any missing parent directories as well;
     * returns null only when the directory is absent and mkdirs fails.
     */
    public static File getAfdsDir(Context ctx) {
        File afds_dir = new File(ctx.getExternalCacheDir() + "/afds/");
        if (!afds_dir.exists()) {
            if (!afds_dir.mkdirs()) {
                return null;
            }
        }
        return afds_dir;
    }

    /**
     * Returns -1, 0 or 1 for less, equal or greater, so compareLong(3, 7) is -1.
     */
    public static int compareLong(long l1, long l2) {
        return (l1 < l2) ? -1 : (l1 > l2) ? 1 : 0;
    }

    /**
     * Treats l2 as an exclusive upper bound by comparing l1 with l2 - 1, so compareExclusive(9,
     * 10) is 0 and compareExclusive(10, 10) is 1.
     */
    public static int compareExclusive(long l1, long l2) {
        return compareLong(l1, l2 - 1);
    }

    /**
     * Uses PageAddress.format when constructing or printing the PageAddress throws. Otherwise it
     * drops the first field of toString().
     */
    public static String formatPageAddress(long address) {
        String result = PageAddress.format(address);
        try {
            PageAddress pa = new PageAddress(address);
            result = pa.toString().substring(pa.toString().indexOf('.') + 1);
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    /**
     * Any exception from PageAddress yields -1, which isValidPageAddress treats as the invalid
     * marker.
     */
    public static long parsePageAddress(String address) {
        try {
            return new PageAddress(address).getAddress();
        } catch (Exception e) {
            // ignore
        }
        return -1;
    }

    public static boolean isValidPageAddress(String address) {
        return parsePageAddress(address) != -1;
    }

    public static boolean isInRanges(AfdRec rec, String address) {
        boolean ok = false;

        List<CopyRec> ranges = rec.getRanges();

        // With no copy ranges the result stays false.
        if (ranges.size() > 0) {
            long value = parsePageAddress(address);
            for (CopyRec range : ranges) {
                // a range matches when the value lies on or between its bounds
                long fromStart = value - range.getStart();
                // Example: start 10 and end 20 accept 10 and 20, where one difference is zero, and
                // 15, but not 21, since toEnd is then -1.
                long toEnd = range.getEnd() - value;
                ok = (fromStart == 0) || (toEnd == 0) || ((fromStart > 0) && (toEnd > 0));
                if (ok) {
                    break;
                }
            }
        }
        return ok;
    }

    public static AfdRec findRecordByName(List<AfdRec> records, String name) {
        AfdRec result = null;
        // Null records, or a null or empty name, give null; otherwise the first record whose guid
        // matches ignoring case wins.
        if ((records != null) && (name != null) && !name.isEmpty()) {
            for (AfdRec rec : records) {
                if (rec.getGuid().equalsIgnoreCase(name)) {
                    result = rec;
                    break;
                }
            }
        }
        return result;
    }

    public static AfdRec findRecordByNameAndVersion(List<AfdRec> records, String name, String version) {
        AfdRec result = null;
        // Guid and version must both match ignoring case; any null or empty argument yields null.
        if ((records != null) &&
                (name != null) && !name.isEmpty() &&
                (version != null) && !version.isEmpty()) {
            for (AfdRec rec : records) {
                if (rec.getGuid().equalsIgnoreCase(name) &&
                        rec.getVersion().equalsIgnoreCase(version)) {
                    result = rec;
                    break;
                }
            }
        }
        return result;
    }

    public static AfdRec findRecordAtAddress(List<AfdRec> records, PageAddress address) {
        AfdRec result = null;
        for (AfdRec rec : records) {
            long lowAddress = rec.getLowPageAddress();
            long highAddress = rec.getHighPageAddress();
            long value = address.getAddress();

            // The low bound is inclusive and the high bound exclusive: with low 100 and high 104,
            // values 100 through 103 are in range and 104 is not.
            boolean inrange = false;
            int lowComparison = compareLong(lowAddress, value);
            if (lowComparison == 0) {
                inrange = true;
            } else {
                int highComparison = compareExclusive(value, highAddress);
                if (highComparison == 0) {
                    inrange = true;
                } else if ((lowComparison < 0) && (highComparison < 0)) {
                    inrange = true;
                }

            }
            if (inrange) {
                // The address is on the record's first page, or the record has one copy, or it
                // falls inside one of the record's copy ranges. The string passed has the same
                // form formatPageAddress returns.
                if ((lowComparison == 0) || (rec.getCopies() == 1) || isInRanges(rec, formatPageAddress(address.getAddress()))) {
                    // The first qualifying record in list order is returned, or null if none
                    // qualifies.
                    result = rec;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Checks only that the path exists, so a directory also returns true.
     */
    public static boolean fileExists(String filename) {
        return new File(filename).exists();
    }

}
