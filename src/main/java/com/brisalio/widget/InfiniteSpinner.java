/*
 * Item views live in a SparseArray keyed by virtual position, and the float offset decides where
 * they go: fillViews keeps only the window of positions around offset, and positionViews lays them
 * one page apart around the centre. A horizontal drag moves offset directly; on release endTouch
 * picks a target, settleTo animates offset to it, and select then tells the delegate and announces
 * the change. setConfig must come before a delegate with items is measured, because config is used
 * without a null check; the first selection is reported in onLayout, not in setDelegate.
 */
package com.brisalio.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

/**
 * A horizontal carousel that pages through the delegate's items one at a time, with the selected
 * item centred and its neighbours beside it. With Config.shouldRepeatItems the items repeat
 * endlessly in both directions; otherwise paging stops at the first and the last item.
 * Positions handed to the delegate are always the item indexes 0..count-1.
 */
public class InfiniteSpinner extends ViewGroup implements ScrollHost {
    /**
     * Length of the settle animation from the release point to the target item.
     */
    private static final int SETTLE_DURATION_MS = 250;

    /**
     * getSpinnerItemView is asked for a fresh view each time a virtual position enters the window,
     * so with repeated items one index can have several views at once: 2 items with the window
     * -1..1 ask for indexes 1, 0 and 1.
     */
    public interface Delegate {
        int getSpinnerItemCount(InfiniteSpinner spinner);

        View getSpinnerItemView(InfiniteSpinner spinner, int position);

        /**
         * On a change, deselected comes first with the old index and view, then selected with the
         * new ones.
         */
        void onSpinnerItemDeselected(InfiniteSpinner spinner, int position, View deselectedView);

        void onSpinnerItemSelected(InfiniteSpinner spinner, int position, View selectedView);
    }

    public interface SpinnerAccessibilityDelegate {
        /**
         * The description of an item's view; null keeps the view's own.
         */
        CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int position);

