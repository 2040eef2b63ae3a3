/*
 * Mirrors the shared AudioController's playback as a media notification with a media session, and
 * optionally as lockscreen remote controls, while the app is in the background. init makes the
 * single instance and registers it as a listener on AudioController. onPause builds the background
 * controls only if audio is playing, and onResume tears them down while staying registered. Player
 * events arrive in onAudioEvent, which maps them to a playback state, updates the remote control
 * client and session, and redraws the notification on the main thread. Stop-like events remove the
 * controls, and a purging cleanup also pauses playback and detaches the listener.
 */
package com.brisalio.component;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.brisalio.util.NotificationUtil;

/**
 * Handles background updates for sound.
 *
 * <p>You should call {@link #onPause} and {@link #onResume} when the Activity also gets those lifecycle events.</p>
 */
@SuppressWarnings("deprecation")
public class BackgroundMediaHandler implements AudioController.AudioPlayerListener, AudioManager.OnAudioFocusChangeListener
{
	/**
	 * The one live handler, replaced by each init call; the static entry points do nothing while
	 * it is null.
	 */
	private static BackgroundMediaHandler instance;

	// Handler flags
	public static final int HANDLER_NONE					= 0;
	/**
	 * Bit flags meant to be combined with OR in the handlers argument of init.
	 */
	public static final int HANDLER_NOTIFICATION_CONTROLS	= 1;
	public static final int HANDLER_LOCKSCREEN_CONTROLS		= 1 << 1;

	/**
	 * rcc is set only by updateLockscreen and session only by internalUpdateNotification; cleanup
	 * releases both and sets them back to null.
	 */
	RemoteControlClient rcc;
    MediaSessionCompat session;
	Context context;
	int handlers;
	String appName;

	/**
	 * An existing handler is purged first, which pauses playback and removes the old listener
	 * before the new one is added. The application context is kept rather than the caller's.
	 */
	public static void init(Context context, int handlers, String appName)
	{
		cleanup();
		instance = new BackgroundMediaHandler(context.getApplicationContext(), handlers, appName);
		instance.init();
	}

	public static void cleanup()
	{
		if ( instance != null ) {
			instance.cleanup(true);
		}
	}

	/**
	 * Call from the Activity's onPause; the controls appear only if a track is playing at that
	 * moment.
	 */
	public static void onPause()
	{
		if ( instance != null ) {
			instance.startBackgroundHandlers();
		}
	}

	/**
	 * Call from the Activity's onResume; removes the notification, session and remote control
	 * client but keeps listening to player events.
	 */
	public static void onResume()
	{
		if ( instance != null ) {
			instance.cleanup(false);
		}
	}

	private BackgroundMediaHandler(Context context, int handlers, String appName)
	{
		this.context = context;

		// For example, passing 2 gives 1, and passing 3 also gives 1, so the stored flags never
		// keep the lockscreen bit.
		if ( ( handlers & HANDLER_LOCKSCREEN_CONTROLS ) != 0 ) {
			// lockscreen controls are replaced by the notification controls
			handlers |= HANDLER_NOTIFICATION_CONTROLS;
			handlers &= ~HANDLER_LOCKSCREEN_CONTROLS;
		}

		this.handlers = handlers;
		this.appName = appName;
	}

	public void init()
	{
		AudioController.get().addListener(this);
	}

	protected void startBackgroundHandlers()
	{
		// If audio isn't playing, just quit out
		if ( AudioController.get().isPlaying() == false ) {
			return;
		}

		if ( ( handlers & HANDLER_NOTIFICATION_CONTROLS ) != 0 ) {
			updateNotification();
		}

		if ( ( handlers & HANDLER_LOCKSCREEN_CONTROLS ) != 0 ) {
			updateLockscreen();
		}
	}

