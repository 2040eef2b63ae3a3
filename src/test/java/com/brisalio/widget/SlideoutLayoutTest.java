/*
 * Puts a SlideoutLayout holding one 200 by 80 child into an activity and checks the child's
 * translationY after triggerRetract and triggerExpand. The main looper is run past getDuration so
 * each slide can finish. With no attributes the content moves up by its own height; with slideTo
 * set to bottom it moves down.
 */
package com.brisalio.widget;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A slideout moves its content out of sight towards its side, runs the caller's follow-up only once
 * the slide is over, and brings the content back.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideoutLayoutTest {
    private Activity activity;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private View contentOf(AttributeSet attrs) {
        SlideoutLayout slideout = new SlideoutLayout(activity, attrs);
        // The child's height of 80 pixels is the distance it is expected to slide.
        slideout.addView(new View(activity), new ViewGroup.LayoutParams(200, 80));
        activity.setContentView(slideout, new ViewGroup.LayoutParams(200, 80));
        ShadowLooper.idleMainLooper();
        return slideout.getChildAt(0);
    }

    @Test
    public void retractHidesTheContentThenRunsTheFollowUpAndExpandBringsItBack() {
        View content = contentOf(null);
        SlideoutLayout slideout = (SlideoutLayout) content.getParent();
        AtomicBoolean followedUp = new AtomicBoolean();

        slideout.triggerRetract(() -> followedUp.set(true));
        // The follow-up has not run straight after the call because the slide is still in
        // progress.
        assertFalse(followedUp.get());
        // Running the looper 100 ms past the duration lets the animation end and the follow-up
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slideout.getDuration() + 100));
        assertTrue(followedUp.get());
        // At -80 the 80-pixel content sits fully above its top edge, the side used when no slideTo
        // is given.
        assertEquals(-80, content.getTranslationY(), 0.01);

        slideout.triggerExpand();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slideout.getDuration() + 100));
        assertEquals(0, content.getTranslationY(), 0.01);
    }

    @Test
    public void contentRetractsTowardsTheSideGiven() {
        // Robolectric builds an attribute set so the constructor reads slideTo as bottom.
        View content = contentOf(Robolectric.buildAttributeSet().addAttribute(R.attr.slideTo, "bottom").build());
        SlideoutLayout slideout = (SlideoutLayout) content.getParent();

        // A zero duration and a null follow-up: retract has to cope with having no follow-up, and
        // 50 ms of looper time is enough for it to finish.
        slideout.setDuration(0);
        slideout.triggerRetract(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        assertEquals(80, content.getTranslationY(), 0.01);
    }
}
