/*
 * Lays out the delegate's content view as the bottom child at its natural size and moves it only
 * through its scale and translation. onLayout works out the fitting scale, touches either pan it
 * directly or zoom it through the scale detector, and zoomToContentPoint jumps to a point. Every
 * one of these ends in applyTransform, which clamps the origin, sets the content's transform, then
 * calls onTransformChanged and the delegate's onPanZoom. scale, minScale and originX/originY are
 * the shared state. needsFit makes the first layout after a new delegate reset the zoom to the
 * fitting scale.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import javax.annotation.Nullable;

/**
 * Shows its delegate's content so that it can be dragged and pinch-zoomed inside the view's
 * padding. The zoom scale runs from the scale that fits the whole content in (where the content is
 * centred) up to getMaxZoomFactor() times that.
 */
public class PanZoomView extends FrameLayout {
    @Nullable private PanZoomDelegate delegate;
    @Nullable private View content;
    /**
     * Content pixels to view pixels; it stays between minScale and maxZoomScale() once a layout
     * has run.
     */
    private float scale = 1;
    /**
     * The scale that fits the whole content in the viewport, set by onLayout; it stays 1 until
     * then.
     */
    private float minScale = 1;
    /**
     * Where the content's origin is, in view pixels.
     */
    private float originX, originY;
    /**
     * Set at first and by setDelegate, so the next layout resets scale to the fit; onLayout clears
     * it.
     */
    private boolean needsFit = true;

    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private boolean dragging;
    /**
     * downX/downY are where the touch started, used for the slop test; lastX/lastY are the
     * previous position, used for incremental pan steps.
     */
    private float downX, downY, lastX, lastY;

    public PanZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the previous scale event, so it multiplies
                // the current scale; zoomAround then clamps the result.
                zoomAround(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * Shows the delegate's content, fitted in; null shows nothing.
     */
    public void setDelegate(@Nullable PanZoomDelegate delegate) {
        if (content != null) {
            removeView(content);
            content = null;
        }
        this.delegate = delegate;
        if (delegate != null) {
            content = delegate.getContentView();
            // A top-left pivot makes setScale grow the content from its origin, which matches
            // contentToViewX/Y (origin plus x times scale).
            content.setPivotX(0);
            content.setPivotY(0);
            // Index 0 keeps the content under any children added earlier, such as MapView's
            // annotation layer.
            addView(content, 0, new LayoutParams(delegate.getContentWidth(), delegate.getContentHeight()));
        }
        needsFit = true;
        requestLayout();
    }

    public float zoomScale() {
        return scale;
    }

    public float maxZoomScale() {
        return minScale * getMaxZoomFactor();
    }

    /**
     * How many times the fitting scale the content may be enlarged.
     */
    protected float getMaxZoomFactor() {
        return 4;
    }

    /**
     * Zooms to the scale (kept within the limits) with the content point in the middle, as far as
     * the content's edges allow.
     */
    public void zoomToContentPoint(float scale, Point contentPoint) {
        // Clamping comes first, so the centring below uses the scale that will actually be
        // applied.
        this.scale = Math.max(minScale, Math.min(maxZoomScale(), scale));
        // For example, a viewport 1000 wide with no padding, scale 2 and content x 100 gives
        // originX 300. If the content is 1000 wide (2000 scaled), applyTransform clamps that to 0,
        // so the point shows at 200 instead of the centre.
        originX = getPaddingLeft() + viewportWidth() / 2f - contentPoint.x * this.scale;
        originY = getPaddingTop() + viewportHeight() / 2f - contentPoint.y * this.scale;
        applyTransform();
    }

    public void maxZoomToContentPoint(Point contentPoint) {
        zoomToContentPoint(maxZoomScale(), contentPoint);
    }

    float contentToViewX(float x) {
        // For example, origin 20 and scale 2 put content x 100 at view x 220.
        return originX + x * scale;
    }

    float contentToViewY(float y) {
        return originY + y * scale;
    }

    private int viewportWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int viewportHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (content == null || delegate == null) {
            return;
        }
        // The content always stays at its natural size at 0,0; panning and zooming come only from
        // translation and scale.
        content.layout(0, 0, delegate.getContentWidth(), delegate.getContentHeight());

        // For example, a 1000x500 viewport and 2000x2000 content give min(0.5, 0.25) = 0.25.
        // Math.max(1, …) keeps a zero content size from dividing by zero.
        float fit = Math.min((float) viewportWidth() / Math.max(1, delegate.getContentWidth()),
                (float) viewportHeight() / Math.max(1, delegate.getContentHeight()));
        // A viewport with no room (not yet sized, or filled by padding) gives 0 or less; the
        // layout then leaves scale and minScale as they were.
        if (fit <= 0) {
            return;
        }
        // This is worked out before minScale is overwritten, so both a changed fit and a pending
        // reset are reported.
        boolean recalc = fit != minScale || needsFit;
        minScale = fit;
        // A bigger viewport can raise the fit above the current zoom, so the zoom is raised to it.
        if (needsFit || scale < minScale) {
            scale = minScale;
            needsFit = false;
        }
        // A smaller fit also lowers maxZoomScale(), so the zoom is pulled down into the new range.
        scale = Math.min(scale, maxZoomScale());
        applyTransform();
        if (recalc) {
            onRecalc();
        }
    }

