package com.brisalio.widget;

import android.graphics.Rect;

/**
 * Told when the space a TranslucentHeaderLayout's header and footer bars cover changes.
 */
public interface IContentInsetListener {
    /**
     * @param oldInsets the insets before the change
     * @param newInsets the current insets
     */
    void onContentInsetsChanged(TranslucentHeaderLayout view, Rect oldInsets, Rect newInsets);
}
