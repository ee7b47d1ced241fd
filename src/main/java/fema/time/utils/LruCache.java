package fema.time.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache that keeps the total size of its entries, as measured by sizeOf, within maxSize by
 * dropping the least recently used ones. get and put both count as a use.
 */
public class LruCache<K, V> {
    /**
     * Access ordered, so iteration starts from the least recently used entry. Subclasses may read
     * it but must not change it, or size goes out of step.
     */
    protected final LinkedHashMap<K, V> map;
    private final int maxSize;
    private int size;

    public LruCache(int maxSize) {
        if (maxSize <= 0)
            throw new IllegalArgumentException("maxSize <= 0");
        this.maxSize = maxSize;
        this.map = new LinkedHashMap<K, V>(0, 0.75f, true);
    }

    /**
     * Returns the value cached for key, or null when there is none.
     */
    public synchronized V get(K key) {
        if (key == null)
            throw new NullPointerException("key == null");
        return map.get(key);
    }

    /**
     * Caches value for key and returns the value it replaces, if any. A null value stores nothing
     * and only drops what key had, so a failed load can be put without checking.
     */
    public synchronized V put(K key, V value) {
        if (key == null)
            throw new NullPointerException("key == null");
        V previous = value == null ? map.remove(key) : map.put(key, value);
        if (previous != null)
            size -= sizeOf(key, previous);
        if (value != null) {
            size += sizeOf(key, value);
            trimToSize(maxSize);
        }
        return previous;
    }

    /**
     * Drops every entry.
     */
    public synchronized void evictAll() {
        // Cleared without calling sizeOf, which may fail on values the caller already released
        // (ImageCache.clean recycles its bitmaps first).
        map.clear();
        size = 0;
    }

    /**
     * Size of one entry in the units of maxSize. Counts entries by default; it must not change
     * while the entry is cached.
     */
    protected int sizeOf(K key, V value) {
        return 1;
    }

    private void trimToSize(int max) {
        // The iterator walks from the least recently used entry, so those go first. A value
        // larger than max on its own is dropped as well.
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        while (size > max && it.hasNext()) {
            Map.Entry<K, V> eldest = it.next();
            size -= sizeOf(eldest.getKey(), eldest.getValue());
            it.remove();
        }
    }
}
