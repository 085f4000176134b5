package com.example.pgbleex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The dashboard's image of the page being written: an ImageView inflated from its layout.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
