/*
 * Runs the app's start through Host as a device would, prints the screen in front and expects
 * HomeActivity there.
 */
package com.brisalio.host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (README): launches the app as a device would and prints the screen in front. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsTheHomeCarousel() {
		Activity front = Host.start();
		String screen = Host.screen(front);
		System.out.println(screen);
		// The printed screen is also the failure message.
		assertTrue(screen, front instanceof HomeActivity);
	}
}
