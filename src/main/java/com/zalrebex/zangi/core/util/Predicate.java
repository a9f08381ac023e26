/*
 * One-method test that CollectionUtils.find uses to pick an element.
 */
package com.zalrebex.zangi.core.util;

public interface Predicate<T> {
    boolean test(T t);
}
