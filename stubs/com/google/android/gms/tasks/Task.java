// Stand-in for Google Play services tasks (com.google.android.gms.tasks), part of the closed Play services.
// A task here is finished when it is made: its listeners are called at once on the caller's thread.
package com.google.android.gms.tasks;

/**
 * The result of a call of the location stand-in: either a value or an exception.
 */
public abstract class Task<TResult> {

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    /**
     * A finished task with this result.
     */
    public static <T> Task<T> forResult(T result) {
        // Play services offers this as Tasks.forResult, and forException likewise, not as static
        // methods on Task.
        return new DoneTask<>(result, null);
    }

    /**
     * A finished task that failed with this exception.
     */
    public static <T> Task<T> forException(Exception e) {
        return new DoneTask<>(null, e);
    }

    private static final class DoneTask<T> extends Task<T> {
        private final T result;
        private final Exception exception;

        DoneTask(T result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
            if (exception == null) {
                listener.onSuccess(result);
            }
            return this;
        }

        @Override
        public Task<T> addOnFailureListener(OnFailureListener listener) {
            if (exception != null) {
                listener.onFailure(exception);
            }
            return this;
        }
    }
}
