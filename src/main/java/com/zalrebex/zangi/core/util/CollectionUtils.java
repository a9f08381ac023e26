/*
 * Small loops over a collection that treat a null collection as empty: find returns the first
 * element the predicate accepts, and filter keeps elements by an int flag.
 */
package com.zalrebex.zangi.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    /**
     * Null is returned both for a null collection and when no element matches.
     */
    public static <T> T find(Collection<T> collection, Predicate<T> predicate) {
        if (collection != null) {
            for (T item : collection)
                if (predicate.test(item))
                    return item;
        }
        return null;
    }

    /**
     * A flag above 0 keeps the item, 0 skips it, and below 0 ends the scan. For example, flags 1,
     * 0, -1, 1 keep only the first item.
     */
    public static <T> List<T> filter(Collection<T> collection, ToIntMapper<T> toIntMapper) {
        List<T> result = new ArrayList<>();

        if (collection != null) {
            for (T item : collection) {
                int flag = toIntMapper.toInt(item);
                if (flag > 0)
                    result.add(item);
                else if (flag < 0) {
                    break;
                }
            }
        }

        return result;
    }
}
