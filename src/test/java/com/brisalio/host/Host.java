/*
 * Plays the device's part for the app under Robolectric: start() installs the radio manager
 * service, grants install-time permissions, brings up the content server when nothing listens on
 * its port yet, then launches Autour and follows each activity it starts until none is left.
 * launch and leave keep one activity in front, pausing and stopping the old one before the new one
 * resumes; screen reads the visible texts of whatever is in front. All state lives in static
 * fields, so a second start() replaces the radio and forgets the earlier front activity.
 */
package com.brisalio.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.Autour;
import com.brisalio.contentserver.ContentServer;
import com.ixlano.radiocom.SGRTAService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device, for the start command and the tests: registers the stand-ins a device
 * would have installed, grants the install-time permissions, brings up the content server stand-in,
 * launches the manifest's launcher as a device would, starts each activity the app asks for, shows
 * its window, and tells what the screen in front shows.
 */
public final class Host {
	/**
	 * The package and service name that binding requests for the radio manager resolve to.
	 */
	private static final ComponentName RADIO_MANAGER = new ComponentName("com.ixlano.smartguide.sgmanager", "com.ixlano.radiocom.SGRTAService");

	/** The radio of the last start: a new start takes it off the air, as a new device session would. */
	private static ServiceController<SGRTAService> radio;

	/** The content server stand-in that Host brought up, null while it is down or served by another. */
	private static ContentServer contentServer;

	/** The activity that Host brought to the front last. */
	private static ActivityController<? extends Activity> inFront;

	private Host() {}

	/** Launches Autour with a launcher intent and follows the activities the app starts; returns the one in front. */
	public static Activity start() {
		installRadioManager();
		// Install-time permissions, which a device grants with the app; the runtime ones stay for the user.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.NFC, Manifest.permission.WAKE_LOCK);
		startContentServer();
		// Forgetting the earlier front activity keeps launch from pausing an activity that belongs
		// to a previous start.
		inFront = null;
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity front = launch(launch.setClass(RuntimeEnvironment.getApplication(), Autour.class));
		return follow(front);
	}

	/** Starts, as the system would, each activity that the one in front started; returns the last. */
	public static Activity follow(Activity front) {
		while (true) {
			// Idling runs the startActivity calls the front activity posted, so their intents are
			// recorded before they are read.
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(front).getNextStartedActivity();
			if (next == null) {
				// Activities started from the application context are recorded on the application,
				// not on the activity.
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (next == null) return front;
			// An intent with no component is dropped and the loop reads the next one; the loop
			// ends only when both queues are empty.
			if (next.getComponent() != null) front = launch(next);
		}
	}

	/** The radio manager app a rental device has installed: its service answers RTXServiceAPI's binding. */
	public static SGRTAService installRadioManager() {
		Application application = RuntimeEnvironment.getApplication();
		PackageInfo radioManager = new PackageInfo();
		radioManager.packageName = RADIO_MANAGER.getPackageName();
		// Installing the package lets package manager lookups of the radio manager find it.
		shadowOf(application.getPackageManager()).installPackage(radioManager);
		if (radio != null) radio.destroy();
		radio = Robolectric.buildService(SGRTAService.class).create();
		// From here on, any bindService for RADIO_MANAGER connects to this service's binder; the
		// earlier radio was destroyed just before.
		shadowOf(application).setComponentNameAndServiceForBindService(RADIO_MANAGER, radio.get().onBind(null));
		return radio.get();
	}

	/** The content server the app reaches over the network: its stand-in on 127.0.0.1, unless something listens there already. */
	public static void startContentServer() {
		int port = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.content_server_port);
		// A successful connection means a server already listens on the port, so none is started
		// and contentServer keeps its value.
		try (Socket listening = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return;
		} catch (IOException nothingListens) {
		}
		try {
			// The served files come from stubs/content, relative to the working directory.
			contentServer = new ContentServer(new File("stubs/content"), port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		contentServer.start();
	}

	/** Takes the content server stand-in off the network, as when the server is down. */
	public static void stopContentServer() {
		// Only a server this class started is stopped; one found already listening stays up.
		if (contentServer != null) {
			contentServer.stop();
			contentServer = null;
		}
	}

	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) {
		ComponentName c = intent.getComponent();
		try {
			// The class comes from the intent's component, which follow makes sure is set.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(c.getClassName());
			// The old activity leaves before the new one is built, so the new one resumes only
			// after the old one has paused.
			leave();
			// setup() takes the new activity through create, start and resume and makes it
			// visible.
			inFront = Robolectric.buildActivity(type, intent).setup();
			// The window manager shows the new window, so its views are visible to the user.
			ReflectionHelpers.callInstanceMethod(inFront.get().getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
					ReflectionHelpers.ClassParameter.from(boolean.class, true));
			return inFront.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity in front goes to the background as a device would: paused and stopped, destroyed if it finished. */
	private static void leave() {
		// Nothing to leave before the first launch, or when the activity in front has already been
		// destroyed.
		if (inFront == null || inFront.get().isDestroyed()) return;
		inFront.pause().stop();
		// A finished activity is destroyed; one still open stays stopped behind the new one.
		if (inFront.get().isFinishing()) inFront.destroy();
	}

	/** The activity's name and the visible texts of its views, one a line. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// A view that is not shown hides its whole subtree, so the walk stops there.
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Blank texts are skipped; each kept text is trimmed and indented by two spaces.
			if (text != null && text.toString().trim().length() > 0) out.append("  ").append(text.toString().trim()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited in order, depth first, so texts come out in view tree order.
			for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
		}
	}
}
