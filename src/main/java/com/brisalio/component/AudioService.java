/*
 * Short-lived started service that maps three intent actions to AudioController calls. It offers
 * no binding and stops itself after each command.
 */
package com.brisalio.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brisalio.util.TristanLogger;

/**
 * Runs the actions of the media notification that {@link BackgroundMediaHandler} shows: play, pause,
 * and stop when the notification is deleted. Each action goes to the current {@link AudioController}.
 */
public class AudioService extends Service
{
	private static final String ACTION_PLAY = "com.brisalio.component.AudioService.ACTION_PLAY";
	private static final String ACTION_PAUSE = "com.brisalio.component.AudioService.ACTION_PAUSE";
	private static final String ACTION_STOP = "com.brisalio.component.AudioService.ACTION_STOP";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent gives a null action, which matches no branch below, so the command is only
		// logged.
		String action = intent != null ? intent.getAction() : null;
		TristanLogger.log("AudioService action " + action);

		if ( ACTION_PLAY.equals(action) ) {
			AudioController.get().startPlayer();
		} else if ( ACTION_PAUSE.equals(action) ) {
			AudioController.get().pause();
		} else if ( ACTION_STOP.equals(action) ) {
			AudioController.get().stop();
		}

		// stopSelf(startId) stops the service only if no newer start has arrived since.
		// START_NOT_STICKY keeps a killed service from being recreated without a pending command.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
