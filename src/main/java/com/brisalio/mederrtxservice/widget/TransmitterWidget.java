/*
 * start adds an image button to the window manager as a non-focusable overlay in the top-end
 * corner, wires its click to the given runnable and registers with the RTXServiceInterface
 * singleton. stop unregisters and removes the button. On each state change, the transmitting image
 * is shown only for GROUP_GUIDE_TRANSMITTER and the muted image for every other state.
 */
package com.brisalio.mederrtxservice.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.mederrtxservice.command.Command;
import com.brisalio.mederrtxservice.rtxinterface.RTXServiceInterface;
import com.brisalio.mederrtxservice.rtxinterface.RTXServiceInterfaceListener;
import com.brisalio.mederrtxservice.rtxinterface.RTXServiceInterfaceState;

/**
 * A floating button over other apps that lets the guide mute and unmute the transmitter while the
 * app is in the background. It shows whether the transmitter is transmitting or muted. Drawing
 * over other apps needs the user's overlay permission; without it nothing is shown.
 */
public class TransmitterWidget implements RTXServiceInterfaceListener {

    private WindowManager windowManager;
    private ImageView button;

    public void start(Context context, Runnable onToggleMute) {
        // Without the permission, start returns before registering as a listener, so
        // onStateChanged is never called while button is null.
        if (!Settings.canDrawOverlays(context)) {
            Log.d("TransmitterWidget", "No permission to draw over other apps, widget not shown");
            return;
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        button = new ImageView(context);
        button.setContentDescription(context.getString(R.string.transmitter_widget_label));
        button.setOnClickListener(v -> onToggleMute.run());

        // TYPE_APPLICATION_OVERLAY is the overlay type from Android O on; older versions use
        // TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager.addView(button, params);
        RTXServiceInterface.get().addListener(this);
    }

    public void stop() {
        RTXServiceInterface.get().removeListener(this);
        // button is null when start lacked the permission or stop already ran, so the view is
        // removed at most once.
        if (button != null) {
            windowManager.removeView(button);
            button = null;
        }
    }

    @Override
    public void onStateChanged(RTXServiceInterfaceState state) {
        // TRANSMITTER_STARTING, TRANSMITTER_MUTED and any other state all show the muted image.
        button.setImageResource(state == RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER
                ? R.drawable.transmitter_widget_transmitting : R.drawable.transmitter_widget_muted);
    }

    @Override
    public void onCommandReceived(Command command) {}
}
