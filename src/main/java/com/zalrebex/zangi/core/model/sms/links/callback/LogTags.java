/*
 * Supplies a shared log tag, the canonical name of this interface.
 */
package com.zalrebex.zangi.core.model.sms.links.callback;

public interface LogTags {
    String TAG = LogTags.class.getCanonicalName();
}
