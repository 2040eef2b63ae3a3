/*
 * Models a stop as shared fields (code, type, position, pin icon, quiz links) plus, per language,
 * titles, media and an ordered list of sections. Each section has optional transcript fields and
 * images. The images may carry a time, which turns them into a slideshow that follows the audio.
 */
package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Stop extends LocalizedModel<Stop.StopByLanguage> {
    public String code;
    /**
     * "link", "html", "quiz", "quiz_question", "photo_point"; anything else is a normal stop.
     */
    public String stop_type;
    /**
     * For html stops, a key of HtmlActivity.getUriActions().
     */
    public String html_style;
    public long quiz_id;
    public long quiz_question_id;
    /**
     * "[<map name>:]<latitude>,<longitude>", e.g. "oldtown:41.3870,2.1700"; "" when the stop has no
     * position.
     */
    public String location = "";
    /**
     * The map pin's icon, a file uid; 0 for the default pin.
     */
    public long annotation_icon_id;

    /**
     * One language's content for a stop. Which fields matter depends on the stop's stop_type.
     */
    public static class StopByLanguage {
        public String title;
        public String subtitle;
        public String description;
        public String button_title;
        /**
         * The address a link stop opens.
         */
        public String url;
        public long image_id;
        /**
         * The page of an html stop, a file uid.
         */
        public long html_id;
        /**
         * Sections in display order. The list starts empty, so a stop without sections iterates
         * nothing.
         */
        public List<StopSectionByLanguage> sections = new ArrayList<>();
    }

    public static class StopSectionByLanguage {
        /**
         * 1 audio, 2 video; other values have no media.
         */
        public int type;
        /**
         * The audio or video file uid.
         */
        public long media;
        /**
         * The video's poster image, a file uid.
         */
        public long secondary_media;
        public String title;
        public String subtitle;
        public String description;
        /**
         * Null when the record has no fields object, so callers must check it before reading text1
         * or text2.
         */
        @Nullable
        public StopSectionByLanguage_Fields fields;
        public List<StopSectionByLanguage_Images> images = new ArrayList<>();

        /**
         * True when the images carry the time at which each is shown while the audio plays.
         */
        public boolean hasTimedSlideshow() {
            // Returns true at the first image with a time, so a single timed image marks the whole
            // section as timed. An empty image list gives false.
            for (StopSectionByLanguage_Images image : images) {
                if (image.time != null) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class StopSectionByLanguage_Fields {
        /**
         * The video transcript.
         */
        public String text1;
        /**
         * The transcript of other sections.
         */
        public String text2;
    }

    public static class StopSectionByLanguage_Images {
        public long image_id;
        public long thumbnail_id;
        public String title;
        public String description;
        /**
         * The second of the audio from which the image is shown; null when not timed.
         */
        @Nullable
        public Integer time;

        public int getTime() {
            // An untimed image and one timed at second 0 both give 0 here. Use the time field or
            // hasTimedSlideshow to tell them apart.
            return time == null ? 0 : time;
        }
    }
}
