/*
 * Builds a Theme from an inline JSON object and checks how looks are resolved. getThemable looks
 * up an id in the named section and falls back to the "" section. Each look holds a value per
 * state: colour strings become Android colours and image file names become drawable resources. The
 * second test writes the same JSON as the installed theme file, so a ThemedImageView built
 * afterwards reads it and swaps its drawable by selection state.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.db.Datastore;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Looks are found by section and id (else in the "" section) with a value per state, and themed
 * views show the state's look.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A top-level string that is not a section object sits among the sections, and the constructor
     * must accept it. "0x" colours are opaque RGB, while "#80FF0000" carries alpha 0x80.
     */
    private static final String THEME = "{"
            + "\"\": {\"menu_item\": {\"color\": {\"normal\": \"0x111111\"}}},"
            + "\"map\": {\"menu_item\": {\"color\": {\"normal\": \"0x222222\", \"on\": \"#80FF0000\"},"
            + "                          \"image\": {\"normal\": \"viewed.png\", \"on\": \"unviewed.png\", \"background\": \"no_such_image.png\"}}},"
            + "\"flat_key_of_amconfig\": \"0x333333\""
            + "}";

    @Test
    public void themablesAreFoundBySectionThenInTheGlobalSectionWithAValuePerState() throws Exception {
        Theme theme = new Theme(context, new JSONObject(THEME));

        Theme.Themable map = theme.getThemable("map", "menu_item");
        assertEquals(Color.rgb(0x22, 0x22, 0x22), (int) map.color.get());
        assertEquals(Color.argb(0x80, 0xFF, 0, 0), (int) map.color.get("on"));
        assertEquals(R.drawable.viewed, (int) map.image.get());
        assertEquals(R.drawable.unviewed, (int) map.image.get("on"));
        // An image file name with no matching drawable yields null rather than an id.
        assertNull(map.image.get("background"));

        // "tour" has no section, so menu_item comes from the "" section, which gives 0x111111.
        assertEquals(Color.rgb(0x11, 0x11, 0x11), (int) theme.getThemable("tour", "menu_item").color.get());
        // An unknown id still returns a look, and its values are null.
        assertNull(theme.getThemable("map", "no_such_id").color.get());
    }

    @Test
    public void aThemedViewShowsTheOnImageWhenSelected() throws Exception {
        Datastore.load(context);
        File themeFile = Datastore.getFile("assets/json/theme.json");
        Files.asCharSink(themeFile, Charsets.UTF_8).write(THEME);
        // a later time than any earlier read of the shipped theme
        themeFile.setLastModified(System.currentTimeMillis() + 60_000);

        ThemedImageView dot = new ThemedImageView(context, "map", "menu_item", true);
        // The "normal" image is shown in the unselected state and the "on" image in the selected
        // one.
        StateListDrawable images = (StateListDrawable) dot.getDrawable();

        assertEquals(R.drawable.viewed, shadowOf(images.getCurrent()).getCreatedFromResId());
        dot.setSelected(true);
        assertEquals(R.drawable.unviewed, shadowOf(dot.getDrawable().getCurrent()).getCreatedFromResId());
    }
}
