/*
 * Turns on a LayoutTransition on demand so that later visibility changes of children are animated,
 * and hides a child through it.
 */
package com.brisalio.widget;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose children appear and disappear with the default layout transition, for
 * ViewOperator.animateVisible.
 */
public class AnimatedLinearLayout extends LinearLayout {
    public AnimatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes sure the next visibility change of a child is animated.
     */
    public void shouldAnimate() {
        // The transition is installed once and stays, so later changes of any child animate too.
        if (getLayoutTransition() == null) {
            setLayoutTransition(new LayoutTransition());
        }
    }

    /**
     * Hides the child (GONE) with an animation.
     */
    public void animateHide(View child) {
        // The transition must be in place before the visibility changes, or the change is not
        // animated.
        shouldAnimate();
        child.setVisibility(View.GONE);
    }
}
