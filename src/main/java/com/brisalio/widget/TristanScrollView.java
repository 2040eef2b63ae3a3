/*
 * Keeps a set of ScrollHostListeners and calls every one of them after each scroll change of this
 * ScrollView. That lets the views inside it react to scrolling without holding a reference to the
 * scroller's subclass.
 */
package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A ScrollView that reports its scrolling to the ScrollHostListeners of the views inside it.
 */
public class TristanScrollView extends ScrollView implements ScrollHost {
    /**
     * Adding the same listener twice keeps one copy. Iteration runs over a snapshot, so a listener
     * may remove itself during onScroll.
     */
    private final Set<ScrollHostListener> scrollHostListeners = new CopyOnWriteArraySet<>();

    public TristanScrollView(Context context) {
        super(context);
    }

    public TristanScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addScrollHostListener(ScrollHostListener listener) {
        scrollHostListeners.add(listener);
    }

    @Override
    public void removeScrollHostListener(ScrollHostListener listener) {
        scrollHostListeners.remove(listener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // super runs first, so listeners see the new scroll position.
        for (ScrollHostListener listener : scrollHostListeners) {
            listener.onScroll(this);
        }
    }
}
