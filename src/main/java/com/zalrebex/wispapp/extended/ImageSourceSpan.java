package com.zalrebex.wispapp.extended;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image span over a smile that keeps the smile's text code as its source, so the text can be
 * turned back into the code.
 */
public class ImageSourceSpan extends ImageSpan {

    public ImageSourceSpan(Drawable drawable, String source) {
        super(drawable, source, ImageSpan.ALIGN_BOTTOM);
    }
}
