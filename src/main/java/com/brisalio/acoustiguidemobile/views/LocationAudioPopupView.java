/*
 * Adds a play/pause button to the location card, backed by the shared AudioController. A tap
 * pauses this card's own playback, or else plays the media of the stop's first section,
 * downloading it first when the file is not yet on the device. While resumed, the card listens to
 * the controller and redraws the button on every audio event. It reports a milestone once its own
 * file passes half its length, and reports the stop as triggered when that file finishes. Whether
 * audio is its own is always decided by comparing files, since all cards share one controller.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AudioDownloader;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AudioController;
import com.brisalio.util.BitmapCache;

import java.io.File;

/**
 * The card of a stop whose first section is audio: its button plays and pauses the audio in the
 * card. Half-way through, the stop counts as triggered; at the end the card is done.
 */
public class LocationAudioPopupView extends LocationPopupView implements AudioController.AudioPlayerPositionListener, AudioDownloader.Listener {

	/**
	 * Taken from section 0 of the stop in the current language, so the constructor needs that
	 * section to exist.
	 */
	private final long mediaId;
	private final ImageView playPause;
	/**
	 * Keeps the listener from being added or removed twice across onPause and onResume.
	 */
	private boolean listening = false;
	/**
	 * Set once, so the milestone is reported at most once per card.
	 */
	private boolean milestoneReached = false;

	public LocationAudioPopupView(Context context, Tour tour, Stop stop) {
		super(context, tour, stop);
		mediaId = stop.byLanguage().sections.get(0).media;
		playPause = (ImageView) findViewById(R.id.popup_action);
		playPause.setVisibility(VISIBLE);
		playPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playPause();
			}
		});
		// Registers with the controller and sets the button state as soon as the card exists.
		onResume();
	}

	private void playPause() {
		// When the controller is playing another card's file, the tap falls through and plays this
		// card's file instead of pausing the other.
		if (isOwnAudio() && AudioController.get().isPlaying()) {
			AudioController.get().pause();
			return;
		}
		File file = Datastore.getFile(mediaId);
		// No file record for the media means there is nothing to play or download.
		if (file == null) {
			return;
		}
		if (file.exists()) {
			play(file);
		} else {
			AudioDownloader downloader = new AudioDownloader(mediaId);
			downloader.addListener(this);
			// The card listens to the download and plays the file as soon as onAudioFileDownloaded
			// fires.
			downloader.start();
		}
	}

	private void play(File file) {
		Stop.StopByLanguage stopByLanguage = stop.byLanguage();
		File imageFile = Datastore.getFile(StopGridView.getFirstAvailableImageIdForStop(stop));
		// Cover art is loaded only when the stop's first image file exists on the device;
		// otherwise null is passed.
		Bitmap art = imageFile != null && imageFile.exists()
				? BitmapCache.get().loadUncached(imageFile, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, true)
				: null;
		LocationPopupManager.ensureLoaded(stop.uid, file, true, stopByLanguage != null ? stopByLanguage.title : null, art);
		showState();
	}

	@Override
	public void onAudioFileDownloaded(long mediaID, File localURL, boolean loadOnlyIfVisible) {
		play(localURL);
	}

	private boolean isOwnAudio() {
		File file = Datastore.getFile(mediaId);
		return file != null && file.equals(AudioController.get().loadedFile());
	}

	private void showState() {
		playPause.setSelected(isOwnAudio() && AudioController.get().isPlaying());
	}

	@Override
	public void onAudioPositionUpdate(int msecElapsed, int msecTotal) {
		// Half-way is checked in integers: 30000 of 60000 ms gives 60000 >= 60000, so the
		// milestone fires. A total of 0 never counts, and the delegate call is posted to run on
		// the view's UI thread.
		if (!milestoneReached && msecTotal > 0 && msecElapsed * 2 >= msecTotal && isOwnAudio()) {
			milestoneReached = true;
			post(new Runnable() {
				@Override
				public void run() {
					if (delegate != null) {
						delegate.addMilestoneTriggeredStop(LocationAudioPopupView.this);
					}
				}
			});
		}
	}

	@Override
	public void onAudioEvent(final AudioController.Event event) {
		// Ownership is read when the event arrives, before the posted run, so a later change of
		// loaded file does not change how this event is judged.
		final boolean own = isOwnAudio();
		post(new Runnable() {
			@Override
			public void run() {
				showState();
				if (event == AudioController.Event.FINISHED && own && delegate != null) {
					delegate.addTriggeredStop(LocationAudioPopupView.this);
				}
			}
		});
	}

	@Override
	void onPause() {
		if (listening) {
			AudioController.get().removeListener(this);
			listening = false;
		}
	}

	@Override
	void onResume() {
		if (!listening) {
			AudioController.get().addListener(this);
			listening = true;
		}
		showState();
	}

	@Override
	void pauseAudio() {
		if (isOwnAudio() && AudioController.get().isPlaying()) {
			AudioController.get().pause();
		}
	}
}