	/**
	 * The redraw is queued, so it reads the controller's state when it runs, not when the event
	 * fired.
	 */
	protected void updateNotification() {
		// Update this on the main thread
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				internalUpdateNotification();
			}
		});
	}

	/**
	 * Updates the media notification.
	 */
	protected void internalUpdateNotification()
	{
		// When the notification is deleted, stop the service
		Intent intentDelete = new Intent("com.brisalio.component.AudioService.ACTION_STOP", null, context, AudioService.class);
		PendingIntent deleteIntent = null;
		// FLAG_IMMUTABLE is available from Marshmallow on, so older versions pass no flags.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			deleteIntent = PendingIntent.getService(context, 1, intentDelete, PendingIntent.FLAG_IMMUTABLE);
		} else {
			deleteIntent = PendingIntent.getService(context, 1, intentDelete, 0);
		}

		// A redraw while in the background keeps the session it made; cleanup releases it.
		if ( session == null ) {
			session = new MediaSessionCompat(context, appName);
		}
		// The callback is replaced on every redraw. The session's stop maps to pause, so the track
		// stays loaded and keeps its position.
		session.setCallback(new MediaSessionCompat.Callback()
		{
			@Override
			public void onPlay()
			{
				super.onPlay();
				AudioController.get().startPlayer();
			}

			@Override
			public void onPause()
			{
				super.onPause();
				AudioController.get().pause();
			}

			@Override
			public void onStop()
			{
				super.onStop();
				AudioController.get().pause();
			}
		});

		boolean isPlaying = AudioController.get().isPlaying();
		setMediaSessionState(isPlaying ? AudioState.PLAYING : AudioState.PAUSED);

		session.setMetadata(new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_TITLE, AudioController.get().getTrackName())
				.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, appName)
				.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, AudioController.get().getDuration())
				.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, AudioController.get().getTrackArt())
				.build());
		session.setActive(true);

		MediaStyle mediaStyle = new MediaStyle();
		mediaStyle.setMediaSession(session.getSessionToken());
		// Index 0 is the single play/pause action added below, so it stays visible in the compact
		// view.
		mediaStyle.setShowActionsInCompactView(0);

		// Notification button, toggles play/pause when pressed
		Intent intentPlayPause = new Intent(isPlaying ? "com.brisalio.component.AudioService.ACTION_PAUSE" : "com.brisalio.component.AudioService.ACTION_PLAY", null, context, AudioService.class);
		PendingIntent piPlayPause = null;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			piPlayPause = PendingIntent.getService(context, 1, intentPlayPause, PendingIntent.FLAG_IMMUTABLE);
		} else {
			piPlayPause = PendingIntent.getService(context, 1, intentPlayPause, 0);
		}

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, NotificationUtil.MAIN_NOTIFICATION_CHANNEL_ID)
						.setContentTitle(appName)
						.setContentText(AudioController.get().getTrackName())
						.setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
						.setLargeIcon(AudioController.get().getTrackArt())
						.setAutoCancel(true)
						.setDeleteIntent(deleteIntent)
						.setStyle(mediaStyle);
		if ( isPlaying ) {
			builder.addAction(android.R.drawable.ic_media_pause, "", piPlayPause);
		} else {
			builder.addAction(android.R.drawable.ic_media_play, "", piPlayPause);
		}
		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if ( notificationManager != null ) {
			// The tag and id 0 must match the cancel call in cleanup, or the notification would
			// stay after cleanup.
			notificationManager.notify(getClass().getName(), 0, notification);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateLockscreen() {
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		ComponentName mMediaButtonReceiverComponent = new ComponentName(context, AudioBroadcastReceiver.class);
		am.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null, context, AudioBroadcastReceiver.class);
		PendingIntent mediaPendingIntent = null;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			mediaPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			mediaPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		}


		rcc = new RemoteControlClient(mediaPendingIntent);
		rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

		int transportControlFlags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
				RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
				RemoteControlClient.FLAG_KEY_MEDIA_STOP;
		rcc.setTransportControlFlags(transportControlFlags);

		rcc.editMetadata(true)
				.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, AudioController.get().getTrackName())
				.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, appName)
				.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, AudioController.get().getDuration())
				.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, AudioController.get().getTrackArt())
				.apply();

		am.registerRemoteControlClient(rcc);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void cleanup(boolean purge) {
		NotificationManager notificationManager =
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(getClass().getName(), 0);

		if (rcc != null) {
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			am.unregisterMediaButtonEventReceiver(new ComponentName(context, AudioBroadcastReceiver.class));
			am.unregisterRemoteControlClient(rcc);
			rcc = null;
		}

		if ( session != null ) {
			session.release();
			session = null;
		}

		if ( purge ) {
			AudioController.get().pause();
			AudioController.get().removeListener(this);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onAudioEvent(AudioController.Event event) {
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		AudioState newState = null;

		switch (event) {
			case STARTED:
				// Focus is requested on every start; it is given up only on stop-like events
				// below.
				am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

				newState = AudioState.PLAYING;
				break;

			case PAUSED:
				newState = AudioState.PAUSED;
				break;

			case UNLOADED:
			case STOPPED:
			case FINISHED:
				newState = AudioState.STOPPED;
				break;
		}

		// Set playback state appropriately
		if ((rcc != null) && (newState != null)) {
			switch (newState) {
				case PLAYING:
					rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
					break;
				case PAUSED:
					rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
					break;
				case STOPPED:
					rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
					break;
			}
		}

		if ( newState == AudioState.STOPPED ) {
			// This runs before the session check, so after a stop, unload or finish the session is
			// already null and no notification is redrawn.
			cleanup(false);
			am.abandonAudioFocus(this);
		}

		if ( ( session != null ) && ( newState != null ) ) {
			setMediaSessionState(newState);
			updateNotification();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void setMediaSessionState(AudioState state)
	{
		int mediaSessionState;
		if ( state == AudioState.PLAYING ) {
			mediaSessionState = PlaybackStateCompat.STATE_PLAYING;
		} else {
			mediaSessionState = state == AudioState.PAUSED ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED;
		}

		PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
				.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO)
				.setState(mediaSessionState, AudioController.get().getCurrentPosition(), 1)
				.build();
		session.setPlaybackState(playbackState);
	}

	// ----- AudioManager.OnAudioFocusChangeListener methods -----

	@Override
	public void onAudioFocusChange(int status)
	{
	}

	/**
	 * Internal states that onAudioEvent translates into both RemoteControlClient and
	 * PlaybackStateCompat values.
	 */
	private enum AudioState
	{
		STOPPED,
		PLAYING,
		PAUSED
	}
}
