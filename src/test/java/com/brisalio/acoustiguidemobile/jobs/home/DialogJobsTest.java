/*
 * These tests cover dialogs presented through AGDialogController over the home screen. The first
 * presents a choice dialog from a worker thread and answers it on the sheet shown over home. The
 * second shows a progress dialog in alert style, feeds it totals beyond int range, and cancels it.
 * Both rely on JobsBase for sheet lookup, taps and idling the main looper.
 */
package com.brisalio.acoustiguidemobile.jobs.home;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brisalio.autour.R;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGProgressDialog;
import com.brisalio.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Dialogs (IN1) over the home screen: presented from any thread on the screen in front; the progress
 * dialog's bar and its cancel.
 */
public class DialogJobsTest extends JobsBase {
	@Test
	public void aDialogFromAWorkerThreadShowsOnTheScreenInFrontAndItsOkIsItsAnswer() throws Exception {
		FragmentActivity home = (FragmentActivity) Host.start();
		List<AGChoiceDialog.Decision> decisions = new ArrayList<>();
		// The OK preset offers a single button; decisions::add records every answer the dialog
		// gives.
		final AGChoiceDialog dialog = new AGChoiceDialog(null, "Location is needed to find stops near you.", AGChoiceDialog.Preset.OK, decisions::add);
		Thread worker = new Thread(() -> AGDialogController.presentDialog(dialog));
		worker.start();
		// join guarantees that presentDialog has returned on the worker before the sheet is looked
		// up on the main thread.
		worker.join();

		View sheet = sheet(home);
		assertEquals("Location is needed to find stops near you.", ((TextView) sheet.findViewById(R.id.alert_dialog_message)).getText().toString());
		// The OK preset leaves the negative button hidden.
		assertEquals(View.GONE, sheet.findViewById(R.id.alert_dialog_button_negative).getVisibility());
		tap(sheet, R.id.alert_dialog_button_positive);
		idle();

		// Exactly one answer, Positive, is recorded for the single tap.
		assertEquals(Collections.singletonList(AGChoiceDialog.Decision.Positive), decisions);
		assertTrue(dialog.isDismissed());
	}

	@Test
	public void aProgressAlertScalesLargeTotalsToItsBarAndItsCancelCancelsTheWork() {
		Host.start();
		AGProgressDialog dialog = new AGProgressDialog("Downloading", null);
		// Alert style shows a platform Dialog, which is why it is found through ShadowDialog
		// below.
		dialog.setPresentationStyle(AGDialog.PresentationStyle.ALERT);
		List<String> events = new ArrayList<>();
		dialog.getProgress().addListener(new AGProgressDialog.Progress.Listener() {
			@Override public void progressChanged(AGProgressDialog.Progress progress) {}
			@Override public void progressPaused(AGProgressDialog.Progress progress) {}
			@Override public void progressCancelled(AGProgressDialog.Progress progress) {
				events.add("cancelled");
			}
		});
		AGDialogController.presentDialog(dialog);
		idle();
		Dialog alert = ShadowDialog.getLatestDialog();
		ProgressBar bar = alert.findViewById(R.id.determinateProgressBar);
		// With no progress set yet, only the indeterminate bar shows.
		assertEquals(View.VISIBLE, alert.findViewById(R.id.indeterminateProgressBar).getVisibility());
		assertEquals(View.GONE, bar.getVisibility());

		// Both values are beyond int range: the total is 5,000,000,000 and the progress is half of
		// it.
		dialog.getProgress().setProgress(2_500_000_000L, 5_000_000_000L);
		idle();
		assertEquals(View.GONE, alert.findViewById(R.id.indeterminateProgressBar).getVisibility());
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar's max is 2147483647 / 10 = 214748364. Half of that is 107374182, the same as
		// 2147483647 / 20 rounded down. The delta of 1 allows for rounding.
		assertEquals(Integer.MAX_VALUE / 10, bar.getMax());
		assertEquals(Integer.MAX_VALUE / 20, bar.getProgress(), 1);

		// Cancelling the platform dialog must reach the progress listeners and dismiss the
		// AGProgressDialog as well.
		alert.cancel();
		idle();
		assertEquals(Collections.singletonList("cancelled"), events);
		assertTrue(dialog.isDismissed());
		assertTrue(!alert.isShowing());
	}
}
