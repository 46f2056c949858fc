package com.pp.sdk.foundation.array;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A first-in first-out queue that several threads may use at once.
 */
public class TaskQueue<E> extends ConcurrentLinkedQueue<E> {
}
