/*
 * Passes its XML attributes to LinearLayout and adds no children or behaviour of its own.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The row of paging dots under the home carousel: one dot per card, the card shown selected.
 */
public class PagerView extends LinearLayout {

	public PagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
