/*
 * Acts for a visitor on Robolectric screens. start renews static state and opens the app through
 * Host. The tap methods click a view and return whatever Host.follow reports as the screen in
 * front. back replays the lifecycle of closing a screen, and wait, watch and tick move the main
 * looper forward. tick also waits for AudioController's position thread, which runs in real time;
 * tests call leave from @After with the config keys they overrode.
 */
package com.brisalio.acoustiguidemobile.jobs.media;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.component.AudioController;
import com.brisalio.component.BackgroundMediaHandler;
import com.brisalio.host.Host;
import com.brisalio.util.Preferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What a visitor does on the screen in front: taps what shows a text, goes back, lets time pass.
 * Media files play as a device's player would (one minute long). The state the app keeps in
 * statics for its process (which here outlives a test) is renewed at each start and let go after
 * each test.
 */
final class Visitor {
	/**
	 * Every media source gets this length, so 50 on a seek bar means 30000 ms.
	 */
	static final int TRACK_MS = 60000;

	private Visitor() {
	}

	static Activity start() {
		freshStores();
		// Installed before Host.start so every MediaPlayer the app prepares reports the one-minute
		// duration, with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		return Host.start();
	}

	/**
	 * TourData binds its visited and triggered stores once per process, to the first test's
	 * application: they are bound to this test's (empty) ones, as on a device that has just
	 * installed the app.
	 */
	private static void freshStores() {
		try {
			// Both fields are static on TourData. Each gets a new store of the field's own
			// declared type, bound to the current test's application.
			for (String name : new String[] {"pref", "autoTriggerStatePref"}) {
				Field store = TourData.class.getDeclaredField(name);
				store.setAccessible(true);
				store.set(null, Preferences.create(store.getType(), RuntimeEnvironment.getApplication()));
			}
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the test at start rather than leaving the earlier
			// stores bound.
			throw new IllegalStateException(e);
		}
	}

	/** Taps the shown view that says the text (its own text or description, or that of a child) and follows where it leads. */
	static Activity tap(Activity screen, String text) {
		View view = find(screen.getWindow().getDecorView(), text);
		// The failure message includes Host.screen's rendering, to show what was there instead.
		if (view == null) throw new AssertionError("nothing shows " + text + " on\n" + Host.screen(screen));
		return tap(screen, view);
	}

	/** Taps the view (a tap lands on it, or the first of its parents that takes taps) and follows where it leads. */
	static Activity tap(Activity screen, View view) {
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		// The loop above climbs to the first view with a click listener, as a real tap on a label
		// lands on its clickable row.
		view.performClick();
		// The tests show this can return the same screen when the click opened nothing new.
		return Host.follow(screen);
	}

	/** Taps the view and follows where it leads. */
	static Activity tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return Host.follow(screen);
	}

	static View find(View view, String text) {
		// A hidden view and its whole subtree are skipped, so text on an invisible page never
		// matches.
		if (!view.isShown()) return null;
		// Matches the content description or a TextView's text with U+200E and U+200F removed. The
		// search is depth-first, and the first match in child order wins.
		if (text.contentEquals(String.valueOf(view.getContentDescription()))
				|| view instanceof TextView && text.contentEquals(((TextView) view).getText().toString().replaceAll("[\\u200e\\u200f]", ""))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static String text(Activity screen, int id) {
		// Throws ClassCastException if the id is not a TextView.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void wait(int seconds) {
		// Advances the looper clock by whole seconds and runs what falls due; other threads are
		// not waited for.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	/** Lets time pass, a tenth of a second at a time, until the condition holds (at most 10 s). */
	static void watch(BooleanSupplier until) {
		// At most 100 steps of 100 ms, ten seconds of looper time. It returns quietly if the
		// condition never holds, so callers assert afterwards.
		for (int i = 0; i < 100 && !until.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * The visitor closes the screen in front and is back on the one behind it, as on a device (where
	 * back finishes a screen that is not its task's root; here each screen is one).
	 */
	static void back(Activity from, Activity to) {
		// finish comes first, so the closing screen is already finishing when its pause and stop
		// callbacks run.
		from.finish();
		Instrumentation device = InstrumentationRegistry.getInstrumentation();
		// The front screen pauses and the one behind restarts, starts and resumes; only then does
		// the front one stop and get destroyed.
		device.callActivityOnPause(from);
		device.callActivityOnRestart(to);
		device.callActivityOnStart(to);
		device.callActivityOnResume(to);
		device.callActivityOnStop(from);
		device.callActivityOnDestroy(from);
		// Runs work the callbacks posted.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Lets other threads work for 600 ms (real time). With a track loaded, it also waits (at most
	 * 5 s) until the player's position thread has reported the position once more, to every
	 * listener. Then it runs what they posted.
	 */
	static void tick() throws InterruptedException {
		// A count of one: the first position report after registration releases the wait.
		CountDownLatch reported = new CountDownLatch(1);
		AudioController.AudioPlayerPositionListener listener = new AudioController.AudioPlayerPositionListener() {
			@Override
			public void onAudioPositionUpdate(int msecElapsed, int msecTotal) {
				reported.countDown();
			}

			@Override
			public void onAudioEvent(AudioController.Event event) {
			}
		};
		AudioController.get().addListener(listener);
		// A real sleep, not looper time, since the position thread runs outside the looper.
		Thread.sleep(600);
		// Without a loaded track no report may come, so the wait is skipped. A report that never
		// arrives ends the wait after five seconds without failing.
		if (AudioController.get().isLoaded()) reported.await(5, TimeUnit.SECONDS);
		// Removed before idling, so the temporary listener never outlives the call.
		AudioController.get().removeListener(listener);
		ShadowLooper.idleMainLooper();
	}

	/** What the app logged to analytics (through the device log), one event a line. */
	static List<String> events() {
		List<String> events = new ArrayList<>();
		// Reads analytics back from the device log under the app's logger tag; only messages
		// beginning "Event " count.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TristanLogger")) {
			if (item.msg.startsWith("Event ")) events.add(item.msg);
		}
		return events;
	}

	static void leave(String... overriddenConfig) {
		// Overriding with null clears each key the test set.
		for (String key : overriddenConfig) AMConfig.overrideProperty(key, null);
		BackgroundMediaHandler.cleanup();
		LocationPopupManager.reset();
		// Unloads the shared player so the next test starts with nothing loaded.
		AudioController.get().unloadPlayer();
	}
}
