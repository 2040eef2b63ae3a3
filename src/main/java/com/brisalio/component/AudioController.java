package com.brisalio.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.SeekBar;

import com.brisalio.util.TristanLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

/**
 * Wraps one MediaPlayer at a time. While a track is loaded, a background thread pushes position
 * updates to listeners every DELAY ms. Most state is guarded by this object's monitor.
 */
public class AudioController implements Runnable, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, IAudioController
{
	// ----- Private static fields -----

	private static final long DELAY				= 250;

	private static AudioController instance;

	// ----- Private fields -----

	private MediaPlayer m_player;
	private Thread m_thread;
	private boolean m_isPlaying = false;
	private boolean m_isFadingOut = false;
	private String m_trackName = null;
	private Bitmap m_trackArt = null;
	private boolean m_isStopped = true;
	private File m_loadedFile = null;
	private float m_FadingOutVolume;
	private Object context;

	private LinkedList<AudioPlayerListener> listeners = new LinkedList<AudioPlayerListener>();

	/**
	 * Singleton access
	 * @return
	 */
	public static AudioController get() {
		// Created lazily on first call. The public constructor still allows separate instances
		// that do not share this state.
		if ( instance == null ) {
			instance = new AudioController();
		}

		return instance;
	}

	public AudioController() {
	}

	/**
	 * @param milliseconds
	 * @return A formatted string in the form of M:SS
	 */
	public static String msToString(int milliseconds) {
		// Minutes are not wrapped into hours. For example, 125000 gives "2:05" and 3720000 gives
		// "62:00". Locale.US keeps the digits ASCII.
		int seconds = milliseconds / 1000;
		int minutes = seconds / 60;
		seconds -= minutes * 60;

		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
	
	@Override
	public synchronized void addListener(AudioPlayerListener listener) {
		listeners.add(listener);
	}
	
	@Override
	public synchronized void removeListener(AudioPlayerListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Returns the duration in ms, or 0 on any failure. A missing duration tag makes parseInt
	 * throw, and that is caught here too. The stream and the retriever are always released, and
	 * errors on release are ignored.
	 */
	public static int getLength(File file) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			mmr.setDataSource(fis.getFD());

			String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			
			return Integer.parseInt(durationStr);
		} catch (Exception ioe) {
			TristanLogger.error(ioe);
		} finally {
			if ( fis != null )
			{
				try {
					fis.close();
				}
				catch (IOException e) {
				}
			}
			try {
				mmr.release();
			}
			catch (IOException e) {
			}
		}

		return 0;
	}

	/**
	 * Loads an audio track from a resource ID
	 * @param context
	 * @param id the resource id of the track
	 * @return true if a track is successfully loaded, false on failure or no track loaded
	 */
	public boolean loadPlayer(Context context, int id) {
		// Called outside the lock because unloadPlayer joins the updater thread, which needs this
		// monitor to see the unload and exit.
		unloadPlayer();

		// -1 means no track. Any previous track has already been unloaded at this point.
		if ( id == -1 ) {
			return false;
		}
		
		synchronized (this) {
			try {
				m_player = new MediaPlayer();
				Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
				m_player.setDataSource(context, uri);
			} catch (Exception ioe) {
				TristanLogger.error(ioe);
				m_player.release();
				m_player = null;
				return false;
			}
			// An empty path marks a resource-backed track. m_loadedFile must be non-null for
			// isLoaded, the updater loop and unloadPlayer to treat the track as loaded.
			configureLoadedPlayer(new File(""));

			try {
				// Listeners were attached just before this, so onPrepared is in place when
				// prepare() runs.
				m_player.prepare();

				m_trackName = null;
				m_trackArt = null;
			} catch (Exception ioe) {
				TristanLogger.error(ioe);
				return false;
			}
		}
		
		return true;
	}

