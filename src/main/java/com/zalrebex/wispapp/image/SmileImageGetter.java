package com.zalrebex.wispapp.image;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.util.DisplayUtils;

/**
 * Resolves the src of a smile image tag ("wow_smile") to that drawable, sized for a text line or,
 * when large, for a bigger view.
 */
public class SmileImageGetter implements Html.ImageGetter {
    private final Resources resources;
    private final boolean large;

    public SmileImageGetter(Resources resources, boolean large) {
        this.resources = resources;
        this.large = large;
    }

    @Override
    public Drawable getDrawable(String source) {
        int id = resources.getIdentifier(source, "drawable", R.class.getPackage().getName());
        if (id == 0) {
            return null;
        }
        Drawable drawable = resources.getDrawable(id);
        int size = DisplayUtils.dpToPx(large ? 32 : 20);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }
}
