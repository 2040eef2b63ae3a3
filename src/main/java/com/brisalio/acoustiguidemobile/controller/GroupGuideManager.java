/*
 * Connects the app's screens to the group-guide RTX service. A singleton, created on first use,
 * registers itself as the service listener and maps two custom command codes to command classes,
 * but only when canRun holds. Outgoing stop events become commands carrying the stop id. If the
 * transmitter is transmitting, it is muted first and the send is retried. Incoming commands of
 * those two classes open a stop or return to HomeActivity. State changes show a blocking receiver
 * dialog and pause audio, or dismiss that dialog when reception is muted or stopped.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.AMExoPlayerActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AudioController;
import com.brisalio.mederrtxservice.command.Command;
import com.brisalio.mederrtxservice.rtxinterface.RTXServiceInterface;
import com.brisalio.mederrtxservice.rtxinterface.RTXServiceInterfaceListener;
import com.brisalio.mederrtxservice.rtxinterface.RTXServiceInterfaceState;

public class GroupGuideManager implements RTXServiceInterfaceListener {

    /**
     * Gates the debug output of both canRun and log.
     */
    private static boolean verbose = true;

    private static GroupGuideManager instance;

    /**
     * Creates the instance on the first call and again after stop() has cleared it. Registration
     * happens in the constructor, so it depends on canRun at that moment.
     */
    public static GroupGuideManager get()
    {
        if (instance == null)
            instance = new GroupGuideManager();
        return instance;
    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the manager, so the
     * delayed retry in notifyStopAction runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The class of the activity the dialog was last shown on. onStateChanged compares it with the
     * foreground activity to decide whether a new dialog is needed.
     */
    Class<? extends Activity> dialogActivity;
    private AlertDialog receiverDialog;

    //---- Initialization -------------------------------------------------------------------------------------------------------------------------------------------------
    GroupGuideManager()
    {
        // If canRun is false here, this instance never registers. stop() only clears it while
        // canRun is true, so get() keeps returning this unregistered instance until canRun turns
        // true.
        if (GroupGuideManager.canRun()) {
            // Both command codes are tied to the classes that onCommandReceived and
            // handleStopLaunchOrClose match by exact class.
            RTXServiceInterface.get().addListener(this);
            //--------------------------------------------------------------------//
            //  custom commands
            //--------------------------------------------------------------------//
            RTXServiceInterface.get().registerCustomCommand("LS", GroupGuideLaunchStopCommand.class);
            RTXServiceInterface.get().registerCustomCommand("CS", GroupGuideCloseStopCommand.class);
        }
    }
    public void stop(Context context)
    {
        if (canRun()) {
            RTXServiceInterface.get().removeListener(this);
            RTXServiceInterface.get().stop(context);
            // Clearing the singleton makes the next get() build a new manager that registers with
            // the service again.
            instance = null;
        }
    }

    //---- Meder Detection ------------------------------------------------------------------------------------------------------------------------------------------------
    public static boolean canRun() {
        // Both conditions are needed: group guide enabled in config and the active device being a
        // rental.
        boolean ret = AMConfig.mederRTXGroupGuideEnabled() && Datastore.get_active_device().is_rental();

        if(verbose && ! ret) {
            Log.d(GroupGuideManager.class.getSimpleName(), "WARNING: canRun() called but is false");
        }
        return ret;
    }

    //---- Hardware buttons handling --------------------------------------------------------------------------------------------------------------------------------------
    public void setRTXVolumeToDeviceStreamMusicVolume()
    {
        if (canRun()) {
            RTXServiceInterface.get().setRTXVolumeToDeviceStreamMusicVolume();
        }
    }

    //---- Receiver Dialog Launcher ---------------------------------------------------------------------------------------------------------------------------------------
    private void showReceiverDialog(Activity activity)
    {
        // A dialog still showing on the activity that was in front before is not kept behind.
        if (receiverDialog != null && receiverDialog.isShowing()) {
            try {
                receiverDialog.dismiss();
            } catch (IllegalArgumentException ignore) {}
        }
        // The dialog has no buttons, and outside touches do not cancel it. It closes through
        // dismiss in onStateChanged or when showReceiverDialog replaces it.
        TextView message = new TextView(activity);
        message.setText(S.GROUP_GUIDE_DIALOG_MESSAGE_FROM_GUIDE());
        message.setPadding(10, 30, 10, 30);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setTextSize(18f);

        receiverDialog = new AlertDialog.Builder(activity)
                .setView(message)
                .create();

        receiverDialog.setCanceledOnTouchOutside(false);

        // Forward hardware volume key presses to the RTX volume while the dialog is shown.
        receiverDialog.setOnKeyListener((dialog, keyCode, event) -> {
            // Only key-down events act, so each press pushes the current music stream volume to
            // RTX once. Returning false leaves the event unconsumed.
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                if (KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode() || KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode()) {
                    AudioManager audioManager = (AudioManager) AutourApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        RTXServiceInterface.get().setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    }
                }
            }
            return false;
        });
        try {
            receiverDialog.show();
            // Recorded only after show() succeeds. A failed show is swallowed and keeps the
            // previous class.
            dialogActivity = activity.getClass();
        } catch (Exception ex){}
    }

    //---- Launch Stop ----------------------------------------------------------------------------------------------------------------------------------------------------
    public void notifyStopLaunched(long stopId) {
        // The stop id travels as a decimal string, for example 42 becomes "42", and the receiver
        // reads it back with Long.decode.
        Command command = new GroupGuideLaunchStopCommand();
        command.setFirstParameter(String.valueOf(stopId));
        notifyStopAction(command);
    }

    //---- Close Stop -----------------------------------------------------------------------------------------------------------------------------------------------------
    public void notifyStopClosed(long stopId) {
        Command command = new GroupGuideCloseStopCommand();
        command.setFirstParameter(String.valueOf(stopId));
        notifyStopAction(command);
    }

    private void notifyStopAction(final Command command) {
        // Nothing is sent unless group guide can run and triggering stops from the transmitter is
        // enabled.
        if (canRun() && AMConfig.mederRTXGroupGuideTriggerStopsFromTransmitter()) {
            if (RTXServiceInterface.get().isTransmitterTransmitting()) {
                RTXServiceInterface.get().setModeTransmitterMuted();
                // Send the command again once the mute has had time to take effect.
                handler.postDelayed(() -> notifyStopAction(command), 50L);
            } else
            // While transmitting, the command goes out only on the 50 ms retry, once muted.
            RTXServiceInterface.get().transmitterSendCommand(command);
        }
    }

    private void handleStopLaunchOrClose(Command command) {
        if (canRun() && AMConfig.mederRTXGroupGuideTriggerStopsFromTransmitter()) {
            // A launch needs only a non-null foreground activity. A close acts only when that
            // activity is a StopActivity or an AMExoPlayerActivity.
            Activity foregroundActivity = AutourApplication.getInstance().getForegroundActivity();
            if (GroupGuideLaunchStopCommand.class.equals(command.getClass())) {
                log("Attempting to Launch Stop " + command.getFirstParameter());
                // Long.decode also accepts hex and octal forms, so "0x2A" and "052" both give 42.
                // It throws NumberFormatException on text that is not a number.
                if (foregroundActivity != null)
                    HomeActivity.goToStop(foregroundActivity, Long.decode(command.getFirstParameter()), null, true, null, true);
            }
            else if (GroupGuideCloseStopCommand.class.equals(command.getClass())) {
                log("Attempting to Close Stop " + command.getFirstParameter());
                if ((foregroundActivity instanceof StopActivity) || (foregroundActivity instanceof AMExoPlayerActivity)) {
                    Intent intent = new Intent(AutourApplication.getInstance().getForegroundActivity(), HomeActivity.class);
                    // CLEAR_TOP drops the activities above an existing HomeActivity, and
                    // SINGLE_TOP reuses it instead of creating a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    AutourApplication.getInstance().getForegroundActivity().startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onStateChanged(RTXServiceInterfaceState state) {
        switch (state)
        {
            case GROUP_GUIDE_RECEIVER: {
                Activity activity = AutourApplication.getInstance().getForegroundActivity();
                if (activity != null) {
                    // A new dialog is shown when none exists, when it is hidden, or when a
                    // different activity class is now in front. That way the dialog follows screen
                    // changes while receiving.
                    if (receiverDialog == null || !receiverDialog.isShowing() || dialogActivity != activity.getClass()) {
                        showReceiverDialog(activity);
                    }
                }
                // Playback is paused on every transition into receiver mode, even when no
                // foreground activity exists to show the dialog.
                if (AudioController.get().isPlaying()) {
                    AudioController.get().pause();
                }
            }
            break;

            // Both muted reception and a stopped service close the dialog. The
            // IllegalArgumentException that dismiss can throw, for a window no longer attached, is
            // ignored.
            case GROUP_GUIDE_RECEIVER_MUTED:
            case STOPPED: {
                if (receiverDialog != null && receiverDialog.isShowing()) {
                    try {
                        receiverDialog.dismiss();
                    } catch (IllegalArgumentException ignore) {}
                }
            }
            break;
        }
    }

    @Override
    public void onCommandReceived(Command command) {
        // Commands of any other class are ignored by this listener.
        if (GroupGuideCloseStopCommand.class.equals(command.getClass()) || GroupGuideLaunchStopCommand.class.equals(command.getClass()))
            handleStopLaunchOrClose(command);
    }

    private void log(String message) {
        if (verbose) Log.d(this.getClass().getSimpleName(), message);
    }
}
