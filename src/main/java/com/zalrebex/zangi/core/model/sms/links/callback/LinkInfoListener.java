/*
 * Callback that receives a link after a preview attempt, with its bitmap or null.
 */
package com.zalrebex.zangi.core.model.sms.links.callback;

import android.graphics.Bitmap;

import com.zalrebex.zangi.core.model.sms.links.LinkInfo;

public interface LinkInfoListener {
    void onPreviewLoaded(LinkInfo info, Bitmap image);
}
