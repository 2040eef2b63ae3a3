/*
 * Shows an image file that arrives as a ListenableFuture<File>, and completes a per-file bitmap
 * future with whatever bitmap ends up displayed. setFileFuture resets the view and waits for the
 * file on fileFuturesExecutor, then hands off to the main thread, which requests a layout. During
 * measuring, reloadFile reads only the image bounds to size the view and sets needBitmap. After
 * layout, TryBitmapRunnable loads the bitmap at the measured size through BitmapCache, waiting for
 * visibility when loadWhenVisible is set. fileFuture, bitmapFuture, needBitmap, options and
 * settingFromFile are shared by these steps, and cancelling either future stops every later step.
 */
package com.brisalio.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.util.BitmapCache;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Threading;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.ViewUtils;

import java.io.File;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * An image view that shows an image file supplied as a (possibly pending) future.
 * The bitmap is decoded at the measured size through {@link BitmapCache}, optionally
 * only once the view becomes visible to the user.
 */
@TargetApi(16)
public class FileImageView extends TristanImageView implements BitmapCache.ICleanup, ScrollHostListener {
    // Runs the callbacks of pending file futures.
    private static final ExecutorService fileFuturesExecutor = Executors.newFixedThreadPool(4);

    // Decodes bitmaps that are not yet in the cache.
    private static final ExecutorService loadBitmapsExecutor = Executors.newFixedThreadPool(4);

    /**
     * Adds random jitter to the delays in TryBitmapRunnable.repostWithDelay.
     */
    private static final Random random = new Random();
    /**
     * Scratch rect shared by all instances; only the boolean result of getGlobalVisibleRect is
     * used, never the rect's contents.
     */
    private static final Rect isVisibleRect = new Rect();

    /**
     * Receives onBitmapChanged from assignBitmap for every assigned bitmap, null included, and
     * onEndLoading from endLoading.
     */
    public interface Listener {
        void onBitmapChanged(FileImageView v, @Nullable Bitmap bitmap);

        void onEndLoading(FileImageView v);
    }

    /**
     * Empty implementations of both callbacks, so a subclass overrides only the one it needs.
     */
    public static abstract class Adapter implements Listener {
        @Override
        public void onBitmapChanged(FileImageView v, Bitmap bitmap) {
        }

        @Override
        public void onEndLoading(FileImageView v) {
        }
    }

    /**
     * Label for debug output and toString; set from the file name and bounds by reloadFile, or
     * from the drawable by didUpdateDrawable.
     */
    private String /*@MonotonicNonNull*/ name;
    /*@Nullable*/ private BitmapFactory.Options options;
    private boolean loading;
    /* @Nullable */ private Drawable forceWidthToDrawable;
    /* @Nullable */ private Drawable forceHeightToDrawable;
    private boolean skipLoadAnimation;
    private boolean loadSynchronously;
    private boolean loadWhenVisible;
    private boolean minimal;
    /**
     * Width divided by height; 0 means no forced ratio.
     */
    private float forcedBoundsAspectRatio;
    private BitmapCache.Quality bitmapQuality;
    /**
     * Size of the source image, from the decoded file bounds or from the drawable's intrinsic
     * size.
     */
    private int originalWidth;
    private int originalHeight;
    private ScrollHost scroller;
    /*@Nullable*/ private ListenableFuture<File> fileFuture;
    /**
     * A single instance, so removeCallbacks(tryBitmapRunnable) drops any pending post before a new
     * one.
     */
    private final TryBitmapRunnable tryBitmapRunnable = new TryBitmapRunnable();

    /**
     * Returned to callers of setFileFuture; replaced for each new file and completed by
     * assignBitmap or cancelled by endLoading.
     */
    private SettableFuture<Bitmap> bitmapFuture = SettableFuture.create();
    /**
     * Copy-on-write, so a listener may add or remove listeners during a callback without
     * disturbing the loop; adding the same listener twice keeps one entry.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Reused by onMeasure on every pass instead of allocating new points.
     */
    private final Point maxSize = new Point();
    private final Point minSize = new Point();
    private final Point desiredSize = new Point();
    private final Point desiredImageSize = new Point();
    /**
     * Set by reloadFile once bounds are known and cleared by TryBitmapRunnable after it starts a
     * load or finds the load no longer needed.
     */
    private boolean needBitmap;
    /**
     * While true, didUpdateDrawable keeps the file's options, size and name instead of resetting
     * them from the new drawable.
     */
    private boolean settingFromFile;

    public FileImageView(Context context) {
        this(context, null);
    }

