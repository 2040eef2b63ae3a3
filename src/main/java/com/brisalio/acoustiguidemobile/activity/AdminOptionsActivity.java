/*
 * Admin screen for rental devices. It is opened directly through start, or through
 * promptForPasscode, which compares a typed number with the config passcode. Its switch turns
 * single app mode on or off through AdminReceiver and, when the config links the toggles, starts
 * or stops AntiTheftManager to match. Its button resets the rental app.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.AntiTheftManager;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.receivers.AdminReceiver;
import com.brisalio.autour.AutourApp;
import com.brisalio.util.TristanLogger;

/**
 * The rental device's admin screen: single app mode (with anti-theft when the config links them)
 * and the rental reset. Its texts are in English whatever the content language, like its menu entry.
 */
public class AdminOptionsActivity extends ActivityBase {

    /**
     * Opens the admin screen without a passcode (an admin NFC tag).
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AdminOptionsActivity.class));
    }

    /**
     * Asks for the passcode of the config and opens the admin screen only when it matches. With no
     * passcode in the config nothing matches, so the screen stays closed.
     */
    public static void promptForPasscode(final Activity activity) {
        final EditText input = new EditText(activity);
        // Numeric keypad with hidden digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setId(R.id.admin_passcode);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.admin_passcode_title)
                .setView(input)
                .setPositiveButton(R.string.admin_ok, (dialog, which) -> {
                    // The passcode is read from the config when OK is pressed, not when the dialog
                    // opens.
                    String passcode = AMConfig.adminOptionsPasscode();
                    if (passcode != null && passcode.equals(input.getText().toString())) {
                        start(activity);
                    } else {
                        TristanLogger.log("Admin options: wrong passcode");
                        Toast.makeText(activity, R.string.admin_passcode_wrong, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.admin_cancel, null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_admin_options);

        CompoundButton singleAppMode = (CompoundButton) findViewById(R.id.admin_single_app_mode);
        // The switch starts from the device's actual single app mode state as AdminReceiver
        // reports it.
        singleAppMode.setChecked(AdminReceiver.isSingleAppModeEnabled(this));
        singleAppMode.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                // enableSingleAppMode reports failure by returning false; the toast text is fixed
                // English.
                if (!AdminReceiver.enableSingleAppMode()) {
                    Toast.makeText(this, "Could not enable Single App mode!", Toast.LENGTH_LONG).show();
                    // Unchecking here fires this listener again with checked false, which calls
                    // disableSingleAppMode and, with linked toggles, stops anti-theft; the return
                    // then skips the rest of this first call.
                    button.setChecked(false);
                    return;
                }
            } else {
                AdminReceiver.disableSingleAppMode(this);
            }

            if (AMConfig.adminOptionsLinkAntiTheftAndSingleAppModeToggles()) {
                // Anti-theft restarts only when canRun allows it, while turning the mode off
                // always stops it.
                if (checked && AntiTheftManager.canRun()) {
                    AntiTheftManager.get().restart(() -> TristanLogger.log("Admin options: anti-theft started"));
                } else if (!checked) {
                    AntiTheftManager.get().stop();
                }
            }
        });

        // The reset starts at once, with no confirmation on this screen.
        findViewById(R.id.admin_reset_rental).setOnClickListener(v -> AutourApp.resetRentalApp());
    }
}
