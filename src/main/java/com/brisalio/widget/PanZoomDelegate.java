/*
 * The contract a PanZoomView uses to get the view it transforms, that view's natural size, and a
 * callback after each transform.
 */
package com.brisalio.widget;

import android.view.View;

/**
 * Supplies a PanZoomView's content and hears about its panning and zooming.
 */
public interface PanZoomDelegate {
    /**
     * The view that is panned and zoomed; it is laid out at its content size.
     */
    View getContentView();

    /**
     * The content's size in content pixels, at zoom scale 1.
     */
    int getContentWidth();

    /**
     * This and getContentWidth are read again at every layout, and a zero is treated as one when
     * the fit is worked out.
     */
    int getContentHeight();

    /**
     * Called after every change of the zoom scale or position.
     */
    void onPanZoom(PanZoomView view);
}
