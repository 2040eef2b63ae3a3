/*
 * Presents AGDialogs through AGDialogController and checks them as the bottom sheet fragment
 * tagged "bottom_sheet_dialog" on the front activity. Presentation and dismissal go through the
 * main looper, so each test drains it with idle before looking for the sheet or its effects. A
 * choice dialog reports one Decision to its callback and is then dismissed. A dialog presented
 * with no activity waits for the next one, controller listeners hear presented then dismissed, and
 * a dialog whose window is refused ends dismissed.
 */
package com.brisalio.autour.dialogs;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dialogs shown as bottom sheets on the activity in front: a choice runs its action, then the
 * dialog is dismissed.
 */
@RunWith(RobolectricTestRunner.class)
public class AGDialogTest {
    /**
     * A bare activity of the app's base type, used to host the sheets.
     */
    public static class Screen extends AutourActivityBase {
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment sheet(AppCompatActivity activity) {
        // Returns null once the sheet has been dismissed and removed.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bottom_sheet_dialog");
    }

    @Test
    public void aChoiceRunsItsActionThenDismissesTheDialog() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        List<AGChoiceDialog.Decision> decisions = new ArrayList<>();
        // The YesNo preset labels the negative button "No".
        AGChoiceDialog dialog = new AGChoiceDialog("Reset?", "The visit starts again.", AGChoiceDialog.Preset.YesNo, decisions::add);
        AGDialogController.presentDialog(dialog);
        idle();

        View view = sheet(screen).getView();
        assertEquals("Reset?", ((TextView) view.findViewById(R.id.alert_dialog_title)).getText().toString());
        Button no = view.findViewById(R.id.alert_dialog_button_negative);
        assertEquals("No", no.getText().toString());
        no.performClick();
        idle();

        assertEquals(Collections.singletonList(AGChoiceDialog.Decision.Negative), decisions);
        assertTrue(dialog.isDismissed());
        // After idle, the fragment is gone from the manager, not just hidden.
        assertEquals(null, sheet(screen));
    }

    @Test
    public void cancellingTheSheetRunsTheCancelChoice() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        List<AGChoiceDialog.Decision> decisions = new ArrayList<>();
        AGChoiceDialog dialog = new AGChoiceDialog("Reset?", null, AGChoiceDialog.Preset.YesNo, decisions::add);
        AGDialogController.presentDialog(dialog);
        idle();

        // Cancelling the sheet's dialog counts as the negative choice under the YesNo preset.
        sheet(screen).getDialog().cancel();
        idle();

        assertEquals(Collections.singletonList(AGChoiceDialog.Decision.Negative), decisions);
        assertTrue(dialog.isDismissed());
    }

    @Test
    public void aDialogPresentedBetweenActivitiesShowsOnTheNextOne() {
        AGMessageDialog dialog = new AGMessageDialog("Permissions", "They are missing.", "OK");
        // No activity exists yet, so the dialog waits; it shows once the next activity is set up
        // and the looper is drained.
        AGDialogController.presentDialog(dialog);
        idle();

        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        idle();
        View view = sheet(screen).getView();
        assertEquals("Permissions", ((TextView) view.findViewById(R.id.alert_dialog_title)).getText().toString());
        Button ok = view.findViewById(R.id.alert_dialog_button_positive);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();

        assertTrue(dialog.isDismissed());
    }

    @Test
    public void theControllersListenersHearTheDialogPresentedThenDismissed() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        AGDialogController controller = AGDialogController.presentDialog(new AGMessageDialog("Permissions", "They are missing.", "OK"));
        List<String> heard = new ArrayList<>();
        // The listener is added after presentDialog but before idle and still hears "presented",
        // because presenting happens on the looper.
        controller.addListener(new AGDialogController.Listener() {
            @Override public void onDialogWasPresented(AGDialogController c) { heard.add("presented"); }
            @Override public void onDialogWasDismissed(AGDialogController c) { heard.add("dismissed"); }
        });
        idle();

        sheet(screen).getView().findViewById(R.id.alert_dialog_button_positive).performClick();
        idle();
        assertEquals(Arrays.asList("presented", "dismissed"), heard);
    }

    /** The device's window manager once the activity's window has gone: it refuses a dialog's window. */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class GoneWindowManager extends ShadowWindowManagerImpl {
        /**
         * Only attached-dialog windows are refused; every other window is added as usual.
         */
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            if (((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG) {
                throw new WindowManager.BadTokenException("Unable to add window -- token is not valid");
            }
            super.addView(view, params);
        }
    }

    @Test
    @Config(shadows = GoneWindowManager.class)
    public void anAlertThatCannotBeShownIsDismissed() {
        // The activity is built only so that one is in front; it is not kept.
        Robolectric.buildActivity(Screen.class).setup();
        AGMessageDialog dialog = new AGMessageDialog("Permissions", "They are missing.", "OK");
        // With ALERT style and the shadow above, the dialog cannot be shown, and the test checks
        // that it ends dismissed with no exception escaping.
        dialog.setPresentationStyle(AGDialog.PresentationStyle.ALERT);
        AGDialogController.presentDialog(dialog);
        idle();
        assertTrue(dialog.isDismissed());
    }
}
