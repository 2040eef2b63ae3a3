/*
 * Places an InfiniteSpinner in a 320 by 200 activity with a test config and a test delegate that
 * record what the spinner passes them, then swipes it with made-up touch events. show builds a new
 * spinner on each call. sizesGiven is replaced on each measure, while calls keeps selection events
 * across spinners until a test clears it. Each swipe ends with half a second of main-looper time
 * so paging finishes before the assertions run.
 */
package com.brisalio.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The carousel pages one item per swipe, tells its delegate item indexes (wrapping only when items
 * repeat), and hands its config pixel sizes.
 */
@RunWith(RobolectricTestRunner.class)
public class InfiniteSpinnerTest {
    private Activity activity;
    /**
     * Selection events in order, written as "selected n" or "deselected n".
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * The parent size last passed to getViewWidthMeasureSpec; each call replaces it, so only the
     * latest measure counts.
     */
    private final List<Integer> sizesGiven = new ArrayList<>();
    /**
     * Kept so a test can set the same delegate again on a spinner that is already shown.
     */
    private InfiniteSpinner.Delegate delegate;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private InfiniteSpinner show(final boolean repeatItems, final int count) {
        InfiniteSpinner spinner = new InfiniteSpinner(activity, null);
        // With 10 pixels of padding on each side, the 320-pixel width minus 20 gives the 300 the
        // config is expected to receive.
        spinner.setPadding(10, 0, 10, 0);
        spinner.setConfig(new InfiniteSpinner.Config() {
            @Override
            public boolean shouldScroll(InfiniteSpinner spinner) {
                return true;
            }

            @Override
            public boolean shouldRepeatItems(InfiniteSpinner spinner) {
                return repeatItems;
            }

            @Override
            public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int parentWidth, int parentHeight, View view) {
                sizesGiven.clear();
                sizesGiven.addAll(Arrays.asList(parentWidth, parentHeight));
                // Each item is measured to exactly the width it is given, so one item fills a
                // page.
                return View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY);
            }
        });
        delegate = new InfiniteSpinner.Delegate() {
            @Override
            public int getSpinnerItemCount(InfiniteSpinner spinner) {
                return count;
            }

            @Override
            public View getSpinnerItemView(InfiniteSpinner spinner, int position) {
                return new View(activity);
            }

            @Override
            public void onSpinnerItemDeselected(InfiniteSpinner spinner, int position, View deselectedView) {
                calls.add("deselected " + position);
            }

            @Override
            public void onSpinnerItemSelected(InfiniteSpinner spinner, int position, View selectedView) {
                calls.add("selected " + position);
            }
        };
        spinner.setDelegate(delegate);
        activity.setContentView(spinner, new ViewGroup.LayoutParams(320, 200));
        // Idling once lays out the spinner, which selects index 0 and reports it to the delegate.
        ShadowLooper.idleMainLooper();
        return spinner;
    }

    private static void swipe(View view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        // Four x positions: the start, a tenth of the way, halfway, and the end; a swipe from 250
        // to 50 gives 250, 230, 150 and 50.
        float[] xs = {fromX, fromX + (toX - fromX) / 10, fromX + (toX - fromX) / 2, toX};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // A down event, then moves 30 ms apart at a fixed y of 100; every event carries the
            // down time as the gesture's start.
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 30, action, xs[i], 100, 0));
        }
        // The up comes 100 ms after the down, which makes a short, quick swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_UP, toX, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aSwipePagesToTheNextItem() {
        InfiniteSpinner spinner = show(false, 3);
        assertEquals(Collections.singletonList("selected 0"), calls);
        // the content width and height, in pixels
        assertEquals(Arrays.asList(300, 200), sizesGiven);

        // A 200-pixel swipe to the left, two thirds of the 300-pixel page, brings in the next
        // item.
        swipe(spinner, 250, 50);

        assertEquals(Arrays.asList("selected 0", "deselected 0", "selected 1"), calls);
        assertEquals(1, spinner.getSelectedIndex());
    }

    @Test
    public void swipingBackFromTheFirstItemWrapsOnlyWhenItemsRepeat() {
        InfiniteSpinner repeating = show(true, 3);
        // A swipe to the right from item 0: with repeating items, index 2, the last of three,
        // comes next.
        swipe(repeating, 50, 250);
        assertEquals(Arrays.asList("selected 0", "deselected 0", "selected 2"), calls);

        calls.clear();
        InfiniteSpinner bounded = show(false, 3);
        // Without repetition there is nothing before item 0, so no callback fires and the index
        // stays at 0.
        swipe(bounded, 50, 250);
        assertEquals(Collections.singletonList("selected 0"), calls);
        assertEquals(0, bounded.getSelectedIndex());
    }

    @Test
    public void anIndexChosenBeforeLayoutIsTheFirstSelection() {
        InfiniteSpinner spinner = show(false, 3);
        calls.clear();
        // as the home screen does when it rebuilds its cards
        spinner.setDelegate(delegate);
        // selectIndex is called before the spinner lays out again, so after idling only "selected
        // 2" is reported, with no selection of 0 and no deselection first.
        spinner.selectIndex(2);
        ShadowLooper.idleMainLooper();

        assertEquals(Collections.singletonList("selected 2"), calls);
    }
}
