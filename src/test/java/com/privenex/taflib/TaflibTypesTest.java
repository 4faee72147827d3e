package com.privenex.taflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.privenex.taflib.types.IndexedHashMap;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TaflibTypesTest {

    @Test
    public void indexedHashMapPositionsFollowRemovals() {
        IndexedHashMap<String, String> map = new IndexedHashMap<>();
        for (String k : new String[]{"a", "b", "c", "d"}) map.put(k, k.toUpperCase());
        for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getKey().equals("b")) it.remove();
        }
        assertEquals("c", map.getKey(1));
        assertEquals("C", map.get(1));
        assertEquals(2, map.getKeyIndex("d"));
        assertEquals(-1, map.getKeyIndex("b"));
        assertNull(map.getKey(3));

        map.remove(0);
        assertEquals("c", map.getKey(0));
        assertEquals(1, map.getKeyIndex("d"));
        assertFalse(map.containsKey(2));
    }

    @Test
    public void weakArrayListDropsCollectedListeners() throws Exception {
        WeakArrayList<Object> list = new WeakArrayList<>();
        Object kept = new Object();
        Object dropped = new Object();
        WeakReference<Object> probe = new WeakReference<>(dropped);
        list.addUnique(kept);
        list.addUnique(kept);
        list.addUnique(dropped);
        dropped = null;
        for (int i = 0; i < 50 && probe.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        List<Object> seen = new ArrayList<>();
        for (Object o : list) seen.add(o);
        assertEquals(1, seen.size());
        assertEquals(kept, seen.get(0));
    }
}
