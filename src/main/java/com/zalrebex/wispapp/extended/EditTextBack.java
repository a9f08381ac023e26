package com.zalrebex.wispapp.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field of the search bars, inflated from layouts.
 */
public class EditTextBack extends EditText {

    public EditTextBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
