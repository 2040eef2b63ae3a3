/*
 * Text view that themes its text colour through a Themer built from its XML attributes and turns
 * HTML strings into styled text through AMConfig. Both setHtml overloads pass the string through
 * prepare first, so direction marks are added and the surrounding whitespace is trimmed before
 * rendering.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.util.AttributeSet;

import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.component.RichTextUtil;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.TristanTextView;

import javax.annotation.Nullable;

/**
 * A text view with the theme's text colour, which also shows simple HTML in the app's fonts.
 */
public class ThemedTextView extends TristanTextView implements IThemedView {
    private final Theme.Themer themer;

    public ThemedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        themer = Theme.Themer.fromAttributes(this, attrs, false);
        themer.updateTheme();
    }

    @Override
    public Theme.Themer getThemer() {
        return themer;
    }

    @Nullable
    public Integer getThemeColor() {
        // Null when the theme has no normal colour; the view then keeps its layout's colour.
        return themer.getThemable().color.get();
    }

    @Nullable
    public Integer getThemeOnColor() {
        // Null unless the themable has an "on" colour; the Themer then uses it for checked,
        // selected and pressed states.
        return themer.getThemable().color.get("on");
    }

    /**
     * Shows the HTML (null shows nothing) with paragraph direction marks, trimmed.
     */
    public void setHtml(@Nullable String html) {
        setText(html == null ? null : AMConfig.htmlRegular(prepare(html)));
    }

    /**
     * Shows the HTML with its links in linkColor, telling the listener when one is tapped.
     */
    public void setHtml(@Nullable String html, int linkColor, RichTextUtil.HyperlinkClickListener listener) {
        setText(html == null ? null : AMConfig.htmlRegularWithLink(prepare(html), linkColor, listener));
    }

    private static String prepare(String html) {
        // Trimming comes after the marks are added, so it removes only the outer whitespace of the
        // marked string.
        return StringUtils.stringWithParagraphDirectionalMarks(html).toString().trim();
    }
}
