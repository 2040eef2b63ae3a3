/*
 * Reads alerts from a JSON file of the content and shows at most one per call as a notification
 * that opens HomeActivity. popAlert loads the file through load(), looks for the newest unseen
 * alert with text in the current language, shows it, and stores the highest id met in a
 * Preferences-backed AlertPref. resetLastAlertID clears that store.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.util.NotificationUtil;
import com.brisalio.util.Preferences;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Alerts that come with the content (assets/json/alerts.json), each shown once as a notification.
 * The id of the newest alert seen is kept in preferences.
 */
public class InAppAlerts {

	/**
	 * Shows the newest alert not seen yet that has the current language, then counts every alert up
	 * to the newest as seen. Nothing happens when there is no alerts file.
	 */
	public static void popAlert(Context context) {
		Alerts alerts = load();
		if (alerts == null) {
			return;
		}
		AlertPref pref = Preferences.create(AlertPref.class, context);
		// 0 before any alert was seen, so every alert with a positive id counts as unseen.
		long lastSeen = pref.getLastAlertID(0);
		Alert newest = null;
		long newestID = lastSeen;
		for (Alert alert : alerts.alerts) {
			// For example, seen up to 3 with alerts 2, 4 and 5, where 5 lacks the current
			// language: 4 is chosen, and newestID still reaches 5.
			if (alert.id > lastSeen && Util.byLanguage(alert.i18n) != null && (newest == null || alert.id > newest.id)) {
				newest = alert;
			}
			newestID = Math.max(newestID, alert.id);
		}
		if (newest != null) {
			AlertText text = Util.byLanguage(newest.i18n);
			NotificationUtil.showNotification(context, NotificationUtil.MAIN_NOTIFICATION_CHANNEL_ID, HomeActivity.class,
					android.R.drawable.ic_dialog_info, text.title, text.message);
		}
		// Stored even when nothing was shown, so alerts passed over for lack of the current
		// language are not offered again.
		pref.setLastAlertID(newestID);
	}

	/**
	 * Forgets which alerts were seen, so the newest is shown again.
	 */
	public static void resetLastAlertID(Context context) {
		context.getSharedPreferences(AlertPref.class.getCanonicalName(), Context.MODE_PRIVATE).edit().clear().commit();
	}

	private static Alerts load() {
		File file = Datastore.getFile("assets/json/alerts.json");
		if (file == null || !file.exists()) {
			return null;
		}
		try {
			// Any read or parse error is logged and treated like a missing file.
			return Model.objectmapper.readValue(file, Alerts.class);
		} catch (Exception e) {
			TristanLogger.error(e);
			return null;
		}
	}

	interface AlertPref {
		void setLastAlertID(long id);
		long getLastAlertID(long defaultID);
	}

	static class Alerts {
		public List<Alert> alerts = new ArrayList<>();
	}

	static class Alert {
		/**
		 * Newer alerts have greater ids.
		 */
		public long id;
		public Map<String, AlertText> i18n;
	}

	static class AlertText {
		public String title;
		public String message;
	}
}
