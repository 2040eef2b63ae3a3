/*
 * Pins down how TagParser reads a free-form tag string, where names are separated by commas,
 * semicolons or spaces and may carry a "=value". Boolean, string and int lookups each take
 * defaults: one for a missing tag and, in the four-argument forms, another for a tag that is
 * present but has no usable value.
 */
package com.brisalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TagParserTest {
    private final TagParser parser = new TagParser();

    @Test
    public void flagsFollowPresenceValueAndDefaults() {
        // Comma-and-space, equals and semicolon all appear here: gps and mandatory are bare, and
        // share carries false.
        String tags = "gps, share=false;mandatory";
        assertTrue(parser.boolValueForTag(tags, "gps"));
        assertFalse(parser.boolValueForTag(tags, "share", true, true));
        // mandatory is present without a value, so the third argument (true) decides; the fourth
        // applies only when the tag is absent.
        assertTrue(parser.boolValueForTag(tags, "mandatory", true, false));
        assertFalse(parser.boolValueForTag(tags, "beacons"));
        // A null tag string counts as having no tags, so one of the defaults applies; both are
        // true here.
        assertTrue(parser.boolValueForTag(null, "show_on_map", true, true));
    }

    @Test
    public void aNameMatchesOnlyWholeTokens() {
        // gps_trigger and beacons_x only begin with the names asked for, so neither counts as a
        // match.
        assertFalse(parser.boolValueForTag("gps_trigger beacons_x", "gps"));
        assertFalse(parser.boolValueForTag("gps_trigger beacons_x", "beacons"));
    }

    @Test
    public void valuesAreReadWithTheirOwnDefaults() {
        String tags = "color=#FF8800 ordinal=3 map_top_left_coordinate=51.5x-0.12 gps_trigger_radius=far product_id";
        assertEquals("#FF8800", parser.valueForTag(tags, "color", null, "000000", null));
        // The value comes back as text, with the minus sign and the x kept.
        assertEquals("51.5x-0.12", parser.valueForTag(tags, "map_top_left_coordinate", null, null, null));
        assertEquals(3, parser.intValueForTag(tags, "ordinal"));
        // "far" is not a number, so the third argument (50) is used; on the next line the tag is
        // missing altogether, so the fourth (20) is used.
        assertEquals(50, parser.intValueForTag(tags, "gps_trigger_radius", 50, 20));
        assertEquals(20, parser.intValueForTag("gps", "gps_trigger_radius", 50, 20));
        // A bare tag yields an empty string rather than the default; as the next line shows, the
        // default covers only a missing tag.
        assertEquals("", parser.valueForTag(tags, "product_id", "none"));
        assertNull(parser.valueForTag(tags, "quick_navigation", null));
    }
}
