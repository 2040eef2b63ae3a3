/*
 * Wraps Android MediaPlayer instances in per-source controllers and keeps a static registry for
 * each controller subclass. Each registry holds an empty controller, a weakly valued map from file
 * or URI to controller, and the controller last played. Playback advances through loadMedia, which
 * moves one stage per call: it sets a data source, then calls prepareAsync, then starts the
 * player. loadMedia is re-entered from play(), from its own finally block and from onPrepared.
 * Before starting, play() pauses or releases controllers of every registered type according to the
 * exclusivity mode. Player callbacks update the state flags and are fanned out to registered
 * MediaListeners, while a 250 ms timer polls the position once the player is prepared.
 */
package com.brisalio.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.system.OsConstants;
import android.util.Log;
import android.widget.SeekBar;

import com.google.common.base.Throwables;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.brisalio.autour.Autour;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.FileVersion;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

/**
 * Base controller wrapping one lazily created MediaPlayer per media source, and its own listener
 * for every player and media event. Controllers are shared per subclass and per source through the
 * static registry, so asking twice for the same file or URI yields the same instance as long as
 * the first is still held or prepared; the registry alone does not keep a controller.
 */
public abstract class MediaController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    /**
     * Decides what play() does to every other registered controller: INDEPENDENT leaves it alone,
     * EXCLUSIVE_PAUSE pauses it, EXCLUSIVE_RESET releases it.
     */
    public static enum ExclusivityMode {
        INDEPENDENT, EXCLUSIVE_PAUSE, EXCLUSIVE_RESET
    }

    /**
     * Wraps MediaPlayer info codes so listeners receive a named value through onMediaInfo.
     */
    public static enum Info {
        VIDEO_RENDERING_START(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START),
        VIDEO_TRACK_LAGGING(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING),
        BUFFERING_START(MediaPlayer.MEDIA_INFO_BUFFERING_START),
        BUFFERING_END(MediaPlayer.MEDIA_INFO_BUFFERING_END),
        BAD_INTERLEAVING(MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING),
        NOT_SEEKABLE(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE),
        METADATA_UPDATE(MediaPlayer.MEDIA_INFO_METADATA_UPDATE),
        UNSUPPORTED_SUBTITLE(MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE),
        SUBTITLE_TIMED_OUT(MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT),
        UNKNOWN(MediaPlayer.MEDIA_INFO_UNKNOWN);

        private final int code;

        private Info(int code) {
            this.code = code;
        }

        /**
         * Returns the first constant, in declaration order, whose code equals either what or
         * extra, so a match on extra can win over a later constant matching what. With no match,
         * the codes are logged together with errnoName of their negations, and UNKNOWN is
         * returned.
         */
        private static Info of(int what, int extra) {
            for (Info info : Info.values())
                if (info.code == what || info.code == extra)
                    return info;
            TristanLogger.error(new IllegalArgumentException(StringUtils.strf("Unknown info: what=%d (%s), extra=%d (%s)", what, OsConstants.errnoName(-what), extra, OsConstants.errnoName(-extra))));
            return Info.UNKNOWN;
        }
    }

    /**
     * Wraps MediaPlayer error codes for onMediaError; besides the MediaPlayer constants it lists
     * several negative codes, which are matched exactly as given.
     */
    public static enum Error {
        INSUFFICIENT_MEMORY(-12),
        NOT_INITIALIZED(-19),
        ILLEGAL_ARGUMENT(-22),
        ALREADY_STATE(-114),
        INVALID_STATE(-38),
        SERVER_DIED(MediaPlayer.MEDIA_ERROR_SERVER_DIED),
        NOT_VALID_FOR_PROGRESSIVE_PLAYBACK(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK),
        IO(MediaPlayer.MEDIA_ERROR_IO),
        MALFORMED(MediaPlayer.MEDIA_ERROR_MALFORMED),
        UNSUPPORTED(MediaPlayer.MEDIA_ERROR_UNSUPPORTED),
        TIMED_OUT(MediaPlayer.MEDIA_ERROR_TIMED_OUT),
        UNKNOWN(MediaPlayer.MEDIA_ERROR_UNKNOWN);

        private final int code;

        private Error(int code) {
            this.code = code;
        }

        /**
         * Uses the same lookup as Info.of: the first declared constant matching what or extra
         * wins, otherwise the codes are logged and UNKNOWN is returned, so onError always gets a
         * non-null value.
         */
        private static Error of(int what, int extra) {
            for (Error error : Error.values())
                if (error.code == what || error.code == extra)
                    return error;
            TristanLogger.error(new IllegalArgumentException(StringUtils.strf("Unknown error: what=%d (%s), extra=%d (%s)", what, OsConstants.errnoName(-what), extra, OsConstants.errnoName(-extra))));
            return Error.UNKNOWN;
        }
    }

    /**
     * Holds one TypeState per concrete controller class; entries are created lazily by
     * stateForType and never removed, and play() walks all of them.
     */
    private static final Map<Class<? extends MediaController>, TypeState<?>> stateByType = Maps.newHashMap();
    private static final ExclusivityMode DEFAULT_EXCLUSIVITY = ExclusivityMode.EXCLUSIVE_PAUSE;

    /**
     * Registry for one controller subclass: its shared empty controller, its live controllers by
     * source, the controller that last started playing, and the exclusivity mode applied when a
     * playing controller sets none.
     */
    private static class TypeState<T extends MediaController> {
        private final Class<T> type;
        private final T emptyController;
        /**
         * Weak values: an entry disappears once nothing else references the controller, so
         * allControllers and play() only see controllers that are still strongly held elsewhere.
         */
        private final Map<Object, T> controllerBySource = new MapMaker().weakValues().makeMap();
        /**
         * Set by play(); release() puts the empty controller back, so this is never null.
         */
        private T activeController;
        private ExclusivityMode defaultExclusivity = DEFAULT_EXCLUSIVITY;

        public TypeState(Class<T> type) {
            this.type = type;
            // Built through the same reflective constructor with both sources null; it is returned
            // for get(null, null) and never stored in the map.
            this.emptyController = newController(null, null);
            this.activeController = emptyController;
        }

        /**
         * A file takes precedence over a URI and is also the map key; the URI is the key only when
         * there is no file. Example: two calls get(f, null) return one instance while the first is
         * still referenced; once it has been collected, the second call builds and stores a new
         * one.
         */
        public T get(@Nullable FileVersion file, @Nullable Uri uri) {
            T controller;
            if (file != null)
                controller = controllerBySource.get(file);
            else if (uri != null)
                controller = controllerBySource.get(uri);
            else
                controller = emptyController;
            if (controller == null)
                controllerBySource.put(ObjectUtils.ifNotNullElseNullable(file, (Object) uri), controller = newController(file, uri));
            return controller;
        }

        /**
         * Needs the subclass to declare a (FileVersion, Uri) constructor of any visibility, which
         * setAccessible opens. Failures are logged and rethrown unchecked through
         * Throwables.propagate, so callers of the controllerFor methods see a RuntimeException.
         */
        private T newController(@Nullable FileVersion file, @Nullable Uri uri) {
            Constructor<T> constructor;
            try {
                constructor = this.type.getDeclaredConstructor(FileVersion.class, Uri.class);
                constructor.setAccessible(true);
            } catch (Exception e) {
                TristanLogger.error(e);
                throw Throwables.propagate(e);
            }

            try {
                return constructor.newInstance(file, uri);
            } catch (Exception e) {
                TristanLogger.error(e);
                throw Throwables.propagate(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T extends MediaController> T controllerForFile(Class<T> type, @Nullable FileVersion file) {
        return stateForType(type).get(file, null);
    }

    protected static <T extends MediaController> T controllerForRaw(Class<T> type, int audioId) {
        Uri uri = Uri.parse(StringUtils.strf("android.resource://%s", Autour.getAndroidApplication().getResources().getResourceName(audioId).replace(':', '/')));
        return controllerForURI(type, uri);
    }

    protected static <T extends MediaController> T controllerForURI(Class<T> type, @Nullable Uri uri) {
        return stateForType(type).get(null, uri);
    }

    /**
     * Returns the controller last started with play(), or the empty controller if none has been
     * started or it has since been released.
     */
    protected static <T extends MediaController> T controllerForActiveFile(Class<T> type) {
        return stateForType(type).activeController;
    }

    protected static <T extends MediaController> T emptyController(Class<T> type) {
        return stateForType(type).emptyController;
    }

    /**
     * Empty controller of the AudioController registry, for callers that need a non-null
     * placeholder.
     */
    public static MediaController emptyController() {
        return emptyController(AudioController.class);
    }

    /**
     * Live view of the weak map's values, so it shrinks as controllers are released or collected.
     */
    protected static <T extends MediaController> Collection<T> allControllers(Class<T> type) {
        return stateForType(type).controllerBySource.values();
    }

    /**
     * The unchecked cast holds because each entry is stored under the class it was built for.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends MediaController> TypeState<T> stateForType(Class<T> type) {
        TypeState<T> state;
        if ((state = (TypeState<T>) stateByType.get(type)) == null)
            stateByType.put(type, state = new TypeState<T>(type));
        return state;
    }

    /**
     * Applies to play() calls on controllers that have no mode of their own.
     */
    public static void setDefaultExclusivityMode(Class<? extends MediaController> type, ExclusivityMode mode) {
        stateForType(type).defaultExclusivity = mode;
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners during a callback without
     * disturbing the iteration; a listener added twice is kept once.
     */
    private final CopyOnWriteArraySet<MediaListener> listeners = new CopyOnWriteArraySet<MediaListener>();
    @Nullable
    private final FileVersion mediaFile;
    @Nullable
    private final Uri uri;
    /**
     * Created lazily by getMediaPlayer and set to null by release, after which the next access
     * builds a fresh player.
     */
    @Nullable
    private MediaPlayer mediaPlayer;
    /**
     * Timer and task are set together in onPrepared and cancelled together in release.
     */
    @Nullable
    private Timer stateTimer;
    @Nullable
    private TimerTask stateTask;
    /**
     * Null means play() uses each registry's default mode.
     */
    @Nullable
    private ExclusivityMode exclusivity;
    /**
     * Reported as 100 until the first buffering update, and reset to 100 by release.
     */
    private int bufferPercentage = 100;
    /**
     * Milliseconds, refreshed by updatePosition once prepared; before that, seekTo and seekBy
     * write it directly.
     */
    private int position;
    private int duration;
    /**
     * Requested state rather than the player's: play() sets it before preparation finishes, and
     * loadMedia starts the player once prepared if this is still true.
     */
    private boolean playing;
    private boolean finished;
    private boolean prepared;
    /**
     * loaded means a data source is set, preparing means prepareAsync is pending, prepared means
     * onPrepared has arrived; loadMedia picks its stage from these flags.
     */
    private boolean loaded;
    private boolean preparing;

    /**
     * Invoked reflectively by TypeState.newController, so subclasses must keep this parameter
     * list.
     */
    protected MediaController(@Nullable FileVersion mediaFile, @Nullable Uri uri) {
        this.mediaFile = mediaFile;
        this.uri = uri;
    }

    /**
     * Overrides the registry default for play() calls on this controller; returns this for
     * chaining.
     */
    public MediaController setExclusivityMode(ExclusivityMode exclusivity) {
        this.exclusivity = exclusivity;
        return this;
    }

    public boolean isAudio() {
        return this instanceof AudioController;
    }

    public boolean isVideo() {
        return this instanceof VideoController;
    }

    /**
     * Creates the player on first use from any method, including stop() and setNext, and registers
     * this controller for every player callback.
     */
    public MediaPlayer getMediaPlayer() {
        if (mediaPlayer != null)
            return mediaPlayer;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        Log.v("MediaController", StringUtils.strf("%s: new", name()));
        return mediaPlayer;
    }

    /**
     * Runs on the timer thread every 250 ms and after each seek, so it is synchronized with the
     * other state methods. Listeners hear a position event only when position or duration changed:
     * going from 1000 to 1250 ms with an unchanged duration emits one event with 1250, while two
     * equal readings emit nothing.
     */
    private synchronized void updatePosition() {
        if (!prepared)
            return;
        try {
            boolean changed = false;
            int position;
            changed |= this.position != (position = getMediaPlayer().getCurrentPosition()) ? true : false;
            if (changed)
                this.position = position;
            int duration;
            changed |= this.duration != (duration = getMediaPlayer().getDuration()) ? true : false;
            if (changed)
                this.duration = duration;
            if (changed) {
                Log.v("MediaController", StringUtils.strf("%s: updatePosition: %s", name(), toString()));
                onMediaPosition(this, this.position, this.duration, bufferPercentage);
            }
        } catch (RuntimeException e) {
            // Player calls can throw in some states; the error is logged and the previous values
            // are kept.
            TristanLogger.error(e);
        }
    }

    /**
     * Returns false on failure or for an empty controller. Without a data source it sets one; when
     * loaded but unprepared it calls prepareAsync once; when prepared with playback requested it
     * starts the player. Each later stage is reached by re-entry from play(), prepare(), the
     * finally block below or onPrepared.
     */
    @SuppressWarnings("unchecked")
    protected synchronized boolean loadMedia() {
        // Any non-empty controller is stored again under its file, else its URI, so one removed
        // from the registry by release() is found again when reloaded.
        if (mediaFile == null && uri == null)
            return false;
        ((Map) stateForType(getClass()).controllerBySource).put(ObjectUtils.ifNotNullElseNullable(mediaFile, (Object) uri), this);
        if (!loaded) {
            boolean loadedNow = false;
            try {
                // Sources are tried in order: the explicit URI, then the local copy of the file if
                // it exists, then the stream address Hosts gives for the file. Each failure is
                // logged and falls through to the next source.
                if (uri != null) {
                    try {
                        Log.v("MediaController", StringUtils.strf("%s: loadMedia: setDataSource: %s", name(), uri));
                        getMediaPlayer().setDataSource(Autour.getAndroidApplication(), uri);
                        // Sets both flags so the finally block announces the load.
                        return loadedNow = loaded = true;
                    } catch (IOException e) {
                        TristanLogger.error(e);
                    } catch (RuntimeException e) {
                        TristanLogger.error(e);
                    }
                }
                if (mediaFile != null) {
                    try {
                        File file = Platform.getFile(mediaFile.get_path());
                        if (file.exists()) {
                            Log.v("MediaController", StringUtils.strf("%s: loadMedia: setDataSource: %s", name(), file.getPath()));
                            getMediaPlayer().setDataSource(file.getPath());
                            return loadedNow = loaded = true;
                        }
                    } catch (IOException e) {
                        TristanLogger.error(e);
                    } catch (RuntimeException e) {
                        TristanLogger.error(e);
                    }
                }
                if (mediaFile != null) {
                    try {
                        // This local uri shadows the field; it is only the stream address for the
                        // file.
                        Uri uri = Hosts.address_for_video_stream(mediaFile);
                        Log.v("MediaController", StringUtils.strf("%s: loadMedia: setDataSource: %s", name(), uri));
                        getMediaPlayer().setDataSource(Autour.getAndroidApplication(), uri);
                        return loadedNow = loaded = true;
                    } catch (IOException e) {
                        TristanLogger.error(e);
                    } catch (RuntimeException e) {
                        TristanLogger.error(e);
                    }
                }
                // Reached only when every applicable source failed or was skipped, so loaded is
                // still false.
                return loadedNow = loaded;
            } finally {
                // After a successful load, listeners hear onMediaLoaded, and the recursive call
                // takes the loaded branch and issues prepareAsync within the same call. The
                // recursion stops there because loaded is already true.
                if (loadedNow) {
                    onMediaLoaded(this);
                    loadMedia();
                }
            }
        } else if (!prepared) {
            // The preparing flag keeps a second call from issuing another prepareAsync while one
            // is pending; onPrepared clears it.
            if (!preparing) {
                try {
                    preparing = true;
                    Log.v("MediaController", StringUtils.strf("%s: loadMedia: prepareAsync", name()));
                    getMediaPlayer().prepareAsync();
                } catch (RuntimeException e) {
                    TristanLogger.error(e);
                    preparing = false;
                    return false;
                }
            }
            // Preparation is pending; playback, if requested, starts later from onPrepared.
            return true;
        } else if (playing && !getMediaPlayer().isPlaying()) {
            try {
                Log.v("MediaController", StringUtils.strf("%s: loadMedia: start", name()));
                getMediaPlayer().setScreenOnWhilePlaying(true);
                getMediaPlayer().start();
                // A replay after completion clears the finished flag.
                finished = false;
                onMediaStarted(this);
                return true;
            } catch (RuntimeException e) {
                TristanLogger.error(e);
                playing = false;
                onMediaStopped(this);
                return false;
            }
        }
        // Prepared and either not asked to play or already playing: nothing to do.
        return true;
    }

    public MediaController addListener(MediaListener listener) {
        // For the empty controller the listener is not stored but still receives one snapshot.
        // Otherwise a new listener gets the current state replayed in order (loaded, prepared,
        // started or stopped, unloaded, then position), while a listener already present gets
        // nothing.
        if (isEmpty() || listeners.add(listener)) {
            if (loaded)
                listener.onMediaLoaded(this);
            if (loaded && prepared)
                listener.onMediaPrepared(this);
            if (loaded && prepared && playing)
                listener.onMediaStarted(this);
            else
                listener.onMediaStopped(this);
            if (!loaded)
                listener.onMediaUnloaded(this);
            listener.onMediaPosition(this, position, duration, bufferPercentage);
        }
        return this;
    }

    public boolean isEmpty() {
        return mediaFile == null && uri == null;
    }

    public boolean removeListener(MediaListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Chains this player to the next one so playback continues into it; an empty controller clears
     * the chain. Both players are created if absent.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setNext(MediaController media) {
        Log.v("MediaController", StringUtils.strf("%s: setNextMediaPlayer: %s", name(), media));
        if (media.isEmpty())
            getMediaPlayer().setNextMediaPlayer(null);
        else
            getMediaPlayer().setNextMediaPlayer(media.getMediaPlayer());
    }

    /**
     * Moves loadMedia forward without requesting playback; the first call loads and issues
     * prepareAsync, and playback waits for play().
     */
    public boolean prepare() {
        return loadMedia();
    }

    /**
     * Returns the requested flag after loadMedia; it is false for an empty controller or when
     * starting the player threw.
     */
    public synchronized boolean play() {
        if (isEmpty())
            return false;
        if (isPlaying())
            return true;
        // Every controller of every registry other than this one is paused or released, using this
        // controller's mode if set, otherwise the default of the registry being walked.
        for (TypeState<?> state : stateByType.values())
            for (MediaController controller : state.controllerBySource.values())
                if (controller != this)
                    switch (ObjectUtils.ifNotNullElse(exclusivity, state.defaultExclusivity)) {
                        case EXCLUSIVE_PAUSE:
                            controller.pause();
                            break;
                        case EXCLUSIVE_RESET:
                            controller.release();
                            break;
                        default:
                            break;
                    }
        // Marks this as the active controller of its registry and requests AUDIOFOCUS_GAIN on the
        // music stream, with no listener for focus changes, before asking loadMedia to proceed.
        stateForType((Class) getClass()).activeController = this;
        ((AudioManager) Autour.getAndroidApplication().getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        playing = true;
        loadMedia();
        return playing;
    }

    /**
     * Returns true only if a running player was paused. Otherwise it clears any pending playback
     * request, so a controller still preparing will not start in onPrepared; it notifies stopped
     * if a request existed and returns false.
     */
    public synchronized boolean pause() {
        try {
            if (loaded && getMediaPlayer().isPlaying()) {
                Log.v("MediaController", StringUtils.strf("%s: pause", name()));
                getMediaPlayer().pause();
                playing = false;
                onMediaStopped(this);
                return true;
            } else {
                if (playing)
                    onMediaStopped(this);
                // Always evaluates to false; the assignment is what matters.
                return (playing = false) && false;
            }
        } catch (RuntimeException e) {
            TristanLogger.error(e);
            return loaded && playing;
        }
    }

    /**
     * Pauses the player if it is running, rewinds to 0 (which only resets position if not yet
     * prepared) and drops the playback request; returns true only if playback had been requested.
     */
    public synchronized boolean stop() {
        try {
            if (getMediaPlayer().isPlaying()) {
                Log.v("MediaController", StringUtils.strf("%s: stop: pause", name()));
                getMediaPlayer().pause();
            }
            seekTo(0);
            if (playing) {
                playing = false;
                onMediaStopped(this);
                return true;
            }
            return false;
        } catch (RuntimeException e) {
            TristanLogger.error(e);
            return loaded && playing;
        }
    }

    /**
     * pause() is true only when a running player was paused, so any other state falls through to
     * play().
     */
    public synchronized boolean playOrPause() {
        return pause() || play();
    }

    /**
     * Clamps to 0..duration. Example: at 5000 ms in a 6000 ms file, +3000 seeks to 6000 and -7000
     * seeks to 0. Before preparation the offset is added to position unclamped and false is
     * returned.
     */
    public synchronized boolean seekBy(int millis) {
        if (prepared) {
            try {
                int seek = Math.min(getMediaPlayer().getDuration(), Math.max(0, getMediaPlayer().getCurrentPosition() + millis));
                Log.v("MediaController", StringUtils.strf("%s: seekBy: seekTo: %s", name(), seek));
                getMediaPlayer().seekTo(seek);
                return true;
            } catch (RuntimeException e) {
                TristanLogger.error(e);
                return false;
            }
        } else {
            position += millis;
            return false;
        }
    }

    /**
     * Once prepared, clamps to 0..duration; the reported position changes when onSeekComplete
     * triggers updatePosition. Before preparation it stores millis in position as given and
     * returns false.
     */
    public synchronized boolean seekTo(int millis) {
        if (prepared) {
            try {
                int seek = Math.min(getMediaPlayer().getDuration(), Math.max(0, millis));
                Log.v("MediaController", StringUtils.strf("%s: seekTo: seekTo: %s", name(), seek));
                getMediaPlayer().seekTo(seek);
                return true;
            } catch (RuntimeException e) {
                TristanLogger.error(e);
                return false;
            }
        } else {
            position = millis;
            return false;
        }
    }

    /**
     * Maps progress to milliseconds as progress * duration / max in long arithmetic. With max
     * 1000, progress 250 and duration 240000, the result is 60000 ms; progress 1000 with duration
     * 3000000 would overflow int before dividing. The getMax() checks avoid division by zero, and
     * while duration is still 0 every seek goes to 0.
     */
    public SeekBar.OnSeekBarChangeListener installSeekBarListener(SeekBar seekBar, final boolean seekInstantly) {
        SeekBar.OnSeekBarChangeListener thumbListener = new SeekBar.OnSeekBarChangeListener() {
            // Whether touch start paused a running player, so touch end resumes only in that case.
            boolean wasPlaying;

            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // With seekInstantly, every user drag step seeks; otherwise only the release does.
                if (fromUser && seekInstantly && seekBar.getMax() > 0)
                    seekTo((int) ((long) seekBar.getProgress() * getDuration() / seekBar.getMax()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps a scrolling parent from taking over the drag.
                seekBar.getParent().requestDisallowInterceptTouchEvent(true);
                wasPlaying = pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.getParent().requestDisallowInterceptTouchEvent(false);
                if (!seekInstantly && seekBar.getMax() > 0)
                    seekTo((int) ((long) seekBar.getProgress() * getDuration() / seekBar.getMax()));
                if (wasPlaying)
                    play();
            }
        };
        seekBar.setOnSeekBarChangeListener(thumbListener);
        return thumbListener;
    }

    @SuppressWarnings("unchecked")
    public synchronized MediaController release() {
        // Stops position polling; stateTimer is non-null here because both are set together in
        // onPrepared.
        if (stateTask != null) {
            stateTask.cancel();
            stateTimer.cancel();
            stateTask = null;
        }
        if (mediaPlayer != null) {
            try {
                Log.v("MediaController", StringUtils.strf("%s: release: setDisplay null", name()));
                // Detaches any display surface before releasing the player.
                mediaPlayer.setDisplay(null);
                Log.v("MediaController", StringUtils.strf("%s: release: release", name()));
                mediaPlayer.release();
            } catch (RuntimeException e) {
                TristanLogger.error(e);
            }
        }
        // Resets to the unloaded state and announces it, so the controller can be loaded again
        // later with a new player.
        mediaPlayer = null;
        finished = playing = prepared = loaded = preparing = false;
        duration = position = 0;
        bufferPercentage = 100;
        onMediaPosition(this, position, duration, bufferPercentage);
        onMediaStopped(this);
        onMediaUnloaded(this);
        // Clears the active slot if it pointed here and drops this controller from the registry;
        // loadMedia re-registers it.
        TypeState state = stateForType(getClass());
        if (state.activeController == this)
            state.activeController = state.emptyController;
        state.controllerBySource.values().remove(this);
        return this;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Null never matches, even when mediaFile is null.
     */
    public boolean isMediaFile(FileVersion file) {
        return file != null && file.equals(mediaFile);
    }

    public boolean isMediaURI(Uri uri) {
        return uri != null && uri.equals(this.uri);
    }

    @Nullable
    public FileVersion getMediaFile() {
        return mediaFile;
    }

    @Nullable
    public Uri getURI() {
        return uri;
    }

    public int getPosition() {
        return position;
    }

    public int getDuration() {
        return duration;
    }

    public int getBufferPercentage() {
        return bufferPercentage;
    }

    public String name() {
        if (mediaFile != null)
            return mediaFile.name;
        if (uri != null)
            return uri.toString().replaceFirst("^android.resource://[^/]*?/([^/]*)/", "R.$1.");
        return "empty";
    }

    @Override
    public String toString() {
        return StringUtils.strf("{%s, [%s], loaded=%s, preparing=%s, prepared=%s, playing=%s, position=%d, duration=%d, bufferPercentage=%d%%}", getClass().getSimpleName(), name(), loaded, preparing, prepared, playing, position, duration, bufferPercentage);
    }

    // MediaPlayer callbacks

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called by the player when prepareAsync finishes.
        Log.v("MediaController", StringUtils.strf("%s: onPrepared", name()));
        preparing = false;
        prepared = true;
        onMediaPrepared(this);
        // Polling starts only once. release() cancels the timer and clears stateTask, so a later
        // preparation starts a new one. The closing loadMedia starts playback if play() was
        // requested.
        if (stateTask == null)
            (stateTimer = new Timer(StringUtils.strf("UpdateState:%s", getClass().getSimpleName()))).scheduleAtFixedRate(stateTask = new TimerTask() {
                // Runs on the Timer's own thread, first immediately and then every 250 ms.
                @Override
                public void run() {
                    updatePosition();
                }
            }, 0, 250);
        loadMedia();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Only changes are forwarded: 40 then 40 emits nothing, while 40 then 55 emits one event
        // with 55.
        if (bufferPercentage == percent)
            return;
        onMediaPosition(this, position, duration, bufferPercentage = percent);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Refreshes the position at once instead of waiting for the next poll.
        Log.v("MediaController", StringUtils.strf("%s: onSeekComplete: %d", name(), mp.getCurrentPosition()));
        updatePosition();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v("MediaController", StringUtils.strf("%s: onCompletion", name()));
        // finished stays true until the next successful start in loadMedia, or until release.
        finished = true;
        onMediaCompletion(this);
        boolean playing;
        // Resyncs the requested flag with the player: normally it has stopped, so playing becomes
        // false and listeners hear stopped; if it reports playing, started is sent instead.
        if (this.playing != (playing = getMediaPlayer().isPlaying())) {
            if ((this.playing = playing))
                onMediaStarted(this);
            else
                onMediaStopped(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors always end in release, so the controller returns to the unloaded state and must
        // be loaded again to play.
        Error error = Error.of(what, extra);
        Log.e("MediaController", StringUtils.strf("%s: ERROR: %s (%d, %d), in controller: %s", name(), error, what, extra, toString()));
        onMediaError(this, error);
        release();
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Info info = Info.of(what, extra);
        Log.i("MediaController", StringUtils.strf("%s: INFO: %s (%d, %d), in controller: %s", name(), info, what, extra, toString()));
        onMediaInfo(this, info);
        return true;
    }

    // MediaListener callbacks

    @Override
    public void onMediaLoaded(MediaController media) {
        // Each onMedia method forwards the event, with the media argument unchanged, to the
        // listeners. The controller calls these on itself, so a subclass override that skips super
        // stops delivery.
        for (MediaListener listener : listeners)
            listener.onMediaLoaded(media);
    }

    @Override
    public void onMediaPrepared(MediaController media) {
        for (MediaListener listener : listeners)
            listener.onMediaPrepared(media);
    }

    @Override
    public void onMediaStarted(MediaController media) {
        for (MediaListener listener : listeners)
            listener.onMediaStarted(media);
    }

    @Override
    public void onMediaPosition(MediaController media, int location, int duration, int bufferPercentage) {
        // Called by updatePosition, by buffering updates and by release, with location and
        // duration in milliseconds.
        for (MediaListener listener : listeners)
            listener.onMediaPosition(media, location, duration, bufferPercentage);
    }

    @Override
    public void onMediaStopped(MediaController media) {
        for (MediaListener listener : listeners)
            listener.onMediaStopped(media);
    }

    @Override
    public void onMediaCompletion(MediaController media) {
        for (MediaListener listener : listeners)
            listener.onMediaCompletion(media);
    }

    @Override
    public void onMediaUnloaded(MediaController media) {
        // Sent by release, and by addListener to a new listener while nothing is loaded.
        for (MediaListener listener : listeners)
            listener.onMediaUnloaded(media);
    }

    @Override
    public void onMediaInfo(MediaController media, Info info) {
        for (MediaListener listener : listeners)
            listener.onMediaInfo(media, info);
    }

    @Override
    public void onMediaError(MediaController media, Error error) {
        // Reached from onError before release runs, so listeners still see the controller's state
        // at the time of the error.
        for (MediaListener listener : listeners)
            listener.onMediaError(media, error);
    }
}
