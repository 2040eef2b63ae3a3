/*
 * A plain TextView with the two usual constructors; it adds no behaviour of its own.
 */
package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view the app's layouts are built from; the themed text view extends it.
 */
public class TristanTextView extends TextView {
    public TristanTextView(Context context) {
        super(context);
    }

    public TristanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
