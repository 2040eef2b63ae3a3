/*
 * Base for one-off jobs: start hands doInBackground to the given executor, posts its result to the
 * result handler, and there runs doInForeground before telling each completion listener. The
 * shared cached threadpool can serve as that executor.
 */
package com.brisalio.threading;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground(input) on an executor, then doInForeground(result) on the result handler's
 * thread, then tells the completion listeners.
 */
public abstract class BackgroundTask<I, O> implements ICancellableTask {
    public static final ExecutorService threadpool = Executors.newCachedThreadPool();

    private final Handler resultHandler;
    private final Executor pool;
    private final I input;
    /**
     * Copy-on-write, so a listener added from any thread while the loop runs does not disturb it;
     * a listener added after completion is never told.
     */
    private final List<ICompletionListener> listeners = new CopyOnWriteArrayList<>();

    public BackgroundTask(Handler resultHandler, Executor pool, I input) {
        this.resultHandler = resultHandler;
        this.pool = pool;
        this.input = input;
    }

    public abstract O doInBackground(I input);

    public abstract void doInForeground(O output);

    @Override
    public void start() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final O output = doInBackground(input);
                // If doInBackground throws, nothing is posted, so neither doInForeground nor the
                // listeners run.
                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doInForeground(output);
                        for (ICompletionListener listener : listeners) {
                            listener.onTaskComplete(BackgroundTask.this);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void addCompletionListener(ICompletionListener listener) {
        listeners.add(listener);
    }
}
