/*
 * Playback interface of an audio player: listener registration, start, pause, stop, seeking, and
 * queries of position, duration and playing state.
 */
package com.brisalio.component;

/**
 * The playback calls of an audio player, as {@link AudioController} implements them.
 */
public interface IAudioController
{
	void addListener(AudioController.AudioPlayerListener listener);

	void removeListener(AudioController.AudioPlayerListener listener);

	void startPlayer();

	int getCurrentPosition();

	int getDuration();

	boolean isPlaying();

	boolean isStopped();

	void seekTo(int position);

	void pause();

	void stop();
}
