/*
 * Builds its Themer from the XML attributes, with background theming off, and applies the theme's
 * text colour right after the superclass has set up the button.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with the theme's text colour.
 */
public class ThemedButton extends Button implements IThemedView {
    private final Theme.Themer themer;

    public ThemedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        themer = Theme.Themer.fromAttributes(this, attrs, false);
        themer.updateTheme();
    }

    @Override
    public Theme.Themer getThemer() {
        return themer;
    }
}
