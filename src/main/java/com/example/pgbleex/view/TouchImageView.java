package com.example.pgbleex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.example.pgbleex.database.AppStroke;

import java.util.List;

/**
 * The dashboard's image of the page being written: an ImageView inflated from its layout, showing
 * the page's pen strokes drawn into a bitmap.
 */
public class TouchImageView extends ImageView {

    private static final int PAGE_WIDTH = 707;
    private static final int PAGE_HEIGHT = 1000;

    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(3);
    }

    /**
     * Draws the strokes on a blank page, pen coordinates scaled so that the furthest point fits;
     * an empty list shows a blank page.
     */
    public void drawStrokes(List<AppStroke> strokes) {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(PAGE_WIDTH, PAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        }
        float maxX = 1, maxY = 1;
        for (AppStroke stroke : strokes) {
            for (short x : stroke.x) maxX = Math.max(maxX, x);
            for (short y : stroke.y) maxY = Math.max(maxY, y);
        }
        float scale = Math.min(PAGE_WIDTH / maxX, PAGE_HEIGHT / maxY);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (AppStroke stroke : strokes) {
            for (int i = 1; i < stroke.x.size(); i++) {
                canvas.drawLine(stroke.x.get(i - 1) * scale, stroke.y.get(i - 1) * scale,
                        stroke.x.get(i) * scale, stroke.y.get(i) * scale, paint);
            }
        }
        setImageBitmap(bitmap);
    }
}
