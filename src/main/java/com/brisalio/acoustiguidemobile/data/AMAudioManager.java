/*
 * Keeps one process-wide SoundPool holding a single chime. get() builds the manager lazily, the
 * constructor starts an asynchronous load of the raw resource, and the load listener sets loaded.
 * playStopAutoTriggered() plays at once when loaded; otherwise it sets playWhenLoaded, and the
 * listener plays the chime when loading finishes. Several early calls still give a single play.
 */
package com.brisalio.acoustiguidemobile.data;

import android.media.AudioAttributes;
import android.media.SoundPool;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.Autour;

/**
 * The app's own short sounds, loaded once and played over whatever audio is playing.
 */
public class AMAudioManager {

	private static AMAudioManager instance;

	private final SoundPool soundPool;
	private final int stopAutoTriggeredSound;
	private boolean loaded = false;
	private boolean playWhenLoaded = false;

	public static synchronized AMAudioManager get() {
		if (instance == null) {
			instance = new AMAudioManager();
		}
		return instance;
	}

	private AMAudioManager() {
		// At most one stream plays at a time, and the attributes mark the sound as a short
		// interface cue rather than media.
		soundPool = new SoundPool.Builder()
				.setMaxStreams(1)
				.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build())
				.build();
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				// SoundPool reports success as status 0; any other status leaves loaded false, so
				// later calls only set playWhenLoaded again.
				loaded = status == 0;
				// A sound asked for before it was ready plays as soon as it is.
				if (loaded && playWhenLoaded) {
					playWhenLoaded = false;
					playStopAutoTriggered();
				}
			}
		});
		stopAutoTriggeredSound = soundPool.load(Autour.getAndroidApplication(), R.raw.stop_auto_triggered, 1);
	}

	/**
	 * The chime of a stop popping up because the user came near it.
	 */
	public void playStopAutoTriggered() {
		if (loaded) {
			soundPool.play(stopAutoTriggeredSound, 1f, 1f, 1, 0, 1f);
		} else {
			playWhenLoaded = true;
		}
	}
}
