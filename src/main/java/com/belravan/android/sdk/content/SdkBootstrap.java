package com.belravan.android.sdk.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belravan.afd.AfdDocument;
import com.belravan.android.sdk.afds.cache.AfdsUtils;
import com.belravan.android.sdk.content.afd.AfdPage;
import com.belravan.android.sdk.content.afd.AfdProperties;
import com.belravan.android.sdk.e.afd.AfdRec;
import com.belravan.android.sdk.e.afd.CopyRec;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Looks up pages in the AFD documents: the .afd files in the afds folder of the app's cache
 * (AfdsUtils.getAfdsDir). A document holds a page address when AfdDocument.findPageIndex finds it.
 * Each lookup opens the documents and closes them again, so files added later are found.
 */
public class SdkBootstrap {
    private static final String TAG = SdkBootstrap.class.getSimpleName();

    private static SdkBootstrap instance;

    private Context context;

    private SdkBootstrap(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        instance = new SdkBootstrap(context);
    }

    /**
     * Callers pass null and get the instance init made; before init the given context is kept.
     */
    public static synchronized SdkBootstrap getInstance(Context context) {
        if (instance == null) {
            instance = new SdkBootstrap(context);
        }
        return instance;
    }

    /**
     * Opens the document with the given guid or, for a null guid, the one holding the page
     * address. Returns null when none does; the caller closes the document.
     */
    private AfdDocument openDocument(String guid, long pageAddress) {
        File dir = (context != null) ? AfdsUtils.getAfdsDir(context) : null;
        File[] files = (dir != null) ? dir.listFiles() : null;
        for (int i = 0; (files != null) && (i < files.length); i++) {
            if (!files[i].getName().endsWith(".afd")) {
                continue;
            }
            AfdDocument doc = null;
            try {
                doc = new AfdDocument(files[i].getPath());
                if ((guid != null) ? guid.equals(doc.getGuid()) : (doc.findPageIndex(pageAddress) >= 0)) {
                    return doc;
                }
            } catch (Exception e) {
                // not in this document, or not a readable one
            }
            if (doc != null) {
                doc.close();
            }
        }
        return null;
    }

    public AfdPage getPageBackground(long pageAddress) throws Exception {
        AfdDocument doc = openDocument(null, pageAddress);
        if (doc == null) {
            return null;
        }
        try {
            return new AfdPage(doc, doc.getPage(doc.findPageIndex(pageAddress)));
        } finally {
            doc.close();
        }
    }

    /**
     * The first page's background image of the document, scaled to the given size.
     */
    public Bitmap getThumbnail(String docGuid, int width, int height) {
        Bitmap bitmap = getCoverImage(docGuid);
        return (bitmap != null) ? Bitmap.createScaledBitmap(bitmap, width, height, true) : null;
    }

