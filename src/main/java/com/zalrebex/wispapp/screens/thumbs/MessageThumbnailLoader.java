/*
 * Loads message thumbnails by asking each message for its own thumbnail bitmap.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

public class MessageThumbnailLoader extends ImageLoader {
    public MessageThumbnailLoader(Context context) {
        super(context, true, false);
    }

    @Override
    protected Bitmap decodeBitmap(Object data) {
        // Null data yields no bitmap; otherwise the message itself decides how its thumbnail is
        // made.
        ZangiMessage msg = (ZangiMessage) data;
        return msg == null ? null : msg.getThumbnail(context);
    }
}
