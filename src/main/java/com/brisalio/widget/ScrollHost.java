/*
 * Lets views inside a scroller register for scroll callbacks and unregister from them.
 */
package com.brisalio.widget;

/**
 * A scrolling view that tells its listeners when it scrolls, so that views inside it (such as
 * FileImageView) can check whether they came into sight.
 */
public interface ScrollHost {
    void addScrollHostListener(ScrollHostListener listener);

    void removeScrollHostListener(ScrollHostListener listener);
}
