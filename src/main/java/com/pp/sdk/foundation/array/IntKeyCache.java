package com.pp.sdk.foundation.array;

import android.util.SparseArray;

/**
 * Values by int key.
 */
public class IntKeyCache<E> extends SparseArray<E> {

    public IntKeyCache() {
        super();
    }

    public IntKeyCache(int initialCapacity) {
        super(initialCapacity);
    }
}
