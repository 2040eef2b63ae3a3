/*
 * Maps each app feature to the runtime permissions it needs and to a request code. Checks go
 * through ContextCompat and requests through ActivityCompat. The permission arrays are fixed when
 * the enum initializes, from the running SDK level, so checks and requests always use the same
 * list. requestPermissions may show a rationale dialog first, and the result arrives in the
 * activity's callback under getCode(), which callers match back to the type.
 */
package com.brisalio.acoustiguidemobile.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialogController;

/**
 * The runtime permissions each feature needs, by feature.
 */
public class PermissionUtil {
	/**
	 * Each type's permissions suit the running Android version; getCode() is the request code its
	 * request answers with.
	 */
	public enum PermissionType {
		NearMe(R.string.PERMISSION_RATIONALE_NEAR_ME, bluetoothAndLocation()),
		OnlineMapOrGPS(R.string.PERMISSION_RATIONALE_GPS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
		Wayfinding(R.string.PERMISSION_RATIONALE_WAYFINDING, bluetoothAndLocation()),
		/**
		 * A rationale of 0 marks a type with no rationale text, so requestPermissions never shows
		 * a dialog for it.
		 */
		NFC(0, Manifest.permission.NFC),
		/**
		 * Below Android 13 posting notifications needs no runtime permission, so the list is empty
		 * there.
		 */
		Alerts(0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.POST_NOTIFICATIONS} : new String[0]),
		GoogleMap(0, Manifest.permission.INTERNET);

		private final int rationale;
		private final String[] permissions;

		PermissionType(int rationale, String... permissions) {
			this.rationale = rationale;
			this.permissions = permissions;
		}

		public int getCode() {
			// Codes follow declaration order: NearMe 1001, OnlineMapOrGPS 1002, GoogleMap 1006;
			// reordering the constants changes the codes.
			return 1001 + ordinal();
		}

		public String[] getPermissions() {
			// A copy, so callers cannot change the array that checks and requests use.
			return permissions.clone();
		}

		private static String[] bluetoothAndLocation() {
			// Bluetooth needs asking for from Android 12 on.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
					: new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		}
	}

	/**
	 * True when every permission of the type is granted.
	 */
	public static boolean checkSelfPermissions(Context context, PermissionType type) {
		// An empty list passes trivially, so Alerts counts as granted on older Android versions.
		for (String permission : type.permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Asks for the type's permissions; the answer reaches the activity's onRequestPermissionsResult
	 * with the type's code. With showRationale, and when config enables rationale messages, the
	 * reason is shown first and the request follows its OK.
	 */
	public static void requestPermissions(final Activity activity, final PermissionType type, boolean showRationale) {
		if (showRationale && type.rationale != 0 && AMConfig.shouldShowPermissionRationaleMessages()) {
			AGDialogController.presentDialog(new AGChoiceDialog(null, activity.getString(type.rationale), AGChoiceDialog.Preset.OK,
					decision -> ActivityCompat.requestPermissions(activity, type.permissions, type.getCode())));
		} else {
			ActivityCompat.requestPermissions(activity, type.permissions, type.getCode());
		}
	}

	/**
	 * The type itself: its permissions are already those of the running Android version.
	 */
	public static PermissionType ensurePermissionType(PermissionType type) {
		return type;
	}
}