    public FileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadSynchronously = false;
        skipLoadAnimation = false;
        loadWhenVisible = true;
        minimal = false;
        forcedBoundsAspectRatio = 0.0f;
        bitmapQuality = BitmapCache.Quality.SMOOTH;

        // Each setter call below passes the current field value as the default, so an attribute
        // left unset keeps the value assigned above.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.FileImageView);
        // Current values serve as defaults for attributes that are not set.
        setMinimal(attributes.getBoolean(R.styleable.FileImageView_minimal, isMinimal()));
        setLoadSynchronously(attributes.getBoolean(R.styleable.FileImageView_loadSynchronously, isLoadSynchronously()));
        setSkipLoadAnimation(attributes.getBoolean(R.styleable.FileImageView_skipLoadAnimation, isSkipLoadAnimation()));
        setLoadWhenVisible(attributes.getBoolean(R.styleable.FileImageView_loadWhenVisible, isLoadWhenVisible()));
        setForcedBoundsAspectRatio(attributes.getFloat(R.styleable.FileImageView_forcedBoundsAspectRatio, getForcedBoundsAspectRatio()));
        forceWidthToDrawable = attributes.getDrawable(R.styleable.FileImageView_forceWidthToDrawable);
        forceHeightToDrawable = attributes.getDrawable(R.styleable.FileImageView_forceHeightToDrawable);
        // The attribute is read as an ordinal index into Quality.values(), so the declared order
        // of Quality decides which value each integer picks.
        setBitmapQuality(BitmapCache.Quality.values()[attributes.getInt(R.styleable.FileImageView_bitmapQuality, getBitmapQuality()
                .ordinal())]);
        attributes.recycle();
    }

    public boolean addListener(Listener listener) {
        // Returns false when the listener was already registered.
        return listeners.add(listener);
    }

    public boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    public synchronized /* @NotOnlyInitialized */ ListenableFuture<Bitmap> setEmpty() {
        // Passing null makes setFileFuture clear the image; the returned future completes with a
        // null bitmap unless a null file future was already set, in which case the existing future
        // is returned unchanged.
        return setFileFuture(null);
    }

    public synchronized /* @NotOnlyInitialized */ ListenableFuture<Bitmap> setFile(/*@Nullable*/ File file) {
        // An immediate future makes setFileFuture handle the file on the calling thread instead of
        // through the executor callback.
        return setFileFuture(Futures.immediateFuture(file));
    }

    public synchronized /* @NotOnlyInitialized */ ListenableFuture<Bitmap> setFileFuture(@Nullable ListenableFuture<File> newFileFuture) {
        // SHORTCUT: If we're still the same (or from the same file), nothing to do.
        try {
            // get() cannot block here because both futures are done; a failed or cancelled future
            // throws, and the catch below treats that case as a change.
            if (newFileFuture == fileFuture || (/*isValid*/newFileFuture != null && /*isValid*/fileFuture != null && newFileFuture
                    .isDone() && fileFuture.isDone() && ObjectUtils.isEqual(newFileFuture.get(), fileFuture.get()))) {
                ViewUtils.printIfDebugTag(this, "setFileFuture: shortcut: same as before");
                return bitmapFuture;
            }
        } catch (Exception e) {
            // Ignored; treated as a different file.
        }

        // Otherwise, let's reset ourselves and do this.
        ViewUtils.printIfDebugTag(this, "setFileFuture: clearing");
        // Interrupts the pending work for the previous file, since its result would no longer be
        // shown.
        if (/*isValid*/fileFuture != null && !fileFuture.isDone() && !fileFuture.isCancelled()) {
            fileFuture.cancel(true);
        }
        // Runs before the new bitmapFuture is created, so didUpdateDrawable resets options and its
        // endLoading cancels the previous bitmap future if that one is still pending.
        setImageDrawable(null);
        // The previous file's hold on this view ends with it, so a new one is not counted twice.
        if (hasTransientState()) {
            setHasTransientState(false);
        }
        fileFuture = newFileFuture;
        bitmapFuture = SettableFuture.create();

        // SHORTCUT: A null, cancelled or empty file future means to clear.
        try {
            // A cancelled future throws from get() here, so that case reaches the cancellation
            // check further down instead of this shortcut.
            if (fileFuture == null || (fileFuture.isDone() && fileFuture.get() == null) || fileFuture.isCancelled()) {
                ViewUtils.printIfDebugTag(this, "setFileFuture: shortcut: should be cleared");
                // Completes the new bitmapFuture with null and shows no image.
                assignBitmap(null, false);
                return bitmapFuture;
            }
        } catch (Exception e) {
            // Ignored; continue loading.
        }

        setLoading(true);
        // Keeps this view instance in place while its bounds are unknown; reloadFile clears the
        // flag once the file's size has been read, and so does a load that ends with no file.
        setHasTransientState(true);
        ViewUtils.printIfDebugTag(this, "Loading: from file future.");

        // SHORTCUT: Another shortcut for immediate availability - just do it here.
        try {
            // A cancelled future is handled as no file, which releases the transient-state hold
            // taken just above.
            if (fileFuture.isCancelled()) {
                onFileLoaded(null);
                return bitmapFuture;
            }
            // A failed future throws from get() and is left to the callback registered below.
            if (fileFuture.isDone()) {
                //noinspection ConstantConditions
                onFileLoaded(fileFuture.get());
                return bitmapFuture;
            }
        } catch (Exception e) {
            // Ignored; fall back to the callback.
        }

        // The callback runs on fileFuturesExecutor; onFileLoaded moves the work to the main
        // thread. A future that a newer one has replaced (and cancelled) no longer speaks for
        // this view; the lock waits for setFileFuture to finish replacing it.
        final ListenableFuture<File> future = fileFuture;
        Futures.addCallback(fileFuture, new Threading.FailableFutureCallback<File>() {
            @Override
            protected void onCompletion(@Nullable File result) {
                synchronized (FileImageView.this) {
                    // Compares identity rather than file equality, so a result from a replaced
                    // future is dropped.
                    if (future == fileFuture) {
                        onFileLoaded(result);
                    }
                }
            }
        }, fileFuturesExecutor);

        return bitmapFuture;
    }

    /**
     * Callers may be on the executor or the main thread; the view work in _onFileLoaded must run
     * on the main thread.
     */
    protected void onFileLoaded(/*@Nullable*/ final File file) {
        ViewUtils.printIfDebugTag(this, "Loading: file available: %s", file);

        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            _onFileLoaded(file);
        } else {
            ViewUtils.postOrCleanup(this, new Runnable() {
                @Override
                public void run() {
                    _onFileLoaded(file);
                }
            });
        }
    }

    /**
     * A non-null file only triggers a layout; the bounds, the bitmap and the end of loading all
     * come later from onMeasure and onLayout.
     */
    private void _onFileLoaded(/*@Nullable File*/ final File file) {
        if (file != null) {
            // Cool, let's go!
            requestLayout(); // Measuring reads the file's bounds.
        } else {
            // Not-valid file - this means it should be empty. A detach may have ended the hold already.
            if (hasTransientState()) {
                setHasTransientState(false);
            }
            // Completes bitmapFuture with null and notifies listeners with a null bitmap, unless a
            // future was cancelled.
            assignBitmap(null, false);

            // Keep the file's state while clearing the drawable.
            settingFromFile = true;
            // didUpdateDrawable still runs endLoading here, so listeners get onEndLoading for the
            // empty result.
            setImageDrawable(null);
            settingFromFile = false;
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        // Setting the same value again does nothing.
        if (this.loading == loading) {
            return;
        }
        this.loading = loading;
    }

    public boolean isLoadWhenVisible() {
        return loadWhenVisible;
    }

    public void setLoadWhenVisible(boolean loadWhenVisible) {
        this.loadWhenVisible = loadWhenVisible;
    }

    public boolean isMinimal() {
        return minimal;
    }

    public void setMinimal(boolean minimal) {
        this.minimal = minimal;
    }

    public boolean isLoadSynchronously() {
        return loadSynchronously;
    }

    public void setLoadSynchronously(boolean loadSynchronously) {
        this.loadSynchronously = loadSynchronously;
    }

    public boolean isSkipLoadAnimation() {
        return skipLoadAnimation;
    }

    public void setSkipLoadAnimation(boolean skipLoadAnimation) {
        this.skipLoadAnimation = skipLoadAnimation;
    }

    public void setForcedBoundsAspectRatio(float forcedBoundsAspectRatio) {
        this.forcedBoundsAspectRatio = forcedBoundsAspectRatio;
    }

    public float getForcedBoundsAspectRatio() {
        return forcedBoundsAspectRatio;
    }

    public void setBitmapQuality(BitmapCache.Quality bitmapQuality) {
        this.bitmapQuality = bitmapQuality;
    }

    public BitmapCache.Quality getBitmapQuality() {
        return bitmapQuality;
    }

    /**
     * Falls back to the drawable's intrinsic width when no file bounds can be read; a drawable
     * without an intrinsic size reports -1. Note that reloadFile may request a layout as a side
     * effect.
     */
    public int getOriginalWidth() {
        if (options == null && !reloadFile()) {
            Drawable drawable = getDrawable();
            return drawable == null ? 0 : drawable.getIntrinsicWidth();
        }

        return originalWidth;
    }

    public int getOriginalHeight() {
        // Same lookup order as getOriginalWidth, applied to the height.
        if (options == null && !reloadFile()) {
            Drawable drawable = getDrawable();
            return drawable == null ? 0 : drawable.getIntrinsicHeight();
        }

        return originalHeight;
    }

    public float getOriginalRatio() {
        // A forced ratio takes precedence over the image's own proportions.
        if (forcedBoundsAspectRatio != 0.0f) {
            return forcedBoundsAspectRatio;
        }

        if (options == null && !reloadFile()) {
            Drawable drawable = getDrawable();
            // For example, a 1600x900 image gives about 1.78; a zero height yields Infinity or NaN
            // rather than an exception because the division is done in float.
            return drawable == null ? 0 : ((float) drawable.getIntrinsicWidth()) / drawable.getIntrinsicHeight();
        }

        return ((float) originalWidth) / originalHeight;
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        // Every drawable change passes through didUpdateDrawable, which also ends loading.
        super.setImageDrawable(drawable);
        didUpdateDrawable(null);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        try {
            // Strips the "package:drawable/" prefix from the full resource name, so
            // "app:drawable/ic_star" becomes "ic_star".
            didUpdateDrawable(getResources().getResourceName(resId).replaceFirst(".*:drawable/", ""));
        } catch (Resources.NotFoundException e) {
            // The exception is thrown before the first didUpdateDrawable call begins, so only this
            // fallback call runs, and the name then falls back to the drawable's class name.
            TristanLogger.error(e);
            didUpdateDrawable(null);
        }
    }

    /**
     * Unless settingFromFile is set, resets the size and name from the new drawable. In every case
     * it calls endLoading, so setting any drawable from outside also cancels a pending bitmap
     * future.
     */
    protected void didUpdateDrawable(/*@Nullable*/ String name) {
        Drawable drawable = getDrawable();

        // NOTE: When settingFromFile, the size and name come from the file. Do nothing here.
        if (!settingFromFile) {
            options = null;
            if (drawable != null) {
                originalWidth = drawable.getIntrinsicWidth();
                originalHeight = drawable.getIntrinsicHeight();
                this.name = name == null ? drawable.getClass().getSimpleName() : name;
            } else {
                originalHeight = originalWidth = 0;
                this.name = name;
            }
        }

        if (drawable == null) {
            ViewUtils.printIfDebugTag(this, "Setting: %s, drawable: null", this.name);
        } else {
            ViewUtils.printIfDebugTag(this,
                    "Setting: %s, drawable: %dx%d (from %dx%d)",
                    this.name,
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    originalWidth,
                    originalHeight);
        }

        // A drawable has been set, so loading is over.
        endLoading();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Overwrites the caller's params object with the intrinsic size of the configured drawable
        // before passing it on.
        if (forceWidthToDrawable != null) {
            params.width = forceWidthToDrawable.getIntrinsicWidth();
        }
        if (forceHeightToDrawable != null) {
            params.height = forceHeightToDrawable.getIntrinsicHeight();
        }
        super.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int suggestedWidthSize, int suggestedHeightSize) {
        // When the bounds are not yet known, reloadFile tries to read them from a completed file
        // future and fills originalWidth and originalHeight.
        if (options == null) {
            reloadFile();
        }
        if (options == null) {
            ViewUtils.printIfDebugTag(this, "onMeasure: %s, options=[unknown]", name);
        } else {
            ViewUtils.printIfDebugTag(this,
                    "onMeasure: %s, options=%dx%d S%d (%s)",
                    name,
                    options.outWidth,
                    options.outHeight,
                    options.inSampleSize,
                    options.outMimeType);
        }
        int widthMode = MeasureSpec.getMode(suggestedWidthSize);
        int widthSize = MeasureSpec.getSize(suggestedWidthSize);
        int heightMode = MeasureSpec.getMode(suggestedHeightSize);
        int heightSize = MeasureSpec.getSize(suggestedHeightSize);

        // If both measures are exact, the size is decided for us.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            // With a desired size of 0, resolveSize simply returns each exact spec size.
            _setMeasuredDimension(/* desired size: */0, 0, suggestedWidthSize, suggestedHeightSize);
            return;
        }

        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();

        // An UNSPECIFIED width places no limit; AT_MOST and EXACTLY both limit the width to the
        // spec size minus padding.
        int availableSize = MeasureSpec.UNSPECIFIED == widthMode
                ? Integer.MAX_VALUE
                : widthSize - paddingHorizontal;
        int maxWidth = Math.min(getMaximumWidth(), availableSize);
        int maxHeight = getMaximumHeight();

        availableSize = MeasureSpec.UNSPECIFIED == heightMode
                ? Integer.MAX_VALUE
                : heightSize - paddingVertical;
        maxHeight = Math.min(maxHeight, availableSize);

        minSize.set(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());

        // Start from the minimum size when minimal, otherwise from the maximum size.
        maxSize.set(Math.max(minSize.x, maxWidth), Math.max(minSize.y, maxHeight));
        // For example, with maximums of 400x1000 and a minimum of 48x48, desiredSize starts at
        // 400x1000, or at 48x48 when minimal.
        desiredSize.set((isMinimal() ? minSize : maxSize).x, (isMinimal() ? minSize : maxSize).y);

        if (widthMode != MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            // No exact measure: don't grow beyond the original image size.
            desiredSize.set(Math.min(originalWidth, desiredSize.x), Math.min(originalHeight, desiredSize.y));
        } else {
            // Take whichever measure is exact.
            if (widthMode == MeasureSpec.EXACTLY) {
                desiredSize.x = widthSize - paddingHorizontal;
            }

            if (heightMode == MeasureSpec.EXACTLY) {
                desiredSize.y = heightSize - paddingVertical;
            }
        }

        // With a forced aspect ratio, derive the larger side from the smaller one.
        if (forcedBoundsAspectRatio != 0.0f) {
            int size;
            // For example, 400x900 with a ratio of 2.0 has the smaller width, so it becomes
            // 400x200; equal sides take the else branch and keep the height.
            if (desiredSize.x < desiredSize.y) {
                size = desiredSize.x;
                desiredSize.set(size, (int) (size / forcedBoundsAspectRatio));
            } else {
                size = desiredSize.y;
                desiredSize.set((int) (size * forcedBoundsAspectRatio), size);
            }
        }

        // Fill the desired size when minimal or center-cropping without adjusted bounds; otherwise fit into it.
        if (!getAdjustViewBounds() && (isMinimal() || getScaleType() == ImageView.ScaleType.CENTER_CROP)) {
            // No aspect ratio? Get smallest painting that fills.
            if (forcedBoundsAspectRatio == 0.0f) {
                getSizeThatFills(desiredImageSize, originalWidth, originalHeight, desiredSize.x, desiredSize.y);
            } else {
                // Keep the original's longer side and apply the aspect ratio to the other one.
                if (originalWidth > originalHeight) {
                    // Maximum width.
                    int fitWidth = originalWidth;
                    // For example, a 2000x1000 image with a ratio of 1.5 is treated as 2000x1333
                    // before filling.
                    int fitHeight = (int) (originalWidth / forcedBoundsAspectRatio);
                    getSizeThatFills(desiredImageSize, fitWidth, fitHeight, desiredSize.x, desiredSize.y);
                } else {
                    // Maximum height.
                    int fitHeight = originalHeight;
                    int fitWidth = (int) (originalHeight * forcedBoundsAspectRatio);
                    getSizeThatFills(desiredImageSize, fitWidth, fitHeight, desiredSize.x, desiredSize.y);
                }
            }
        } else {
            // What one fits?
            if (forcedBoundsAspectRatio == 0.0f) {
                getSizeThatFits(desiredImageSize, originalWidth, originalHeight, desiredSize.x, desiredSize.y);
            } else {
                // Keep the original's shorter side and apply the aspect ratio to the other one.
                if (originalWidth < originalHeight) {
                    // Pillar.
                    int pillarWidth = originalWidth;
                    // For example, a 600x1200 image with a ratio of 0.75 is treated as 600x800
                    // before fitting.
                    int pillarHeight = (int) (originalWidth / forcedBoundsAspectRatio);
                    getSizeThatFits(desiredImageSize, pillarWidth, pillarHeight, desiredSize.x, desiredSize.y);
                } else {
                    // Banner.
                    int bannerHeight = originalHeight;
                    int bannerWidth = (int) (originalHeight * forcedBoundsAspectRatio);
                    getSizeThatFits(desiredImageSize, bannerWidth, bannerHeight, desiredSize.x, desiredSize.y);
                }
            }
        }

        // Measure to the image size, at least the minimum size, plus padding.
        _setMeasuredDimension(
                Math.max(minSize.x, desiredImageSize.x) + paddingHorizontal,
                Math.max(minSize.y, desiredImageSize.y) + paddingVertical,
                suggestedWidthSize,
                suggestedHeightSize);
    }

    /**
     * resolveSize keeps an exact spec size and caps an AT_MOST size; for example, a desired width
     * of 450 under AT_MOST 400 gives 400.
     */
    private void _setMeasuredDimension(int expectedDesiredWidth, int expectedDesiredHeight, int specFromWidthMeasure, int specFromHeightMeasure) {
        super.setMeasuredDimension(
                resolveSize(expectedDesiredWidth, specFromWidthMeasure),
                resolveSize(expectedDesiredHeight, specFromHeightMeasure));
        ViewUtils.printIfDebugTag(this,
                "Measuring: %s, using w: %s, h: %s; max: %dx%d; min: %dx%d; result: %d, %d",
                name,
                ViewUtils.measureSpecToString(specFromWidthMeasure),
                ViewUtils.measureSpecToString(specFromHeightMeasure),
                getMaximumWidth(),
                getMaximumHeight(),
                getSuggestedMinimumWidth(),
                getSuggestedMinimumHeight(),
                getMeasuredWidth(),
                getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean didSizeChange, int left, int top, int right, int bottom) {
        super.onLayout(didSizeChange, left, top, right, bottom);
        // The measured size is final at this point, so loadScaledBitmap requests the bitmap at the
        // size the view will draw.
        if (needBitmap) {
            tryBitmapRunnable.rerun();
        }
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        onVisibilityUpdated(isVisible);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Before API 24 onVisibilityAggregated is not called, so this path stands in for it; from
        // API 24 on, skipping it avoids a second notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            onVisibilityUpdated(visibility == View.VISIBLE);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        onVisibilityUpdated(visibility == View.VISIBLE);
    }

    /**
     * Only a bitmap still waiting for visibility gets a retry; becoming hidden does nothing.
     */
    protected void onVisibilityUpdated(boolean isVisible) {
        if (needBitmap && isVisible) {
            tryBitmapRunnable.rerun();
        }
    }

    @Override
    public void onScroll(ScrollHost host) {
        // Every scroll removes the previous post, so a burst of scroll events leads to one check
        // about 50 to 149 ms after the last event.
        tryBitmapRunnable.repostWithShortDelay();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listen to the nearest scrolling ancestor.
        ViewParent parent = getParent();
        // Registers only with the nearest ScrollHost ancestor; with none, the field keeps its
        // previous value.
        while (parent != null) {
            if (parent instanceof ScrollHost) {
                scroller = (ScrollHost) parent;
                scroller.addScrollHostListener(this);
                break;
            }

            parent = parent.getParent();
        }
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        if (scroller != null) {
            scroller.removeScrollHostListener(this);
        }
        // Also releases the transient-state hold taken by setFileFuture, since bounds for that
        // file will no longer be read.
        if (/*isValid*/fileFuture != null && !fileFuture.isDone() && !fileFuture.isCancelled()) {
            fileFuture.cancel(true);
            setHasTransientState(false);
        }
        removeCallbacks(tryBitmapRunnable);
        ViewUtils.printIfDebugTag(this, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        // Runs after super.onDetachedFromWindow, once the scroll listener and the pending retry
        // have been removed.
        ViewUtils.cleanupPosts(this);
    }

    /**
     * Returns true when a size is known, either from the file's bounds or from a current drawable
     * with non-zero size. A decoded file also marks the bitmap as needed and ensures a layout
     * follows.
     */
    public synchronized boolean reloadFile() {
        File file = null;
        if (fileFuture != null && fileFuture.isDone()) {
            try {
                // The future is already done, so the timeout never waits; a failed or cancelled
                // future throws and is treated as no file.
                file = fileFuture.get(10, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Ignored; treated as no file.
            }
        }

        if (file == null) {
            name = "<empty>";
            // Leaves options null, so the next measure or size query tries again.
            return getDrawable() != null && originalWidth != 0 && originalHeight != 0;
        }

        // Query the bitmap size.
        options = new BitmapFactory.Options();
        // Decodes only the header: no pixels are allocated, and outWidth and outHeight are set to
        // -1 if the file cannot be decoded.
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        originalWidth = options.outWidth;
        originalHeight = options.outHeight;
        name = StringUtils.strf("%s (%dx%d)", file.getName(), originalWidth, originalHeight);

        // The size is known now; the bitmap itself is loaded after layout.
        setHasTransientState(false);
        ViewUtils.printIfDebugTag(this,
                "needBitmap: %s -> true, file loaded (bitmapFuture: %s, fileFuture: %s)",
                needBitmap,
                bitmapFuture.isCancelled() ? "cancelled" : bitmapFuture.isDone() ? "done" : "pending",
                fileFuture == null ? "null" : fileFuture.isCancelled() ? "cancelled" : fileFuture.isDone() ? "done" : "pending");
        needBitmap = true;
        // Skips the request when one is already pending, so onLayout follows in either case and
        // reruns tryBitmapRunnable.
        boolean alreadyRequestedLayout = isLayoutRequested();
        if (!alreadyRequestedLayout) {
            requestLayout();
        }
        return true;
    }

    /**
     * forceLoad only decides whether a cache hit fades in; a bitmap loaded in the background
     * always fades in.
     */
    private void loadBitmap(final boolean forceLoad) {
        if (bitmapFuture.isCancelled() || (fileFuture != null && fileFuture.isCancelled())) {
            ViewUtils.printIfDebugTag(this, "Cancelled: %s", name);
            endLoading();
            return;
        }

        // Try the cache first (or load right here when loading synchronously).
        Bitmap bitmap = loadScaledBitmap(!isLoadSynchronously());
        if (bitmap != null) {
            assignBitmap(bitmap, forceLoad);
        } else {
            // Not available yet: load in the background and assign on the UI thread.
            Threading.submitFor(this, loadBitmapsExecutor, new Threading.Task<FileImageView>() {
                @Override
                public void run(FileImageView self) {
                    // A null result is still assigned, which completes bitmapFuture with null.
                    final Bitmap asynchronousBitmap = self.loadScaledBitmap(false);
                    ViewUtils.postOrCleanup(self, new Runnable() {
                        @Override
                        public void run() {
                            assignBitmap(asynchronousBitmap, true);
                        }
                    });
                }
            });
        }
    }

    private void assignBitmap(final @Nullable Bitmap bitmap, final boolean shouldAnimate) {
        // A result that arrives after cancellation is dropped, and loading is still marked as
        // over.
        if (bitmapFuture.isCancelled() || (fileFuture != null && fileFuture.isCancelled())) {
            ViewUtils.printIfDebugTag(this, "Cancelled: %s", name);
            endLoading();
            return;
        }

        if (bitmap == null) {
            ViewUtils.printIfDebugTag(this, "Cleared: %s", name);
        } else {
            ViewUtils.printIfDebugTag(this, "Setting: %s, async bitmap (%dx%d)", name, bitmap.getWidth(), bitmap.getHeight());
        }

        // set fails when the future is already complete, for example when a second bitmap arrives
        // for the same file. Earlier callers then keep the old value, and the new future holds
        // this bitmap.
        if (!bitmapFuture.set(bitmap)) {
            // Already completed: replace it with a new future.
            bitmapFuture = SettableFuture.create();
            bitmapFuture.set(bitmap);
        }
        settingFromFile = true;
        setImageBitmap(bitmap);
        settingFromFile = false;
        if (shouldAnimate && !isSkipLoadAnimation()) {
            // A 200 ms fade-in from fully transparent.
            setAlpha(0);
            animate().alpha(1).setDuration(200).start();
        }

        for (Listener listener : listeners) {
            listener.onBitmapChanged(this, bitmap);
        }
    }

    protected synchronized void endLoading() {
        setLoading(false);
        // listeners is final, but it can be null when this runs during the superclass constructor,
        // before this class's field initializers have run.
        if (listeners != null) {
            ViewUtils.printIfDebugTag(this, "Done loading: %s", name);
            // Cancels only a future that is still pending, so a bitmap already set stays readable
            // while the cancellation stops every later load step.
            if (!bitmapFuture.isDone() && !bitmapFuture.isCancelled()) {
                bitmapFuture.cancel(false);
            }
            for (Listener listener : listeners) {
                listener.onEndLoading(this);
            }
        }
    }

    protected int getDesiredWidth() {
        // For example, a measured width of 420 with 10 px padding on each side gives 400; the
        // result never goes below 0.
        return Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
    }

    protected int getDesiredHeight() {
        return Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
    }

    @Nullable
    protected Bitmap loadScaledBitmap(boolean nonWait) {
        if (bitmapFuture.isCancelled() || (fileFuture != null && fileFuture.isCancelled())) {
            endLoading();
            return null;
        }

        // Get the file, waiting up to a second unless immediate.
        final File file;
        try {
            // With nonWait, a timeout of 0 makes a pending future throw TimeoutException, which is
            // caught below and returns null.
            file = fileFuture == null ? null : fileFuture.get(nonWait ? 0 : 1, TimeUnit.SECONDS);
        } catch (Exception e) {
            ViewUtils.printIfDebugTag(this, "Loading bitmap (immediate: %s): Interrupted: %s", nonWait, e.toString());
            return null;
        }
        if (file == null) {
            ViewUtils.printIfDebugTag(this, "Loading bitmap (immediate: %s): No file.", nonWait);
            return null;
        }

        final int desiredWidth = getDesiredWidth();
        final int desiredHeight = getDesiredHeight();
        ViewUtils.printIfDebugTag(this,
                "Loading bitmap (immediate: %s): %s (%dx%d), desired size: %dx%d",
                nonWait, file.getName(),
                originalWidth,
                originalHeight,
                desiredWidth,
                desiredHeight);

        // Immediate: only look in the cache. Otherwise: find or load.
        final Bitmap bitmap = nonWait
                ? BitmapCache.get().find(file, desiredWidth, desiredHeight, getScaleType() != ImageView.ScaleType.CENTER_CROP, this)
                : BitmapCache.get().of(file, desiredWidth, desiredHeight, getScaleType() != ImageView.ScaleType.CENTER_CROP, this);
        ViewUtils.printIfDebugTag(this,
                "Loaded bitmap (immediate: %s): %s",
                nonWait,
                bitmap != null ? BitmapCache.getBitmapSize(bitmap) + " bytes" : null);
        return bitmap;
    }

    @Override
    public boolean shouldDisposeBitmap(Bitmap bitmapToDispose) {
        // Allows disposal of any bitmap except the one currently displayed; with no BitmapDrawable
        // displayed, every bitmap may be disposed.
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return true;
        }

        Bitmap currentBitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmapToDispose != currentBitmap;
    }

    @Override
    public String toString() {
        return ViewUtils.getViewName(this) + ": " + ObjectUtils.ifNotNullElse(name, "<unset>");
    }

    /**
     * Decides when to start loading a needed bitmap. It loads at once when loading does not wait
     * for visibility or the view is visible; otherwise it polls until the view is visible or the
     * bitmap is no longer needed.
     */
    private class TryBitmapRunnable implements Runnable {
        /**
         * True only for a run that came from repostWithLongDelay, that is, after the view was not
         * visible; loadBitmap then fades in a cached bitmap.
         */
        private boolean delayed = false;

        @Override
        public void run() {
            // Drops any pending post, so a direct call and a scheduled one cannot both load.
            removeCallbacks(this);
            if (!needBitmap || bitmapFuture.isCancelled() || (fileFuture != null && fileFuture.isCancelled())) {
                ViewUtils.printIfDebugTag(FileImageView.this,
                        "needBitmap: %s -> false, bitmap no longer needed (bitmapFuture: %s, fileFuture: %s)",
                        needBitmap,
                        bitmapFuture.isCancelled() ? "cancelled" : bitmapFuture.isDone() ? "done" : "pending",
                        fileFuture == null ? "null" : fileFuture.isCancelled() ? "cancelled" : fileFuture.isDone() ? "done" : "pending");

                needBitmap = false;
                delayed = false;
                return;
            }
            // getGlobalVisibleRect returns false when the view is fully clipped or off screen, so
            // partly visible views count as visible.
            if (loadWhenVisible && (!ViewUtils.isVisibleToUser(FileImageView.this, false, false) || !getGlobalVisibleRect(isVisibleRect))) {
                repostWithLongDelay();
                return;
            }
            ViewUtils.printIfDebugTag(FileImageView.this,
                    "needBitmap: %s -> false, loading bitmap due to visibility (loadWhenVisible: %s, bitmapFuture: %s, fileFuture: %s)",
                    needBitmap,
                    loadWhenVisible,
                    bitmapFuture.isCancelled() ? "cancelled" : bitmapFuture.isDone() ? "done" : "pending",
                    fileFuture == null ? "null" : fileFuture.isCancelled() ? "cancelled" : fileFuture.isDone() ? "done" : "pending");
            loadBitmap(delayed);
            needBitmap = false;
            delayed = false;
        }

        /**
         * Runs synchronously on the calling thread and treats the load as immediate.
         */
        public void rerun() {
            delayed = false;
            run();
        }

        public void repostWithShortDelay() {
            delayed = false;
            repostWithDelay(50);
        }

        public void repostWithLongDelay() {
            delayed = true;
            repostWithDelay(250);
        }

        private void repostWithDelay(int delayMillis) {
            removeCallbacks(this);

            // No handler when not attached.
            Handler handler = getHandler();
            if (handler != null) {
                // Waits between delayMillis and three times delayMillis minus one: 50 to 149 ms
                // for the short delay and 250 to 749 ms for the long one.
                handler.postDelayed(this, delayMillis + random.nextInt(delayMillis * 2));
            }
        }
    }
}
