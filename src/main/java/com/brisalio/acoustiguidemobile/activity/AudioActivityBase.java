/*
 * Decides in onStop what happens to the shared AudioController: unloadPlayer when
 * shouldUnloadAudioOnStop says so, else pause unless shouldContinuePlayingOnStop; goingBack, set
 * by finish, drives the default.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Handler;
import android.os.Looper;

import com.brisalio.component.AudioController;

/**
 * Base of the screens that play a stop's audio: when the screen stops, the audio is unloaded, paused
 * or left playing, as the subclass says. By default it keeps playing while the app is in the
 * background and is unloaded when the user leaves the screen.
 */
public abstract class AudioActivityBase extends ActivityBase {

    /**
     * Set once the screen is finishing.
     */
    protected boolean goingBack;

    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void finish() {
        // Set before super.finish so that the onStop which follows sees it and unloads the player.
        goingBack = true;
        super.finish();
    }

    @Override
    protected void onStop() {
        if (shouldUnloadAudioOnStop()) {
            AudioController.get().unloadPlayer();
        } else if (!shouldContinuePlayingOnStop()) {
            AudioController.get().pause();
        }
        super.onStop();
    }

    protected boolean shouldContinuePlayingOnStop() {
        return true;
    }

    protected boolean shouldUnloadAudioOnStop() {
        return goingBack;
    }
}
