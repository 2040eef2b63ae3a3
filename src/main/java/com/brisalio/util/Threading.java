package com.brisalio.util;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

/** Utilities for easy /main and worker thread delegation. */
public abstract class Threading {
	/**
	 * Interface for tasks to be assigned to threads.
	 * @param <S>  The object scope within which the task executes, enabling the task to persist a context reference without completing
	 * if the context falls out of scope, i.e. without leaking.
	 */
	public interface Task<S> {
		/**
		 * @param scope  The client-provided object scoping the runtime of this task, provided at {@link #submitFor} -time.
		 */
		void run(S scope);
	}

	/**
	 * Submit a task to the single-thread {@link java.util.concurrent.ExecutorService} kept for the given scope.
	 * The task is skipped if the scope has been garbage collected before it runs.
	 * @param <S>  The object scope within which the task executes, enabling the task to persist a context reference without completing
	 * if the context falls out of scope, i.e. without leaking.
	 * @param scope  The object scoping the runtime of this task, for future destruction.
	 * @param task  The task to run on the scope's executor.
	 * @return The Future which can be used to cancel our {@link Threading.Task}, wait for completion, etc.
	 */
	public static <S> Future<?> submitFor(S scope, Task<S> task) {
		// Reuses the executor already kept for this exact scope (matched by identity), or creates
		// one, so all tasks for one scope run one at a time in submission order.
		ExecutorScope<S> executorScope = getExecutorScope(scope);

		// The runnable holds the scope only through the weak ExecutorScope, so a queued task does
		// not keep the scope alive.
		return executorScope.getExecutor().submit(toRunnable(task, executorScope));
	}

	/**
	 * The caller owns this executor; destroyFor never shuts it down. Only the scope is held
	 * weakly.
	 */
	public static <S> Future<?> submitFor(S scope, ExecutorService executor, Task<S> task) {
		return executor.submit(toRunnable(task, new WeakReference<>(scope)));
	}

	/** Destroy the singleton {@link java.util.concurrent.ExecutorService} associated with a given scope. */
	public static synchronized boolean destroyFor(Object scope) {
		for(Iterator<?> iter = executorScopes.iterator(); iter.hasNext(); ) {
			ExecutorScope<?> executorScope = (ExecutorScope<?>)iter.next();

			// Matched by identity, not equals().
			if (scope == executorScope.get()) {
				// Interrupts a running task and drops queued ones. Returns false if no executor
				// was ever created for this scope.
				executorScope.getExecutor().shutdownNow();
				iter.remove();
				return true;
			}
		}

		return false;
	}

	public static <S> Runnable toRunnable(final Task<S> task, final S scope) {
		return toRunnable(task, new WeakReference<>(scope));
	}

	/** Create and activate a new thread with a Looper / MessageQueue, and receive its {@link Handler}. */
	public static Handler startHandlerThread() {
		final BlockingSupplier<Handler>     supplier    = new BlockingSupplier<>();
		Thread                              thread      = new Thread() {
			@Override
			public void run() {
				// Must come before Looper.myLooper(), which returns null on a thread without a
				// prepared Looper.
				Looper.prepare();

				// The Handler is built on the new thread so it is bound to that thread's Looper.
				// The loop starts only if put reports success.
				if (supplier.put(new Handler(Looper.myLooper()))) {
					Looper.loop();
				}
			}
		};

		thread.start();

		return supplier.get();
	}

	public static Supplier<Handler> lazyStartHandlerThread() {
		// The thread is started on the first get() only. Later calls return the same Handler.
		return Suppliers.memoize(new Supplier<Handler>() {
			public Handler get() {
				return startHandlerThread();
			}
		});
	}

	private static <S> Runnable toRunnable(final Task<S> task, final WeakReference<S> weakScope) {
		return new Runnable() {
			@Override public void run() {
				try {
					// Read once into a local so the scope stays strongly reachable for the whole
					// task run.
					S scope = weakScope.get();

					if (scope == null) { // early-exit
						return;
					}

					task.run(scope);
				} catch(Throwable t) {
					// Because the failure is swallowed here, the Future from submitFor completes
					// normally even when the task threw.
					TristanLogger.error(t);
				} // Catch all: log any failure of the task.
			}
		};
	}

	/** A {@link WeakReference} to a client scope used to enable the singular {@link #executor}. */
	private static class ExecutorScope<S> extends WeakReference<S> {
		private final ExecutorService executor = Executors.newSingleThreadExecutor();

		public ExecutorScope(S referent) {
			super(referent);
		}

		private ExecutorService getExecutor() {
			return executor;
		}

		/**
		 * An explicit clear() also shuts the executor down, so the scope cannot be dropped while
		 * its thread keeps running.
		 */
		@Override public void clear() {
			getExecutor().shutdownNow();
			super.clear();
		}
	}

	private static synchronized <S> ExecutorScope<S> getExecutorScope(S scope) {
		for(Iterator<ExecutorScope<?>> iter = executorScopes.iterator(); iter.hasNext(); ) {
			ExecutorScope<?> executorScope = iter.next();

			// A scope collected without destroyFor lets its executor's thread end once its queue is done.
			if (executorScope.get() == null) {
				executorScope.getExecutor().shutdown();
				iter.remove();
			} else if (scope == executorScope.get()) {
				@SuppressWarnings("unchecked")
				ExecutorScope<S> unchecked = (ExecutorScope<S>)executorScope;

				return unchecked;
			}
		}

		ExecutorScope<S> newScope = new ExecutorScope<>(scope);

		executorScopes.add(newScope);

		return newScope;
	}

	/**
	 * Holds the ExecutorScope objects strongly. WeakReference keeps Object's identity
	 * equals/hashCode, so two entries for one scope are never merged.
	 */
	private final static Set<ExecutorScope<?>> executorScopes = Sets.newHashSet();

	/** A convenience {@link FutureCallback} which transforms {@link Throwable}s into logged errors. */
	public static abstract class FutureCallbackAdapter<R> implements FutureCallback<R> {
		@Override abstract public void onSuccess(@Nullable R result);

		@Override public void onFailure(Throwable t) {
			TristanLogger.error(t);
		}
	}

	/**
	 * A convenience {@link FutureCallback} which passes {@code true} to {@link #onCompletion(boolean)} for successes
	 * and {@code false} for {@link Throwable}s.
	 */
	public static abstract class FutureSuccessCallback implements FutureCallback<Boolean> {
		/** Called when an async task completes, and whether it didn't fail. */
		abstract protected void onCompletion(boolean success);

		@Override public void onSuccess(@Nullable Boolean result) {
			// A null result counts as failure, the same as an exception.
			onCompletion(Boolean.TRUE.equals(result));
		}

		@Override public void onFailure(Throwable t) {
			TristanLogger.error(t);
			onCompletion(false);
		}
	}

	/**
	 * A convenience {@link FutureCallback} which passes {@code null} to {@link #onCompletion(Object)} if
	 * an error occurs.
	 */
	public static abstract class FailableFutureCallback<V> implements FutureCallback<V> {
		abstract protected void onCompletion(@Nullable V out);

		@Override public void onSuccess(@Nullable V result) {
			onCompletion(result);
		}

		@Override public void onFailure(Throwable t) {
			// Logged as a warning, not an error. A null result and a failure reach onCompletion
			// the same way.
			TristanLogger.warn(t);
			onCompletion(null);
		}
	}
}
