/*
 * Each reader blocks in get() until the first put releases the latch, and then all readers see
 * that value, null included; later puts change nothing.
 */
package com.brisalio.util;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CountDownLatch;

/**
 * Hands one value from one thread to others: get() waits until the first put().
 */
public class BlockingSupplier<T> implements Supplier<T> {
    private final CountDownLatch latch = new CountDownLatch(1);
    private T value;

    /**
     * Only the first value is kept; later puts return false.
     */
    public synchronized boolean put(T value) {
        if (latch.getCount() == 0) {
            return false;
        }
        this.value = value;
        latch.countDown();
        return true;
    }

    @Override
    public T get() {
        // Waits ignoring interrupts; the countDown in put makes the stored value visible here.
        Uninterruptibles.awaitUninterruptibly(latch);
        return value;
    }
}
