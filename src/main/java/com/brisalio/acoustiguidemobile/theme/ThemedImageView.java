/*
 * Checkable image view whose Themer is built either from XML attributes or from an explicit
 * section and id. It exposes three extra colour states of its themable for callers to paint with.
 * Each getter reads the current theme again, so it follows a changed theme file.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.util.AttributeSet;

import com.brisalio.widget.CheckableImageView;

import javax.annotation.Nullable;

/**
 * A checkable image view with the theme's image; its themable also holds the colours its users
 * paint around it (background, shadow, tint).
 */
public class ThemedImageView extends CheckableImageView implements IThemedView {
    private final Theme.Themer themer;

    public ThemedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        themer = Theme.Themer.fromAttributes(this, attrs, false);
        themer.updateTheme();
    }

    /**
     * @param applyNow false leaves applying the look to a later getThemer().updateTheme()
     */
    public ThemedImageView(Context context, String section, String id, boolean applyNow) {
        super(context);
        // A view built in code has no attributes, so section and id come in directly; background
        // theming would not apply anyway, since the Themer's image branch comes first.
        themer = new Theme.Themer(this, section, id, false);
        if (applyNow) {
            themer.updateTheme();
        }
    }

    @Override
    public Theme.Themer getThemer() {
        return themer;
    }

    @Nullable
    public Integer getThemeBackgroundColor() {
        // Each of these getters returns null when the theme has no colour for that state.
        return themer.getThemable().color.get("background");
    }

    @Nullable
    public Integer getThemeShadowColor() {
        return themer.getThemable().color.get("shadow");
    }

    @Nullable
    public Integer getThemeTintColor() {
        return themer.getThemable().color.get("tint");
    }
}
