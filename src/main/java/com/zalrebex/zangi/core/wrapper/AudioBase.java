package com.zalrebex.zangi.core.wrapper;

/**
 * Base of the Java peers of the native media pipeline that MediaNode holds.
 */
public abstract class AudioBase {
}
