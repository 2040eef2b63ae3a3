/*
 * Checks that Threading.submitFor runs work on a thread tied to a scope object, and that this
 * thread ends once the scope is garbage-collected, without any call to destroyFor.
 */
package com.brisalio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.lang.ref.WeakReference;

public class ThreadingTest {
    @Test
    public void theExecutorOfACollectedScopeEndsWithoutDestroyFor() throws Exception {
        final Thread[] ran = new Thread[1];
        Object scope = new Object();
        // get waits for the task to finish, so ran already holds the worker thread when the scope
        // reference is dropped.
        Threading.submitFor(scope, s -> ran[0] = Thread.currentThread()).get();
        WeakReference<Object> collected = new WeakReference<>(scope);
        scope = null;
        // System.gc is only a request, so it is repeated up to 20 times until the scope is
        // collected.
        for (int i = 0; i < 20 && collected.get() != null; i++) System.gc();
        assertNull(collected.get());

        Threading.submitFor(new Object(), s -> { }).get();
        ran[0].join(2000);
        assertFalse(ran[0].isAlive());
    }
}
