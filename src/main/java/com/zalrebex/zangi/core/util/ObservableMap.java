/*
 * Wraps a HashMap and notifies its own observers after each put of a non-null value and each
 * remove, passing the previous or removed value as the argument. With observeValues set, it also
 * observes stored Observable values and relays their notifications, so a change inside a value
 * reaches the map's observers.
 */
package com.zalrebex.zangi.core.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ObservableMap<K, V> extends ChangeNotifier implements Observer {

    private final HashMap<K, V> map = new HashMap<K, V>();
    private final boolean observeValues;

    public ObservableMap(boolean observeValues) {
        this.observeValues = observeValues;
    }

    public V put(K key, V value) {
        V result = null;
        // A null value is never stored: put(key, null) changes nothing, sends no notification and
        // returns null.
        if (value != null) {
            result = map.put(key, value);
            // A replaced value no longer has this map as an observer.
            if (observeValues && result instanceof Observable && result != value) {
                ((Observable) result).deleteObserver(this);
            }
            // Putting the same instance again keeps a single registration, since Observable
            // ignores an observer it already has.
            if (observeValues && value instanceof Observable) {
                ((Observable) value).addObserver(this);
            }
            super.notifyChanged(result);
        }
        return result;
    }

    public V get(K key) {
        return map.get(key);
    }

    public Collection<V> values() {
        // This is HashMap's live view, so changes made through it bypass the notifications.
        return map.values();
    }

    public V remove(K key) {
        V value = map.remove(key);
        if (observeValues && value != null && value instanceof Observable) {
            ((Observable) value).deleteObserver(this);
        }
        // Notifies even when the key was absent, with null as the argument.
        super.notifyChanged(value);
        return value;
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public int size() {
        return map.size();
    }

    @Override
    public void update(Observable observable, Object o) {
        // The value's argument is passed on; which value changed is not.
        super.notifyChanged(o);
    }
}
