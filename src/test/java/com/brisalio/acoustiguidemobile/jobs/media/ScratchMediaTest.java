package com.brisalio.acoustiguidemobile.jobs.media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchMediaTest {
	static void dump(View v, String ind) {
		if (!v.isShown()) return;
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-";
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		System.out.println(ind + v.getClass().getSimpleName() + " " + id + " cd=" + v.getContentDescription() + t + (v.hasOnClickListeners() ? " click" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test
	public void explore() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Activity home = Visitor.start();
		Activity tour = Visitor.tap(home, "Old Town Walk");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(41.3841); l.setLongitude(2.1760); l.setTime(System.currentTimeMillis()); l.setAccuracy(5);
		shadowOf(lm).simulateLocation(l);
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		System.out.println("=== " + tour);
		dump(tour.getWindow().getDecorView(), "");
		Activity map = Visitor.tap(tour, "Map");
		System.out.println("=== " + map);
		dump(map.getWindow().getDecorView(), "");
	}
}
