/*
 * Adds access by position to an insertion-ordered map. Every positional call walks the entry
 * iterator from the start, so each one costs time linear in the index. Out-of-range positions give
 * null, -1 or false rather than throwing.
 */
package com.privenex.taflib.types;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map also reachable by position; positions follow the iteration order.
 */
public class IndexedHashMap<K, V> extends LinkedHashMap<K, V> {

    private Map.Entry<K, V> entryAt(int index) {
        if (index < 0 || index >= size()) return null;
        Iterator<Map.Entry<K, V>> it = entrySet().iterator();
        for (int i = 0; i < index; i++) it.next();
        return it.next();
    }

    /**
     * With Integer keys, an int argument picks this positional overload; pass a boxed Integer to
     * look up by key.
     */
    public V get(int index) {
        Map.Entry<K, V> e = entryAt(index);
        return e != null ? e.getValue() : null;
    }

    public K getKey(int index) {
        Map.Entry<K, V> e = entryAt(index);
        return e != null ? e.getKey() : null;
    }

    public int getKeyIndex(Object key) {
        int i = 0;
        for (K k : keySet()) {
            if (k == null ? key == null : k.equals(key)) return i;
            i++;
        }
        return -1;
    }

    public boolean containsKey(int index) {
        return index >= 0 && index < size();
    }

    public V remove(int index) {
        Map.Entry<K, V> e = entryAt(index);
        return e != null ? remove(e.getKey()) : null;
    }
}
