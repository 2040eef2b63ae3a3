/*
 * Drives the keypad screen through its own buttons, found by their labels, after loading the
 * shipped pack. One test types a code that a stop has. It then checks the started stop intent, the
 * OK result carrying result=true, and that the keypad finishes. The other test types a code no
 * stop has. It checks that nothing starts, the message view is visible and the keypad stays open.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A code typed on the keypad opens the stop that has it, with the result the tour screen reads.
 */
@RunWith(RobolectricTestRunner.class)
public class KeypadActivityTest {

	@Before
	public void loadShippedPack() throws Exception {
		Datastore.load(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aStopCodeOpensItsStop() {
		// get(0) throws if the shipped pack has no stop with code 1.
		Stop stop = Datastore.lookupStopsByCode("1").get(0);
		KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();

		press(keypad, "1");
		press(keypad, "Go");

		Intent opened = shadowOf(keypad).getNextStartedActivity();
		assertEquals(stop.uid, opened.getLongExtra("StopId", 0));
		assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());
		assertTrue(shadowOf(keypad).getResultIntent().getBooleanExtra("result", false));
		assertTrue(keypad.isFinishing());
	}

	@Test
	public void aCodeNoStopHasOpensNothing() {
		KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();

		// 999 is typed one key at a time, as a user would; the test relies on no stop in the pack
		// having that code.
		press(keypad, "9");
		press(keypad, "9");
		press(keypad, "9");
		press(keypad, "Go");

		assertNull(shadowOf(keypad).getNextStartedActivity());
		assertEquals(View.VISIBLE, keypad.findViewById(R.id.keypad_message).getVisibility());
		assertFalse(keypad.isFinishing());
	}

	private static void press(Activity activity, String label) {
		// The label is the assertion message, so a missing button is named in the failure.
		assertTrue(label, press(activity.getWindow().getDecorView(), label));
	}

	/**
	 * Searches the view tree depth first for the first Button whose text equals label and clicks
	 * it. It returns performClick's result, or false when no button has that label.
	 */
	private static boolean press(View view, String label) {
		// contentEquals compares the label with the button's CharSequence text without converting
		// it to a String.
		if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (press(((ViewGroup) view).getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}
}
