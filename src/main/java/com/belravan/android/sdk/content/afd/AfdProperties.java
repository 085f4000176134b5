package com.belravan.android.sdk.content.afd;

import android.graphics.Rect;

import java.util.HashMap;

/**
 * The background of a page at a page address, in the map form PaperBackground reads.
 */
public class AfdProperties {
    private long pageAddress;
    private AfdPage page;

    public AfdProperties(long pageAddress, AfdPage page) {
        this.pageAddress = pageAddress;
        this.page = page;
    }

    /**
     * Without a drawing area the crop is the whole page.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("pageAddress", pageAddress);
        map.put("anotoWidth", page.getWidth());
        map.put("anotoHeight", page.getHeight());
        map.put("crop", (page.getCropRect() != null) ? page.getCropRect()
                                                     : new Rect(0, 0, page.getWidth(), page.getHeight()));
        map.put("filename", page.getImageFile());
        map.put("data", page.getImageData());
        return map;
    }
}
