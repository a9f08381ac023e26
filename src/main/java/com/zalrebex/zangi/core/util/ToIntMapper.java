/*
 * A single-method generic interface that turns an object of type T into an int, so a lambda can
 * implement it.
 */
package com.zalrebex.zangi.core.util;

public interface ToIntMapper<T> {

    public int toInt(T obj);
}
