package com.belravan.android.sdk.content.afd;

import android.graphics.Rect;

import com.belravan.afd.AfdDocument;
import com.belravan.afd.GraphicsElement;
import com.belravan.afd.PageTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The background of one AFD page: its size in page units, the bytes of its first image element
 * (src is relative to the page's base path) and its drawing area as the crop rectangle.
 */
public class AfdPage {
    private int width;
    private int height;
    private String imageFile;
    private byte[] imageData;
    private Rect cropRect;

    /**
     * Reads everything at once, so the document may be closed afterwards. A page without an image
     * has null image data; one without a drawing area has a null crop rectangle.
     */
    public AfdPage(AfdDocument document, PageTemplate page) throws IOException {
        width = page.getWidth();
        height = page.getHeight();
        for (GraphicsElement element : page.getGraphics()) {
            if ((element instanceof GraphicsElement.ImageElement) && (imageData == null)) {
                imageFile = ((GraphicsElement.ImageElement) element).getFile();
                InputStream in = document.openEntry(page.getFolder() + '/' + imageFile);
                try {
                    // InputStream.readAllBytes is only on Android 13 and later.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    imageData = out.toByteArray();
                } finally {
                    in.close();
                }
            } else if (element instanceof GraphicsElement.DrawingAreaElement) {
                cropRect = new Rect(Math.round(element.getX()), Math.round(element.getY()),
                                    Math.round(element.getX() + element.getWidth()),
                                    Math.round(element.getY() + element.getHeight()));
            }
        }
    }

    public byte[] getImageData() {
        return imageData;
    }

    public String getImageFile() {
        return imageFile;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Rect getCropRect() {
        return cropRect;
    }
}