        /**
         * A format taking the selected item's number and the item count (e.g. "%1$d of %2$d"),
         * announced when the selection changes; empty announces nothing.
         */
        String getSpinnerLabelXOfYString(InfiniteSpinner spinner);
    }

    public static abstract class Config {
        /**
         * Whether the user may page by swiping.
         */
        public abstract boolean shouldScroll(InfiniteSpinner spinner);

        public abstract boolean shouldRepeatItems(InfiniteSpinner spinner);

        /**
         * The width MeasureSpec of an item, given the spinner's content width and height in pixels.
         */
        public abstract int getViewWidthMeasureSpec(InfiniteSpinner spinner, int parentWidth, int parentHeight, View view);

        /**
         * Items created beyond the selected one and its direct neighbours, on each side.
         */
        public int extraViewsToPreload(InfiniteSpinner spinner) {
            return 0;
        }
    }

    /**
     * Used without a null check when measuring, paging and testing for repeats, so it must be set
     * before a delegate with items is laid out.
     */
    private Config config;
    @Nullable private Delegate delegate;
    @Nullable private SpinnerAccessibilityDelegate spinnerAccessibilityDelegate;
    /**
     * A copy-on-write set, so a listener may add or remove listeners from inside onScroll.
     */
    private final Set<ScrollHostListener> scrollHostListeners = new CopyOnWriteArraySet<>();

    /**
     * Item views by virtual position; with repeated items virtual positions run past both ends
     * and stand for the item at that position modulo the count.
     */
    private final SparseArray<View> views = new SparseArray<>();
    /**
     * Read from the delegate only in setDelegate; a changed item count needs setDelegate again.
     */
    private int count;
    /**
     * The virtual position of the selected item.
     */
    private int current;
    /**
     * The virtual position shown in the centre; equals current when at rest.
     */
    private float offset;
    /**
     * False until the delegate has been told about the first selection, which happens at the
     * first layout after setDelegate.
     */
    private boolean selectionAnnounced;
    /**
     * The widest item's measured width, set by positionViews (at least 1 there); drag distances
     * are divided by it to get offset changes.
     */
    private int pageWidth;

    @Nullable private ValueAnimator settleAnimator;
    /**
     * Obtained at the first tracked touch and reused for later gestures, being cleared at each
     * release.
     */
    @Nullable private VelocityTracker velocityTracker;
    /**
     * True once a gesture has passed checkDragStart; from then on onInterceptTouchEvent takes the
     * events away from the items.
     */
    private boolean dragging;
    /**
     * downX and downY are where the gesture began, for the slop test; lastX is the last x already
     * applied to offset.
     */
    private float downX, downY, lastX;
    private final int touchSlop;
    private final int minimumFlingVelocity;

    public InfiniteSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        // ViewConfiguration scales the slop and the fling threshold for the screen density.
        touchSlop = viewConfiguration.getScaledTouchSlop();
        minimumFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
    }

    public void setConfig(Config config) {
        this.config = config;
        requestLayout();
    }

    /**
     * Reloads the items from the delegate (none with null) and selects the first one.
     */
    public void setDelegate(@Nullable Delegate delegate) {
        // Cancelling first keeps a running settle from selecting a position of the old items when
        // it ends.
        stopSettling();
        // The old item views are dropped; new ones are created at the next measure.
        removeAllViews();
        views.clear();
        this.delegate = delegate;
        count = delegate == null ? 0 : delegate.getSpinnerItemCount(this);
        current = 0;
        offset = 0;
        // Cleared so the first layout reports the new first item to the new delegate.
        selectionAnnounced = false;
        requestLayout();
    }

    public void setSpinnerAccessibilityDelegate(@Nullable SpinnerAccessibilityDelegate spinnerAccessibilityDelegate) {
        this.spinnerAccessibilityDelegate = spinnerAccessibilityDelegate;
    }

    public int getSelectedIndex() {
        // itemIndex takes the position modulo count, which would throw with a count of 0, hence
        // the guard.
        return count == 0 ? 0 : itemIndex(current);
    }

    /**
     * Shows the item at index without paging to it.
     */
    public void selectIndex(int index) {
        if (count == 0) {
            return;
        }
        stopSettling();
        // With repeated items the nearest virtual position of that item is used.
        int position = current + index - itemIndex(current);
        offset = position;
        // Before the first layout only current moves; onLayout then reports it as the first
        // selection.
        if (selectionAnnounced) {
            select(position);
        } else {
            current = position;
        }
        // This runs outside a layout pass, so the ordinary addView and removeView are used, and
        // the items move at once instead of at the next layout.
        fillViews(false);
        positionViews();
    }

    @Override
    public void addScrollHostListener(ScrollHostListener listener) {
        scrollHostListeners.add(listener);
    }

    @Override
    public void removeScrollHostListener(ScrollHostListener listener) {
        scrollHostListeners.remove(listener);
    }

    private boolean repeats() {
        // An empty spinner never repeats, which also keeps config from being asked when there is
        // nothing to show.
        return count > 0 && config.shouldRepeatItems(this);
    }

    private boolean canScroll() {
        // A single item has nowhere to page to, so its touches go straight to it.
        return delegate != null && count > 1 && config.shouldScroll(this);
    }

    private int itemIndex(int position) {
        // Java's % keeps the sign of the left side, so the count is added back: position -1 with
        // count 5 gives -1, then 4, then 4.
        return ((position % count) + count) % count;
    }

    private void fillViews(boolean inLayout) {
        if (delegate == null || count == 0) {
            return;
        }
        // Keeps the page at offset, its direct neighbours and the configured extras on each side.
        int around = 1 + config.extraViewsToPreload(this);
        // floor and ceil widen the window while offset lies between pages: offset 2.4 with no
        // extras gives positions 1..4, and at rest on 2 it gives 1..3.
        int first = (int) Math.floor(offset) - around;
        int last = (int) Math.ceil(offset) + around;
        // Without repeats, positions outside 0..count-1 have no item.
        if (!repeats()) {
            first = Math.max(0, first);
            last = Math.min(count - 1, last);
        }

        // Going backwards keeps removeAt from shifting entries not yet visited.
        for (int i = views.size() - 1; i >= 0; i--) {
            int position = views.keyAt(i);
            if (position < first || position > last) {
                // During measure the InLayout variants are used, so adding and removing children
                // does not request yet another layout.
                if (inLayout) {
                    removeViewInLayout(views.valueAt(i));
                } else {
                    removeView(views.valueAt(i));
                }
                views.removeAt(i);
            }
        }
        for (int position = first; position <= last; position++) {
            if (views.get(position) == null) {
                View view = delegate.getSpinnerItemView(this, itemIndex(position));
                if (spinnerAccessibilityDelegate != null) {
                    // The description is asked for by item index, so every repeat of an item gets
                    // the same one.
                    CharSequence description = spinnerAccessibilityDelegate.getSpinnerItemContentDescription(this, itemIndex(position));
                    if (description != null) {
                        view.setContentDescription(description);
                    }
                }
                views.put(position, view);
                if (inLayout) {
                    // The true flag keeps this add from requesting a layout; the default params
                    // give the item its content width and the full height.
                    addViewInLayout(view, -1, generateDefaultLayoutParams(), true);
                } else {
                    addView(view);
                }
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Filling before measuring lets newly created items be measured in this same pass.
        fillViews(true);

        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Padding is taken off both sizes, clamped at 0, before they go to the config and the
        // items.
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int contentHeight = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom());
        // An UNSPECIFIED height is passed through; an EXACTLY height makes every item exactly the
        // content height, and an AT_MOST one caps them: EXACTLY 300 with 10 px padding above and
        // below gives items EXACTLY 280.
        int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(contentHeight, heightMode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);

        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(config.getViewWidthMeasureSpec(this, contentWidth, contentHeight, child), childHeightSpec);
            tallest = Math.max(tallest, child.getMeasuredHeight());
        }

        // An exact height is kept; otherwise the tallest item plus padding is used, limited by the
        // spec.
        int height = heightMode == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : resolveSize(tallest + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        positionViews();
        // The first selection is reported only here, once the item views exist and are placed.
        if (!selectionAnnounced && delegate != null && count > 0) {
            selectionAnnounced = true;
            delegate.onSpinnerItemSelected(this, itemIndex(current), views.get(current));
        }
    }

    /**
     * Places each item one page apart, the page being the widest item, so that the item at offset
     * is centred.
     */
    private void positionViews() {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        pageWidth = 0;
        for (int i = 0; i < views.size(); i++) {
            pageWidth = Math.max(pageWidth, views.valueAt(i).getMeasuredWidth());
        }
        // With no items, or only zero-width ones, the content width serves as the page, so drags
        // still divide by a non-zero number.
        if (pageWidth == 0) {
            pageWidth = Math.max(1, contentWidth);
        }

        float centre = getPaddingLeft() + contentWidth / 2f;
        for (int i = 0; i < views.size(); i++) {
            View child = views.valueAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Example: centre 200, page 120, offset 2.5 and an item 100 wide: position 3 gets left
            // 200 + 60 - 50 = 210, and position 2 gets 200 - 60 - 50 = 90.
            int left = Math.round(centre + (views.keyAt(i) - offset) * pageWidth - childWidth / 2f);
            // Each item is centred vertically in the content area.
            int top = getPaddingTop() + (contentHeight - childHeight) / 2;
            child.layout(left, top, left + childWidth, top + childHeight);
        }
    }

    private void setOffset(float offset) {
        if (!repeats()) {
            // Without repeats the offset cannot run past the first or last item while dragging or
            // settling.
            offset = Math.max(0, Math.min(count - 1, offset));
        }
        this.offset = offset;
        fillViews(false);
        positionViews();
        // Listeners hear of the scroll only after the items have moved.
        for (ScrollHostListener listener : scrollHostListeners) {
            listener.onScroll(this);
        }
    }

    /**
     * Makes the item at the virtual position the selected one, telling the delegate.
     */
    private void select(int position) {
        // Selecting the item already selected does nothing once the first selection has been
        // reported.
        if (position == current && selectionAnnounced) {
            return;
        }
        // The old index and view are taken before current changes, for the deselect call.
        int oldIndex = itemIndex(current);
        View oldView = views.get(current);
        current = position;
        // Both callers set offset to position first, so the window filled here holds the view of
        // the new current.
        fillViews(false);
        // Without a delegate current still moves, but no one is told.
        if (delegate == null) {
            return;
        }
        if (selectionAnnounced) {
            // There is no deselect before the first selection, as nothing was selected yet.
            delegate.onSpinnerItemDeselected(this, oldIndex, oldView);
        }
        selectionAnnounced = true;
        delegate.onSpinnerItemSelected(this, itemIndex(current), views.get(current));

        if (spinnerAccessibilityDelegate != null) {
            String label = spinnerAccessibilityDelegate.getSpinnerLabelXOfYString(this);
            if (!TextUtils.isEmpty(label)) {
                // The item number is 1-based: with the label "%1$d of %2$d", index 2 of 5 items is
                // announced as "3 of 5".
                announceForAccessibility(String.format(Locale.getDefault(), label, itemIndex(current) + 1, count));
            }
        }
    }

    private void settleTo(final int position) {
        stopSettling();
        // Animates from wherever offset is now, so a release half way between pages settles
        // smoothly.
        settleAnimator = ValueAnimator.ofFloat(offset, position);
        settleAnimator.setDuration(SETTLE_DURATION_MS);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel as well; the flag keeps a
            // cancelled settle from jumping to and selecting its target.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    // Sets the exact target, since the last animated value may be a float just
                    // short of it, then selects it.
                    setOffset(position);
                    select(position);
                }
            }
        });
        settleAnimator.start();
    }

    private void stopSettling() {
        if (settleAnimator != null) {
            settleAnimator.cancel();
            settleAnimator = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Without scrolling, every touch is left to the items.
        if (!canScroll()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(event);
                break;
        }
        // Velocity is tracked here as well because, until dragging starts, events go to the items
        // and onTouchEvent never sees them.
        trackVelocity(event);
        // Taps go on to the items; only a horizontal drag is taken over.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canScroll()) {
            return false;
        }
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming a down event that no item took brings the rest of the gesture here.
                startTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    checkDragStart(event);
                }
                if (dragging) {
                    // Moving the finger right lowers offset, bringing earlier items in: 60 px with
                    // a 120 px page moves offset back by 0.5.
                    setOffset(offset - (event.getX() - lastX) / pageWidth);
                    lastX = event.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Units of 1000 give pixels per second, the unit of the fling threshold.
                velocityTracker.computeCurrentVelocity(1000);
                endTouch(velocityTracker.getXVelocity());
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture counts as no fling and settles on the nearest item.
                endTouch(0);
                return true;
        }
        return true;
    }

    private void startTouch(MotionEvent event) {
        // Touching during a settle stops it where it is, so the drag continues from there.
        stopSettling();
        dragging = false;
        downX = lastX = event.getX();
        downY = event.getY();
    }

    private void checkDragStart(MotionEvent event) {
        float dx = event.getX() - downX;
        // A drag starts only past the slop and when the move is more horizontal than vertical, so
        // vertical gestures stay with the parent.
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
            dragging = true;
            // lastX is reset so that offset does not jump by the slop distance.
            lastX = event.getX();
            // Keeps the ancestors from taking the rest of the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * Settles on the nearest item, or on the next one in the direction of a fling.
     */
    private void endTouch(float velocity) {
        dragging = false;
        velocityTracker.clear();
        // Example: current 3, released at offset 3.3 with a velocity of -2000, well past the
        // threshold: rounding gives 3, which is not past current, so the fling moves the target to
        // 4; released at 3.6, rounding already gives 4 and it stays. A negative velocity means the
        // finger moved left, toward later items.
        int target = Math.round(offset);
        if (velocity < -minimumFlingVelocity && target <= current) {
            target = current + 1;
        } else if (velocity > minimumFlingVelocity && target >= current) {
            target = current - 1;
        }
        if (!repeats()) {
            // Without repeats the target is kept within the items.
            target = Math.max(0, Math.min(count - 1, target));
        }
        settleTo(target);
    }
}
