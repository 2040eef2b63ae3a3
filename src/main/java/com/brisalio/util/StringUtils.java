/*
 * Formatting and text-direction helpers; the direction and the number locale follow the content
 * language from Datastore, not the device setting.
 */
package com.brisalio.util;

import com.brisalio.autour.db.Datastore;

import java.util.Locale;

public final class StringUtils {
    /**
     * The Unicode right-to-left and left-to-right marks: invisible characters that set the
     * direction of text beginning with neutral characters.
     */
    private static final char RLM = '\u200F';
    private static final char LRM = '\u200E';

    private StringUtils() {
    }

    /**
     * String.format in Locale.US, so digits stay ASCII whatever the device's language.
     */
    public static String strf(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static boolean isLocaleRightToLeft() {
        String language = Datastore.get_language();
        // Matched by the prefix of the language code; iw is Java's older code for Hebrew. No
        // language gives false.
        return language != null && (language.startsWith("ar") || language.startsWith("he") || language.startsWith("iw")
                || language.startsWith("fa") || language.startsWith("ur"));
    }

    /**
     * Prefixes the directional mark of the content language (RLM or LRM); null stays null.
     */
    public static CharSequence stringWithDirectionalMark(CharSequence text) {
        if (text == null) {
            return null;
        }
        return directionalMark() + text.toString();
    }

    /**
     * Puts the directional mark at the start of every paragraph.
     */
    public static CharSequence stringWithParagraphDirectionalMarks(CharSequence text) {
        if (text == null) {
            return null;
        }
        String mark = String.valueOf(directionalMark());
        // Example: "a\nb" becomes mark, "a", newline, mark, "b".
        return mark + text.toString().replace("\n", "\n" + mark);
    }

    /**
     * The locale numbers are shown in: that of the content language.
     */
    public static Locale getNumberDisplayLocale() {
        // Needs a language, since the Locale constructor rejects null.
        return new Locale(Datastore.get_language());
    }

    private static char directionalMark() {
        return isLocaleRightToLeft() ? RLM : LRM;
    }
}
