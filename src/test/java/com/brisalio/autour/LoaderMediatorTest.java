/*
 * Loads content through LoaderMediator, opens its language chooser on a front activity and taps a
 * language. The choice goes through one bottom sheet whose rows are buttons, one per language of
 * the pack. Tapping one saves the code, switches the Datastore's language and starts the Autour
 * launcher again with CLEAR_TOP.
 */
package com.brisalio.autour;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Changing the language: the pick is saved as "ActiveLanguage" and the launcher loads the content
 * again.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderMediatorTest {
    /**
     * A bare activity of the app's base type, used only to host the bottom sheet.
     */
    public static class Screen extends AutourActivityBase {
    }

    @Test
    public void theChosenLanguageIsSavedAndTheLauncherReloads() {
        LoaderMediator.get().load(RuntimeEnvironment.getApplication());
        assertEquals("en", Datastore.get_language());
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        LoaderMediator.get().chooseLanguage();
        // The sheet is added by a fragment transaction, so the main looper must run before the
        // sheet can be found.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("bottom_sheet_dialog");
        ViewGroup container = sheet.getView().findViewById(R.id.alert_dialog_content_view_container);
        ViewGroup rows = (ViewGroup) container.getChildAt(0);
        // Rows follow the pack's language order, with English first and Spanish second.
        assertEquals("English", ((Button) rows.getChildAt(0)).getText().toString());
        assertEquals("Español", ((Button) rows.getChildAt(1)).getText().toString());
        rows.getChildAt(1).performClick();

        assertEquals("es", Platform.getSavedLanguage());
        assertEquals("es", Datastore.get_language());
        Intent relaunch = shadowOf(screen).getNextStartedActivity();
        assertEquals(Autour.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