    /**
     * The document's cover, the first page's background image, at its own size for the screen
     * density (dpi; the image is taken as made for the default density, 160).
     */
    public Bitmap getCover(String docGuid, int density) {
        Bitmap bitmap = getCoverImage(docGuid);
        return (bitmap != null) ? Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * density / DisplayMetrics.DENSITY_DEFAULT,
                bitmap.getHeight() * density / DisplayMetrics.DENSITY_DEFAULT, true) : null;
    }

    private Bitmap getCoverImage(String docGuid) {
        AfdDocument doc = openDocument(docGuid, 0);
        if (doc == null) {
            return null;
        }
        try {
            byte[] data = new AfdPage(doc, doc.getPage(0)).getImageData();
            return (data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        } catch (Exception e) {
            Log.e(TAG, "getCoverImage: " + e.getMessage());
            return null;
        } finally {
            doc.close();
        }
    }

    /**
     * The "doc", "copy" and "page" tables and the page address ("pad") that
     * SDKService.extractDocumentInfo reads.
     */
    public Hashtable getPageAttributes(long pageAddress) {
        AfdDocument doc = openDocument(null, pageAddress);
        if (doc == null) {
            return null;
        }
        try {
            AfdRec rec = toRecord(doc);
            int index = doc.findPageIndex(pageAddress);
            Hashtable<String, Object> docTable = new Hashtable<String, Object>();
            docTable.put("gui", rec.getGuid());
            docTable.put("nam", rec.getTitle());
            if (rec.getVersion() != null) {
                docTable.put("ver", rec.getVersion());
            }
            docTable.put("loa", rec.getLowPageAddress());
            docTable.put("hia", rec.getHighPageAddress());
            docTable.put("ncp", rec.getCopies());
            docTable.put("tpg", doc.getPageCount());
            Hashtable<String, Object> copyTable = new Hashtable<String, Object>();
            for (CopyRec copy : rec.getRanges()) {
                if ((copy.getStart() <= pageAddress) && (pageAddress <= copy.getEnd())) {
                    copyTable.put("cpy", copy.getCopyIndex());
                    copyTable.put("lpa", copy.getStart());
                    copyTable.put("hpa", copy.getEnd());
                }
            }
            AfdPage page = new AfdPage(doc, doc.getPage(index));
            Hashtable<String, Object> pageTable = new Hashtable<String, Object>();
            pageTable.put("pgw", page.getWidth());
            pageTable.put("pgh", page.getHeight());
            pageTable.put("pgn", index);
            pageTable.put("ppn", index + 1);
            Rect crop = page.getCropRect();
            if (crop != null) {
                pageTable.put("x0", crop.left);
                pageTable.put("y0", crop.top);
                pageTable.put("x1", crop.right);
                pageTable.put("y1", crop.bottom);
            }
            Hashtable<String, Object> values = new Hashtable<String, Object>();
            values.put("doc", docTable);
            values.put("copy", copyTable);
            values.put("page", pageTable);
            values.put("pad", pageAddress);
            return values;
        } catch (Exception e) {
            Log.e(TAG, "getPageAttributes: " + e.getMessage());
            return null;
        } finally {
            doc.close();
        }
    }

    public AfdRec getDocumentRecord(long pageAddress) {
        AfdDocument doc = openDocument(null, pageAddress);
        if (doc == null) {
            return null;
        }
        try {
            return toRecord(doc);
        } finally {
            doc.close();
        }
    }

    /**
     * The document's guid, version, title and copies, each copy with its first and last page
     * address.
     */
    private static AfdRec toRecord(AfdDocument doc) {
        AfdRec rec = new AfdRec();
        rec.setGuid(doc.getGuid());
        rec.setVersion(doc.getAfdVersion());
        rec.setTitle(doc.getTitle());
        rec.setNumberOfPagesInEachCopy(doc.getPatternPageCount());
        List<CopyRec> ranges = new ArrayList<CopyRec>();
        for (long[] range : doc.getCopyRanges()) {
            CopyRec copy = new CopyRec();
            copy.setCopyIndex(ranges.size());
            copy.setStart(range[0]);
            copy.setEnd(range[1]);
            copy.setCount(doc.getPatternPageCount());
            ranges.add(copy);
        }
        rec.setRanges(ranges);
        rec.setCopies(ranges.size());
        if (!ranges.isEmpty()) {
            rec.setLowPageAddress(ranges.get(0).getStart());
            rec.setHighPageAddress(ranges.get(ranges.size() - 1).getEnd());
        }
        return rec;
    }

    public AfdProperties getPageProperties(long pageAddress) {
        try {
            AfdPage page = getPageBackground(pageAddress);
            return (page != null) ? new AfdProperties(pageAddress, page) : null;
        } catch (Exception e) {
            Log.e(TAG, "getPageProperties: " + e.getMessage());
            return null;
        }
    }

    public String getPageTitle(long pageAddress) {
        AfdDocument doc = openDocument(null, pageAddress);
        if (doc == null) {
            return null;
        }
        try {
            return doc.getTitle();
        } finally {
            doc.close();
        }
    }

    /**
     * The path of the AFD file that holds the page.
     */
    public String getPageAfdLocation(long pageAddress) {
        AfdDocument doc = openDocument(null, pageAddress);
        if (doc == null) {
            return null;
        }
        try {
            return doc.getFile();
        } finally {
            doc.close();
        }
    }

    /**
     * The printed page number: the page's position in the document, counted from 1.
     */
    public String getPageLabel(long pageAddress) {
        AfdDocument doc = openDocument(null, pageAddress);
        if (doc == null) {
            return null;
        }
        try {
            return String.valueOf(doc.findPageIndex(pageAddress) + 1);
        } finally {
            doc.close();
        }
    }
}
