/*
 * The application's key-value settings, kept in the default SharedPreferences. The last argument
 * of the put methods decides whether the write is committed at once (true) or applied in the
 * background (false); the overloads without it apply in the background.
 */
package com.zalrebex.zangi.core.service.audio;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrebex.zangi.core.audio.BaseService;

public class PreferenceStore extends BaseService implements com.zalrebex.zangi.core.service.PreferenceStore {
    /**
     * Loaded lazily by getStore on first use from the inherited context, so that context must be
     * set before any read or write.
     */
    private SharedPreferences preferences;

    /**
     * The JVM creates the single instance when getInstance first loads InstanceHolder, so
     * getInstance needs no locking.
     */
    private static class InstanceHolder {
        private static final PreferenceStore instance = new PreferenceStore();
    }

    public static PreferenceStore getInstance() {
        return InstanceHolder.instance;
    }

    private PreferenceStore() {
    }

    private SharedPreferences getStore() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    /**
     * With commit the write is made at once and the result says whether it reached disk; otherwise
     * apply queues it and returns immediately, so true here only means it was queued.
     */
    private boolean save(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            return editor.commit();
        }
        editor.apply();
        return true;
    }

    @Override
    public boolean start() {
        // Loads the preferences; reports false only when none could be obtained.
        return getStore() != null;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * True when no key is stored at all, as after clear.
     */
    @Override
    public boolean isEmpty() {
        return getStore().getAll().isEmpty();
    }

    @Override
    public String getString(String key, String defaultValue) {
        // Each getter goes through getStore, so the first read also loads the preferences; the
        // default comes back for a missing key, while a key stored under another type throws
        // ClassCastException.
        return getStore().getString(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return getStore().getBoolean(key, defaultValue);
    }

    /** Whether chat messages show link previews; on unless turned off. */
    public boolean isLinkPreviewEnabled() {
        return getBoolean("LINK_PREVIEW_ENABLED", true);
    }

    @Override
    public int getInt(String key, int defValue) {
        return getStore().getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return getStore().getLong(key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return getStore().getFloat(key, defaultValue);
    }

    @Override
    public boolean putString(String key, String value) {
        // Applies in the background, so this returns true even if the later disk write fails.
        return putString(key, value, false);
    }

    @Override
    public boolean putString(String key, String value, boolean commit) {
        return save(getStore().edit().putString(key, value), commit);
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        return putBoolean(key, value, false);
    }

    @Override
    public boolean putBoolean(String key, boolean value, boolean commit) {
        return save(getStore().edit().putBoolean(key, value), commit);
    }

    @Override
    public boolean putInt(String key, int value) {
        return putInt(key, value, false);
    }

    @Override
    public boolean putInt(String key, int value, boolean commit) {
        return save(getStore().edit().putInt(key, value), commit);
    }

    /**
     * Long and float values have only this form, so the caller must choose commit or apply.
     */
    @Override
    public boolean putLong(String key, long value, boolean commit) {
        return save(getStore().edit().putLong(key, value), commit);
    }

    @Override
    public boolean putFloat(String key, float value, boolean commit) {
        return save(getStore().edit().putFloat(key, value), commit);
    }

    @Override
    public boolean clear() {
        // Always commits, so the wipe is on disk when this returns and the result reflects that
        // write.
        return save(getStore().edit().clear(), true);
    }
}
