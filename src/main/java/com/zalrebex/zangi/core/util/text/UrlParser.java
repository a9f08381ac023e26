package com.zalrebex.zangi.core.util.text;

import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

/**
 * Finds the web links in a text.
 */
public class UrlParser {

    /**
     * The links found in text, in order; null for null text.
     */
    public static URLSpan[] getUrlSpans(String text) {
        if (text == null) {
            return null;
        }
        SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        return spannable.getSpans(0, spannable.length(), URLSpan.class);
    }
}
