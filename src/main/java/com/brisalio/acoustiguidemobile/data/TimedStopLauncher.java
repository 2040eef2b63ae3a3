/*
 * Keeps one lazily loaded schedule and a launch timestamp in a singleton. get() reads the schedule
 * JSON once through load(). showLaunchTimeDialog leads to launch(), which records the current
 * time. requestSync then turns the time since launch into a playback offset for a scheduled stop.
 * The menu and dialog texts come from the schedule's per-language i18n map.
 */
package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Stops that play on a schedule, such as along a show: assets/json/timed_stops.json gives each
 * stop's start, in seconds after the launch. The user sets the launch (now) from the home menu;
 * from then on a scheduled stop's audio starts at the point the schedule has reached.
 */
public class TimedStopLauncher {
	private static TimedStopLauncher instance;

	/**
	 * True when the schedule has stops.
	 */
	public boolean enabled;
	private final Schedule schedule;
	/**
	 * 0 until the user launches.
	 */
	private long launchTime;

	private TimedStopLauncher(Schedule schedule) {
		this.schedule = schedule;
		// A missing or unreadable file yields an empty Schedule, so enabled is false then.
		this.enabled = !schedule.stops.isEmpty();
	}

	public static TimedStopLauncher get() {
		if (instance == null) {
			instance = new TimedStopLauncher(load());
		}
		return instance;
	}

	/**
	 * Reads the schedule again; the launch is forgotten.
	 */
	public static TimedStopLauncher forceReload() {
		// Dropping the instance also drops the launch, because the new instance starts with
		// launchTime 0.
		instance = null;
		return get();
	}

	public String getMenuButtonTitle() {
		Texts texts = Util.byLanguage(schedule.i18n);
		return texts == null ? "" : texts.title;
	}

	/**
	 * Asks whether to launch now; OK sets the launch to this moment.
	 */
	public void showLaunchTimeDialog() {
		Texts texts = Util.byLanguage(schedule.i18n);
		AGDialogController.presentDialog(new AGChoiceDialog(texts == null ? null : texts.title, texts == null ? null : texts.message,
				AGChoiceDialog.Preset.OKCancel, decision -> {
					if (decision == AGChoiceDialog.Decision.Positive) {
						launch();
					}
				}));
	}

	void launch() {
		launchTime = System.currentTimeMillis();
	}

	/**
	 * The position in ms the stop's audio has reached on the schedule, or -1 before the launch, for
	 * a stop not on the schedule, or before the stop's start.
	 */
	public long requestSync(long stopUid) {
		// launchTime keeps its initial 0 until launch() runs.
		if (launchTime == 0) {
			return -1;
		}
		for (TimedStop stop : schedule.stops) {
			// Only the first schedule entry for a uid is used.
			if (stop.stop_id == stopUid) {
				// With a launch at t and a start of 90: at t + 120000 ms this gives 30000, while
				// at t + 60000 ms it gives −30000, which is returned as -1.
				long position = System.currentTimeMillis() - launchTime - stop.start * 1000L;
				return position >= 0 ? position : -1;
			}
		}
		return -1;
	}

	private static Schedule load() {
		File file = Datastore.getFile("assets/json/timed_stops.json");
		if (file != null && file.exists()) {
			try {
				return Model.objectmapper.readValue(file, Schedule.class);
			} catch (Exception e) {
				TristanLogger.error(e);
			}
		}
		return new Schedule();
	}

	static class Schedule {
		public List<TimedStop> stops = new ArrayList<>();
		@Nullable
		public Map<String, Texts> i18n;
	}

	static class TimedStop {
		public long stop_id;
		/**
		 * Seconds after the launch.
		 */
		public long start;
	}

	static class Texts {
		public String title;
		public String message;
	}
}
