/*
 * Receives a ScrollHost's scroll notifications.
 */
package com.brisalio.widget;

public interface ScrollHostListener {
    /**
     * Called after the host scrolled.
     */
    void onScroll(ScrollHost host);
}
