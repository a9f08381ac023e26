package com.zalrebex.zangi.core.audio.routing;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners told of one kind of routing change. Adding a listener twice keeps one entry.
 */
public class ListenerList<T> implements Iterable<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<T>();

    public synchronized void addListener(T listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(T listener) {
        listeners.remove(listener);
    }

    @Override
    public Iterator<T> iterator() {
        return listeners.iterator();
    }
}
