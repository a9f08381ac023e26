package com.zalrebex.zangi.core.service;

/**
 * Key-value preference store; each getter returns the given default when no value is present.
 */
public interface PreferenceStore extends ServiceStatus {
    float getFloat(String key, float defaultValue);

    long getLong(String key, long defaultValue);

    boolean isEmpty();

    boolean clear();

    /**
     * The commit flag chooses whether the change is written at once; the overloads without it leave
     * that choice to the implementation.
     */
    boolean putFloat(String key, float value, boolean commit);

    boolean putInt(String key, int value);

    boolean putInt(String key, int value, boolean commit);

    boolean putLong(String key, long value, boolean commit);

    boolean putString(String key, String value);

    boolean putString(String key, String value, boolean commit);

    boolean putBoolean(String key, boolean value);

    boolean putBoolean(String key, boolean value, boolean commit);

    int getInt(String key, int defValue);

    String getString(String key, String defaultValue);

    boolean getBoolean(String key, boolean defaultValue);
}
