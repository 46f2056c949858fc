package com.pp.sdk.foundation.array;

import android.util.LruCache;

/**
 * A least-recently-used cache of at most maxSize units (entries, unless sizeOf says otherwise).
 */
public class BoundedCache<K, V> extends LruCache<K, V> {

    public BoundedCache(int maxSize) {
        super(maxSize);
    }

    public synchronized boolean containsKey(K key) {
        return snapshot().containsKey(key);
    }
}
