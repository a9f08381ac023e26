// Stands in for com.facebook.widget.WebDialog of the Facebook SDK 3.x; without sign-in a feed post fails at once.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
    private final OnCompleteListener listener;

    private WebDialog(Context context, OnCompleteListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void show() {
        if (listener != null) {
            listener.onComplete(null, new FacebookException("Facebook sign-in is not available"));
        }
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private OnCompleteListener listener;

        /**
         * Session and parameters are ignored, as are the values of the four setters below, unlike
         * the SDK, which sends them with the feed request.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
        }

        public FeedDialogBuilder setName(String name) {
            return this;
        }

        public FeedDialogBuilder setPicture(String picture) {
            return this;
        }

        public FeedDialogBuilder setDescription(String description) {
            return this;
        }

        public FeedDialogBuilder setLink(String link) {
            return this;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, listener);
        }
    }
}
