/*
 * Dialog model that owns one Progress object, which the owner of the work updates and listens to.
 * setProgress stores the counts and calls progressChanged on every listener. cancel only calls
 * progressCancelled and changes no state.
 */
package com.brisalio.autour.dialogs;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

/**
 * A dialog showing the progress of some work; cancelling the dialog cancels its Progress, which
 * the owner of the work listens to.
 */
public class AGProgressDialog extends AGDialog
{
	/**
	 * Indeterminate until the owner sets a total.
	 */
	public static class Progress
	{
		public interface Listener
		{
			void progressChanged(Progress progress);
			void progressPaused(Progress progress);
			void progressCancelled(Progress progress);
		}

		/**
		 * A copy-on-write set: a listener added twice is kept once, and each loop walks a
		 * snapshot, so a listener added during a callback is first called in the next round.
		 */
		private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
		private boolean indeterminate = true;
		private long total;
		private long completed;

		public void addListener(Listener listener) {
			listeners.add(listener);
		}

		public boolean isIndeterminate() {
			return indeterminate;
		}

		public long getTotal() {
			return total;
		}

		public long getCompleted() {
			return completed;
		}

		/**
		 * Makes the progress determinate.
		 */
		public void setProgress(long completed, long total) {
			// The values are stored unchecked. For example, setProgress(3, 0) keeps a total of 0,
			// so callers that compute a fraction must handle it.
			this.completed = completed;
			this.total = total;
			// Nothing in this class sets this back to true, so once set the progress stays
			// determinate.
			this.indeterminate = false;
			for (Listener listener : listeners) {
				listener.progressChanged(this);
			}
		}

		public void cancel() {
			for (Listener listener : listeners) {
				listener.progressCancelled(this);
			}
		}
	}

	/**
	 * One Progress per dialog, created with it and never replaced.
	 */
	private final Progress progress = new Progress();

	public AGProgressDialog(@Nullable String title, @Nullable String message) {
		super(title, message);
	}

	public Progress getProgress() {
		return progress;
	}
}
