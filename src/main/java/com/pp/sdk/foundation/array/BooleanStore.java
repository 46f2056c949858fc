package com.pp.sdk.foundation.array;

import android.util.LongSparseArray;

/**
 * Values by long key, such as a task's state by its unique id.
 */
public class BooleanStore<E> extends LongSparseArray<E> {

    public BooleanStore() {
        super();
    }

    public BooleanStore(int initialCapacity) {
        super(initialCapacity);
    }

    /** Sets the value of key, adding it when absent. */
    public void update(long key, E value) {
        put(key, value);
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
