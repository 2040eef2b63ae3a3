/*
 * Moves all children together by a fraction of the layout's own height or width, from 0 (expanded)
 * to 1 (retracted). A ValueAnimator runs that fraction towards its target. Each animation frame
 * and each layout set the translation again, so the distance follows the current size. Starting a
 * slide cancels the one before it and drops that slide's callback, so the last call wins.
 */
package com.brisalio.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import javax.annotation.Nullable;

/**
 * A layout whose content slides out of it (retracts) and back in (expands), towards the side given
 * by app:slideTo (top when not given). The layout clips its children, so retracted content is
 * hidden while the layout keeps its place.
 */
public class SlideoutLayout extends FrameLayout {
    /**
     * Values of the app:slideTo attribute that applyTranslation knows; any other value leaves the
     * children in place.
     */
    private static final int SLIDE_TO_TOP = 0;
    private static final int SLIDE_TO_BOTTOM = 1;
    private static final int SLIDE_TO_START = 2;
    private static final int SLIDE_TO_END = 3;

    private final int slideTo;
    /**
     * Milliseconds, used by every slide started after a change; a running slide keeps its own
     * duration.
     */
    private int duration = 300;
    /**
     * How far out the content is: 0 expanded, 1 retracted.
     */
    private float retracted = 0;
    /**
     * The slide in progress, if any; the next slide or setRetractSize cancels it.
     */
    @Nullable private ValueAnimator animator;

    public SlideoutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlideoutLayout);
        slideTo = attributes.getInt(R.styleable.SlideoutLayout_slideTo, SLIDE_TO_TOP);
        attributes.recycle();
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Milliseconds the slide takes; 0 slides at once.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Slides the content in.
     */
    public void triggerExpand() {
        slide(0, null);
    }

    /**
     * Slides the content out, then runs onRetracted (if any).
     */
    public void triggerRetract(@Nullable Runnable onRetracted) {
        slide(1, onRetracted);
    }

    /**
     * Shows the content at its full size at once, with no slide, ready to be retracted by its
     * current size.
     */
    public void setRetractSize() {
        if (animator != null) {
            // A running slide is cancelled first, or its next frame would move the content out
            // again.
            animator.cancel();
        }
        setRetracted(0);
    }

    private void slide(final float to, @Nullable final Runnable onDone) {
        if (animator != null) {
            animator.cancel();
        }
        // The slide starts from the current fraction, so reversing mid-way continues without a
        // jump. It still takes the full duration: from 0.5 back to 0 lasts 300 ms by default.
        animator = ValueAnimator.ofFloat(retracted, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setRetracted((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator calls onAnimationEnd after onAnimationCancel, so this flag tells a
            // finished slide from an interrupted one.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A slide cut short by another one leaves the position to that one, and its
                // callback is dropped.
                if (cancelled) {
                    return;
                }
                // The target is set exactly, so the end position is precise whatever the last
                // frame's value was.
                setRetracted(to);
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        animator.start();
    }

    private void setRetracted(float retracted) {
        this.retracted = retracted;
        applyTranslation();
    }

    private void applyTranslation() {
        // In right-to-left layouts, start is the right side, so sliding to start moves the content
        // right.
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float dx = 0, dy = 0;
        switch (slideTo) {
            case SLIDE_TO_TOP:
                // For example, height 200 and fraction 0.5 give translationY -100, so half the
                // content has left the top.
                dy = -getHeight();
                break;
            case SLIDE_TO_BOTTOM:
                dy = getHeight();
                break;
            case SLIDE_TO_START:
                dx = rtl ? getWidth() : -getWidth();
                break;
            case SLIDE_TO_END:
                dx = rtl ? -getWidth() : getWidth();
                break;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // All children get the same offset; the fraction multiplies a distance read from the
            // current size each time.
            child.setTranslationX(dx * retracted);
            child.setTranslationY(dy * retracted);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The slide distance is the current size, so a resize moves retracted content along.
        applyTranslation();
    }
}
