package com.zalrebex.zangi.core.service;

/**
 * Key-value preference store; each getter returns the given default when no value is present.
 */
public interface PreferenceStore extends ServiceStatus {
    float getFloat(String key, float defaultValue);

    long getLong(String key, long defaultValue);

    boolean isEmpty();

    /**
     * The notify flag chooses whether listeners hear of the change; the overloads without it leave
     * that choice to the implementation.
     */
    boolean setFloat(String key, float value, boolean notify);

    boolean setInt(String key, int value);

    boolean setInt(String key, int value, boolean notify);

    boolean setLong(String key, long value, boolean notify);

    boolean setString(String key, String value);

    boolean setString(String key, String value, boolean notify);

    boolean setBoolean(String key, boolean value);

    boolean setBoolean(String key, boolean value, boolean notify);

    int getInt(String key, int defValue);

    String getString(String key, String defaultValue);

    boolean getBoolean(String key, boolean defaultValue);
}
