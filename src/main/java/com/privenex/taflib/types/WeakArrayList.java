/*
 * Holds listeners through weak references, so keeping them here does not keep them alive. Writes
 * are synchronized into a copy-on-write list. Readers get a strong snapshot of the items still
 * reachable, so a loop over it never sees an item vanish midway and is not affected by adds or
 * removes made during it.
 */
package com.privenex.taflib.types;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List of weakly held items (listeners); iteration runs over a snapshot of the live ones.
 */
public class WeakArrayList<T> implements Iterable<T> {
    private final CopyOnWriteArrayList<WeakReference<T>> mItems = new CopyOnWriteArrayList<>();

    public synchronized void addUnique(T item) {
        if (item == null) return;
        for (WeakReference<T> ref : mItems) {
            // Duplicates are judged by identity, not by equals.
            if (ref.get() == item) return;
        }
        mItems.add(new WeakReference<>(item));
    }

    public synchronized void remove(T item) {
        List<WeakReference<T>> dead = new ArrayList<>();
        for (WeakReference<T> ref : mItems) {
            T t = ref.get();
            // Every remove also drops references that have been cleared.
            if (t == null || t == item) dead.add(ref);
        }
        mItems.removeAll(dead);
    }

    public void clear() {
        mItems.clear();
    }

    @Override
    public Iterator<T> iterator() {
        List<T> live = new ArrayList<>();
        for (WeakReference<T> ref : mItems) {
            T t = ref.get();
            if (t != null) live.add(t);
        }
        return live.iterator();
    }
}
