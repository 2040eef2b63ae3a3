/*
 * Works out how far header and footer bars reach into the layout, then copies that reach into its
 * content insets for the sides chosen permanently with setUpdateInsets or once with
 * oneshotInsetUpdate. After each layout the new insets are compared with the old ones. A change is
 * reported in a posted runnable, first to this layout's own onContentInsetsChanged and then to the
 * listener. updateChildrenListener and updatePadding let a listener pass the change on as padding
 * or to nested layouts of the same kind.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import javax.annotation.Nullable;

/**
 * A layout whose header and footer bars lie over its content. Its content insets are the space the
 * bars cover: a bar is a visible child with layout_gravity top, bottom, left/start or right/end
 * that does not match the parent in that direction. Only the sides chosen with setUpdateInsets
 * (none at first) follow the bars; when the insets change, onContentInsetsChanged and then the
 * content inset listener are told.
 */
public class TranslucentHeaderLayout extends FrameLayout implements IContentInsetListener {
    /**
     * Side flags in the order left, top, right, bottom, matching set's parameters and the Rect
     * fields read in onLayout.
     */
    private final boolean[] updateSides = new boolean[4];
    /**
     * Flags for one layout only; onLayout clears them every time it runs.
     */
    private final boolean[] oneshotSides = new boolean[4];
    /**
     * The insets last reported; they start at zero and are never cleared.
     */
    private final Rect insets = new Rect();
    @Nullable private IContentInsetListener contentInsetListener;

    public TranslucentHeaderLayout(Context context) {
        super(context);
    }

    public TranslucentHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Chooses the sides whose insets follow the bars at every layout.
     */
    public void setUpdateInsets(boolean left, boolean top, boolean right, boolean bottom) {
        set(updateSides, left, top, right, bottom);
        // The new choice takes effect at the next onLayout, which this schedules.
        requestLayout();
    }

    /**
     * Recomputes the given sides once, at the next layout.
     */
    public void oneshotInsetUpdate(boolean left, boolean top, boolean right, boolean bottom) {
        set(oneshotSides, left, top, right, bottom);
        requestLayout();
    }

    public void setContentInsetListener(@Nullable IContentInsetListener contentInsetListener) {
        this.contentInsetListener = contentInsetListener;
    }

    /**
     * Does nothing here; subclasses react to their insets or to those a parent passes on.
     */
    @Override
    public void onContentInsetsChanged(TranslucentHeaderLayout view, Rect oldInsets, Rect newInsets) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Rect bars = measureBars();
        // Sides not chosen keep their old value. For example, with only top chosen and bars of top
        // 56 and bottom 48, the result keeps the old left, right and bottom with a top of 56.
        final Rect newInsets = new Rect(
                updateSides[0] || oneshotSides[0] ? bars.left : insets.left,
                updateSides[1] || oneshotSides[1] ? bars.top : insets.top,
                updateSides[2] || oneshotSides[2] ? bars.right : insets.right,
                updateSides[3] || oneshotSides[3] ? bars.bottom : insets.bottom);
        set(oneshotSides, false, false, false, false);
        // Layouts that leave the insets the same send no callback, so listeners hear only real
        // changes.
        if (newInsets.equals(insets)) {
            return;
        }
        // insets is changed in place on the next line, so the old values are copied out. newInsets
        // is a new Rect each layout, so the posted values do not move with later layouts.
        final Rect oldInsets = new Rect(insets);
        insets.set(newInsets);
        // Listeners change paddings, so they are told after this layout pass.
        post(new Runnable() {
            @Override
            public void run() {
                // The layout's own hook runs before the outside listener, each time.
                onContentInsetsChanged(TranslucentHeaderLayout.this, oldInsets, newInsets);
                if (contentInsetListener != null) {
                    contentInsetListener.onContentInsetsChanged(TranslucentHeaderLayout.this, oldInsets, newInsets);
                }
            }
        });
    }

    private Rect measureBars() {
        Rect bars = new Rect();
        // Measured inside the padding, so padding set from the insets does not feed back into them.
        int innerLeft = getPaddingLeft(), innerTop = getPaddingTop();
        int innerRight = getWidth() - getPaddingRight(), innerBottom = getHeight() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only GONE children are skipped; INVISIBLE ones still take up their place and count
            // as bars.
            if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
                continue;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            // A child without gravity is treated as content, not as a bar.
            if (lp.gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
                continue;
            }
            // This turns start and end into left and right for the current layout direction, so
            // the checks below need only LEFT and RIGHT.
            int gravity = Gravity.getAbsoluteGravity(lp.gravity, getLayoutDirection());
            // A child that matches the parent's height fills it from top to bottom, so it is not a
            // top or bottom bar.
            if (lp.height != LayoutParams.MATCH_PARENT) {
                int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
                if (vertical == Gravity.TOP) {
                    // For example, a header whose bottom is at 56 with a top padding of 0 gives
                    // 56. Math.max keeps the deepest of several stacked headers.
                    bars.top = Math.max(bars.top, child.getBottom() - innerTop);
                } else if (vertical == Gravity.BOTTOM) {
                    // For example, an inner bottom of 800 and a footer top of 744 give 56.
                    bars.bottom = Math.max(bars.bottom, innerBottom - child.getTop());
                }
            }
            if (lp.width != LayoutParams.MATCH_PARENT) {
                int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                if (horizontal == Gravity.LEFT) {
                    // Left and right bars are measured the same way, from the inner edge to the
                    // child's far side.
                    bars.left = Math.max(bars.left, child.getRight() - innerLeft);
                } else if (horizontal == Gravity.RIGHT) {
                    bars.right = Math.max(bars.right, innerRight - child.getLeft());
                }
            }
        }
        return bars;
    }

    private static void set(boolean[] sides, boolean left, boolean top, boolean right, boolean bottom) {
        sides[0] = left;
        sides[1] = top;
        sides[2] = right;
        sides[3] = bottom;
    }

    /**
     * A listener that passes insets on to the children of group (as they are when told): a
     * TranslucentHeaderLayout child gets onContentInsetsChanged, any other child updatePadding.
     */
    public static IContentInsetListener updateChildrenListener(final ViewGroup group) {
        return new IContentInsetListener() {
            @Override
            public void onContentInsetsChanged(TranslucentHeaderLayout view, Rect oldInsets, Rect newInsets) {
                // Children are read when the change is reported, so a child added after the
                // listener was made is included.
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child instanceof TranslucentHeaderLayout) {
                        ((TranslucentHeaderLayout) child).onContentInsetsChanged(view, oldInsets, newInsets);
                    } else {
                        updatePadding(child, oldInsets, newInsets);
                    }
                }
            }
        };
    }

    /**
     * Adds the change of the insets to the view's padding, for example a bottom inset going from 0
     * to 56 adds 56 to the bottom padding.
     */
    public static void updatePadding(View view, Rect oldInsets, Rect newInsets) {
        // Only the difference is added, so the view keeps its own padding, and reporting the same
        // change twice would add it twice.
        view.setPadding(
                view.getPaddingLeft() + newInsets.left - oldInsets.left,
                view.getPaddingTop() + newInsets.top - oldInsets.top,
                view.getPaddingRight() + newInsets.right - oldInsets.right,
                view.getPaddingBottom() + newInsets.bottom - oldInsets.bottom);
    }
}
