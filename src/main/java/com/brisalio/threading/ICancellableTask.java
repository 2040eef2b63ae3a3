/*
 * Lets code start a task and learn of its completion without knowing its type; the listener
 * receives the task itself.
 */
package com.brisalio.threading;

/**
 * A task that is started once and tells its listeners when it has completed.
 */
public interface ICancellableTask {
    interface ICompletionListener {
        void onTaskComplete(ICancellableTask who);
    }

    void start();

    void addCompletionListener(ICompletionListener listener);
}
