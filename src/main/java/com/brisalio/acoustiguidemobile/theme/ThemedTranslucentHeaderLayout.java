/*
 * Header layout built in code, with its section, id and background flag passed in; the look is
 * applied now, or later when the caller is ready.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;

import com.brisalio.widget.TranslucentHeaderLayout;

/**
 * A TranslucentHeaderLayout that can take its background from the theme.
 */
public class ThemedTranslucentHeaderLayout extends TranslucentHeaderLayout implements IThemedView {
    private final Theme.Themer themer;

    /**
     * @param themeBackground whether the theme sets the background
     * @param applyNow false leaves applying the look to a later getThemer().updateTheme()
     */
    public ThemedTranslucentHeaderLayout(Context context, String section, String id, boolean themeBackground, boolean applyNow) {
        super(context);
        // With themeBackground false, the Themer changes nothing for this view, since it is
        // neither a text view nor an image view.
        themer = new Theme.Themer(this, section, id, themeBackground);
        if (applyNow) {
            themer.updateTheme();
        }
    }

    @Override
    public Theme.Themer getThemer() {
        return themer;
    }
}
