/*
 * Broadcast receiver that turns media-button key presses into calls on the AudioController
 * singleton.
 */
package com.brisalio.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the media buttons registered by {@link BackgroundMediaHandler} for its lockscreen controls
 * and passes them to the current {@link AudioController}.
 */
public class AudioBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ( !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) ) {
			return;
		}

		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only key-down events act. A press sends a down broadcast and an up broadcast, so a
		// toggle key switches playback once, not twice.
		if ( event == null || event.getAction() != KeyEvent.ACTION_DOWN ) {
			return;
		}

		AudioController controller = AudioController.get();
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				controller.startPlayer();
				break;

			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				controller.pause();
				break;

			// The toggle keys, the headset button among them, pause while playing and start
			// otherwise. Key codes not listed here are ignored.
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_HEADSETHOOK:
				if ( controller.isPlaying() ) {
					controller.pause();
				} else {
					controller.startPlayer();
				}
				break;

			case KeyEvent.KEYCODE_MEDIA_STOP:
				controller.stop();
				break;
		}
	}
}
