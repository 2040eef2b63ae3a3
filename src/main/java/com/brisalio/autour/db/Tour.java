/*
 * Holds a tour's ordered stop uids, its mixed item list and its per-language title, description
 * and picture. Each ItemRef names a kind and the uid of a record of that kind.
 */
package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Tour extends LocalizedModel<Tour.TourByLanguage> {
    /**
     * Stop uids in tour order.
     */
    public List<Long> stops = new ArrayList<>();
    /**
     * What the tour lists, in order: stops, quizzes and nested tours.
     */
    public List<ItemRef> items = new ArrayList<>();
    /**
     * Unlike stops and items, this list has no empty default, so it is null when the record omits
     * it.
     */
    @Nullable
    public List<Long> quizzes;

    /**
     * object_id is the uid of a record of the kind given by type. For example, type "quiz" with
     * object_id 7 refers to quiz 7.
     */
    public static class ItemRef {
        /**
         * "stop", "quiz" or "tour".
         */
        public String type;
        public long object_id;
    }

    public static class TourByLanguage {
        public String title;
        public String description;
        /**
         * The tour's picture (its card and intro), a file uid; 0 for none.
         */
        public long image_id;
    }
}