	public boolean loadPlayer(File file) {
		return loadPlayer(file, null, null);
	}
	/**
	 * Loads an audio track from a file
	 * @param file the file to load
	 * @return true if a track is successfully loaded, false on failure or no track loaded
	 */
	public boolean loadPlayer(File file, @Nullable String name, @Nullable Bitmap art)
	{
		unloadPlayer();

		if ( file == null ) {
			return false;
		}
		
		synchronized (this) {
			FileInputStream fis = null;
			try {
				m_player = new MediaPlayer();
				fis = new FileInputStream(file);
				// The stream is closed in finally as soon as setDataSource returns, whether it
				// succeeded or failed.
				m_player.setDataSource(fis.getFD());
			} catch (Exception ioe) {
				TristanLogger.error(ioe);
				m_player.release();
				m_player = null;
				return false;
			} finally {
				if ( fis != null )
				{
					try {
						fis.close();
					}
					catch (IOException e) {
					}
				}
			}
			
			configureLoadedPlayer(file);

			try {
				m_player.prepare();

				// The name and art are only recorded after a successful prepare.
				m_trackName = name;
				m_trackArt = art;
			} catch (Exception ioe) {
				TristanLogger.error(ioe);
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Arbitrary context - useful for storing something you can later retrieve
	 *
	 * @param context
	 */
	public void setContext(Object context)
	{
		this.context = context;
	}

	/**
	 * Retrieve arbitrary context - set by setContext
	 *
	 * @return
	 */
	@Nullable
	public Object getContext()
	{
		return context;
	}

	/**
	 * Returns the currently-loaded file - an empty path if the track was loaded
	 * from a resource, null if there is not one loaded
	 * @return
	 */
	public File loadedFile()
	{
		return m_loadedFile;
	}

	/**
	 * Does nothing without a player. Setting m_loadedFile is what marks the track as loaded.
	 */
	protected void configureLoadedPlayer(File file)
	{
		if ( m_player != null )
		{
			m_player.setOnPreparedListener(this);
			m_player.setOnCompletionListener(this);
			m_loadedFile = file;
		}

	}

	/**
	 * Returns early when nothing is loaded, so UNLOADED only fires after a real unload. Fields are
	 * cleared under the lock, and the join happens after the lock is released. run() must take the
	 * lock to notice m_loadedFile == null, so joining while holding it would never return.
	 */
	public void unloadPlayer() {
		MediaPlayer player;
		Thread thread;
		synchronized (this) {
			if ( m_loadedFile == null ) {
				return;
			}

			m_loadedFile = null;
			m_isPlaying = false;
			m_isFadingOut = false;
			m_isStopped = true;

			player = m_player;
			thread = m_thread;
			m_player = null;
			m_thread = null;
			m_trackName = null;
			m_trackArt = null;
		}

		// Null when onPrepared never started the updater thread.
		if ( thread != null ) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				TristanLogger.error(e);
			}
		}

		player.setOnPreparedListener(null);
		player.setOnCompletionListener(null);
		player.release();

		fireEvent(Event.UNLOADED);
	}

	/*
	 * (non-Javadoc)
	 * @see com.brisalio.component.IAudioController#startPlayer()
	 */
	@Override
	public synchronized void startPlayer()
	{
		// A second call while playing does nothing and fires no duplicate STARTED.
		if ( m_player == null || m_isPlaying == true ) {
			return;
		}

		m_isPlaying = true;
		m_isStopped = false;

		m_player.start();
		fireEvent(Event.STARTED);
		
		notifyAll();
	}

	/**
	 * Only turns looping on. Each load creates a fresh player with the default setting.
	 */
	public synchronized void setLooping(){
		if( this.m_player != null){
			this.m_player.setLooping(true);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brisalio.component.IAudioController#getCurrentPosition()
	 */
	@Override
	public synchronized int getCurrentPosition() {
		return (this.m_player != null) ? this.m_player.getCurrentPosition() : 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brisalio.component.IAudioController#getDuration()
	 */
	@Override
	public synchronized int getDuration() {
		return (this.m_player != null) ? this.m_player.getDuration() : 0;
	}

	public synchronized String getTrackName() {
		return m_trackName;
	}

	public synchronized Bitmap getTrackArt() {
		return m_trackArt;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brisalio.component.IAudioController#isPlaying()
	 */
	@Override
	public synchronized boolean isPlaying() {
		return m_isPlaying;
	}

	@Override
	public synchronized boolean isStopped() {
		return m_isStopped;
	}

	public synchronized boolean isLoaded()
	{
		return m_loadedFile != null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brisalio.component.IAudioController#seekTo(int)
	 */
	@Override
	public synchronized void seekTo(int position)
	{
		if ( this.m_player != null ) {
			this.m_player.seekTo(position);
			// Fires progress at once so position listeners need not wait for the next updater
			// tick.
			fireProgress();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.brisalio.component.IAudioController#pause()
	 */
	@Override
	public synchronized void pause() {
		if ( this.m_player != null && m_isPlaying == true ) {
			m_isPlaying = false;

			this.m_player.pause();
			fireEvent(Event.PAUSED);
			
			notifyAll();
		}
	}

	/**
	 * Fades the volume out in steps of DELAY milliseconds, then pauses playback
	 * @param timeMs length of the fade
	 */
	public void fadeOut(int timeMs)
	{
		if ( m_isPlaying == false || m_isFadingOut == true ) {
			return;
		}

		// Each step lowers the volume by deltaVolume. For example, timeMs 1000 gives 4 steps of
		// 0.25: volumes 1.0, 0.75, 0.5 and 0.25 are applied, and playback pauses at the 4th tick,
		// about 1000 ms in. Any timeMs below 250 pauses after a single 250 ms tick.
		m_isFadingOut = true;
		m_FadingOutVolume = 1.0f;
		// at least one step, so short fades don't divide by zero
		final float deltaVolume = 1.0f / Math.max(1, timeMs / (int)DELAY);
		
		// A daemon timer, so it does not keep the process alive.
		final Timer timer = new Timer(true);
		timer.schedule(
			new TimerTask() {
				@Override
				public void run() {
					// Under the lock, so an unload cannot take the player away in between.
					synchronized (AudioController.this) {
						// The fade ends early if playback was paused, stopped or unloaded meanwhile.
						if ( m_isPlaying == false || m_player == null ) {
							// A paused or stopped player gets its full volume back for the next start.
							if ( m_player != null ) {
								m_player.setVolume(1f, 1f);
							}
							timer.cancel();
							timer.purge();
							m_isFadingOut = false;
							return;
						}
						
						m_player.setVolume(m_FadingOutVolume, m_FadingOutVolume);
						m_FadingOutVolume -= deltaVolume;

						if ( m_FadingOutVolume <= 0.0f ) {
							AudioController.this.pause();
							// Full volume is restored after pausing so the next start is audible.
							m_player.setVolume(1f, 1f);
							
							timer.cancel();
							timer.purge();
							
							m_isFadingOut = false;
						}
					}
				}
			}, DELAY, DELAY);
	}

	/*
	 * (non-Javadoc)
	 * @see com.brisalio.component.IAudioController#stop()
	 */
	@Override
	public synchronized void stop() {
		if ( this.m_player != null && m_isStopped == false ) {
			m_isPlaying = false;
			m_isFadingOut = false;
			m_isStopped = true;
			
			this.m_player.stop();
			fireEvent(Event.STOPPED);

			// In order to restart the audio, the player has to be prepared again
			try {
				// A failed prepare is only logged. The stopped flags are already set.
				this.m_player.prepare();
			} catch (Exception e) {
				TristanLogger.error(e);
			}
			
			notifyAll();
		}
	}

	// ---------------------------------------------------------------------------
	//
	// Listener implementations
	//
	// ---------------------------------------------------------------------------
	
	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		// The updater thread runs until the track is unloaded. A stop prepares the player again:
		// the thread runs already and the track was loaded before, so nothing more is done.
		// Under the lock, the thread's first report waits until the LOADED listeners have run.
		if ( m_thread != null ) {
			return;
		}
		m_thread = new Thread(this, "SeekBarUpdater");
		m_thread.start();
		fireEvent(Event.LOADED);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Rewinds and marks the track stopped before FINISHED, so listeners see position 0.
		resetPlayer();
		fireEvent(Event.FINISHED);
	}
	
	// ---------------------------------------------------------------------------
	//
	// Support for state change events
	//
	// ---------------------------------------------------------------------------
	
	private synchronized void fireEvent(Event event) {
		// Iterates over a copy so a listener can add or remove listeners from inside its callback.
		for(AudioPlayerListener listener : new ArrayList<AudioPlayerListener>(listeners)) {
			listener.onAudioEvent(event);
		}
	}
	
	private synchronized void fireProgress() {
		for(AudioPlayerListener listener : new ArrayList<AudioPlayerListener>(listeners)) {
			if ( listener instanceof AudioPlayerPositionListener ) {
				((AudioPlayerPositionListener)listener).onAudioPositionUpdate(getCurrentPosition(), getDuration());
			}
		}
	}

	private synchronized void resetPlayer() {
		m_isPlaying = false;
		m_isFadingOut = false;
		m_isStopped = true;
		seekTo(0);
	}

	public enum Event
	{
		STARTED,
		PAUSED,
		STOPPED,
		FINISHED,
		LOADED,
		UNLOADED
	}
	
	public interface AudioPlayerListener {
		void onAudioEvent(Event event);
	}
	
	/**
	 * A {@link AudioPlayerListener} that is also interested in playback position.
	 * <p>Using {@link AudioPlayerPositionListener} rather than {@link AudioPlayerListener}
	 * is much preferred to having a background thread and manually querying the AudioController.</p>
	 */
	public interface AudioPlayerPositionListener extends AudioPlayerListener {
		void onAudioPositionUpdate(int msecElapsed, int msecTotal);
	}

	// ---------------------------------------------------------------------------
	//
	// OnSeekBarChangeListener implementation
	//
	// ---------------------------------------------------------------------------

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Maps seek bar progress to ms. For example, progress 50 of max 100 on a 200000 ms
			// track seeks to 100000.
			int newPositionMillis = (progress * getDuration()) / seekBar.getMax();
			seekTo(newPositionMillis);
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	// ---------------------------------------------------------------------------
	//
	// Runnable implementation
	//
	// ---------------------------------------------------------------------------
	

	@Override
	public void run() {
		// Loops until unload clears m_loadedFile. The sleep happens outside the lock so other
		// calls are not held up. An interrupt is only logged, and the loop keeps going.
		while ( true ) {
			synchronized (this) {
				if ( m_loadedFile == null ) {
					break;
				}
				
				fireProgress();
			}

			try {
				Thread.sleep(DELAY);
			} catch (InterruptedException e) {
				TristanLogger.error(e);
			}
		}
	}
}
