/*
 * Forwards each of the four PanZoomDelegate calls unchanged to the delegate it wraps. A subclass
 * can then override one call, such as onPanZoom, and call super to keep the wrapped behaviour.
 */
package com.brisalio.widget;

import android.view.View;

/**
 * A PanZoomDelegate that hands every call on to another one; subclasses add to single calls.
 */
public class PanZoomDelegateWrapper implements PanZoomDelegate {
    /**
     * The wrapped delegate, fixed at construction and never null-checked here.
     */
    private final PanZoomDelegate inner;

    public PanZoomDelegateWrapper(PanZoomDelegate inner) {
        this.inner = inner;
    }

    @Override
    public View getContentView() {
        return inner.getContentView();
    }

    @Override
    public int getContentWidth() {
        return inner.getContentWidth();
    }

    @Override
    public int getContentHeight() {
        return inner.getContentHeight();
    }

    @Override
    public void onPanZoom(PanZoomView view) {
        inner.onPanZoom(view);
    }
}
