/*
 * Builds its Themer from XML attributes with background theming on and applies the theme's
 * background as soon as it is constructed.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout with the theme's background.
 */
public class ThemedLinearLayout extends LinearLayout implements IThemedView {
    private final Theme.Themer themer;

    public ThemedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // True, because a LinearLayout is neither a TextView nor an ImageView, so the background
        // branch is the only one that applies.
        themer = Theme.Themer.fromAttributes(this, attrs, true);
        themer.updateTheme();
    }

    @Override
    public Theme.Themer getThemer() {
        return themer;
    }
}