    /**
     * Called when the fitting scale was worked out again, after a size change or a new delegate.
     */
    protected void onRecalc() {
    }

    /**
     * Called after the content moved or zoomed, before the delegate is told.
     */
    protected void onTransformChanged() {
    }

    private void zoomAround(float newScale, float focusX, float focusY) {
        // The ratio below must use the clamped scale, or a pinch past the limit would shift the
        // content without zooming it.
        newScale = Math.max(minScale, Math.min(maxZoomScale(), newScale));
        // The content point under the focus stays under it.
        originX = focusX - (focusX - originX) * newScale / scale;
        // For example, focus 500, origin 100, scale 1 to 2: the content point 400 sits under the
        // focus, and the new origin 500 - 400 * 2 = -300 puts it at -300 + 800 = 500 again.
        originY = focusY - (focusY - originY) * newScale / scale;
        scale = newScale;
        applyTransform();
    }

    /**
     * Keeps the content over the viewport (centred where it is smaller) and moves it there.
     */
    private void applyTransform() {
        if (content == null || delegate == null) {
            return;
        }
        // The scaled content size is used here, so the limits change with every zoom.
        originX = clampOrigin(originX, getPaddingLeft(), viewportWidth(), delegate.getContentWidth() * scale);
        originY = clampOrigin(originY, getPaddingTop(), viewportHeight(), delegate.getContentHeight() * scale);
        content.setScaleX(scale);
        content.setScaleY(scale);
        content.setTranslationX(originX);
        content.setTranslationY(originY);
        // The subclass hook runs before the delegate callback, in that order on every transform
        // change.
        onTransformChanged();
        delegate.onPanZoom(this);
    }

    private static float clampOrigin(float origin, int start, int viewport, float size) {
        if (size <= viewport) {
            // For example, viewport 1000 from start 0 with size 600 gives 200, so 200 is left free
            // on each side.
            return start + (viewport - size) / 2;
        }
        // For example, size 2000 in viewport 1000 keeps the origin between -1000 and 0, so no gap
        // opens at either edge.
        return Math.max(start + viewport - size, Math.min(start, origin));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (content == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                // Children usually get the down event, so onTouchEvent never sees it; the start
                // point is recorded here for the slop test and the pan steps.
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                // The scale detector is given the gesture's first event here, because later events
                // arrive at onTouchEvent only after interception.
                scaleDetector.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a pinch, so the gesture is taken over at once without
                // waiting for the slop.
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, a slop of 24 takes the gesture over once the finger is more than 24
                // pixels from where it went down.
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                break;
        }
        // Taps go on to the content and its annotations; drags and pinches are taken over.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (content == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down event reaches here when no child took it; returning true keeps the rest
                // of the gesture coming to this view.
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // With two fingers or an active pinch, zoomAround moves the content, so a pan step
                // here would move it twice.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    originX += event.getX() - lastX;
                    originY += event.getY() - lastY;
                    applyTransform();
                }
                // The last position is updated during pinches too, so a pan that follows does not
                // jump by the distance moved while pinching.
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger carries on the drag from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                return true;
        }
        return true;
    }
}
