/*
 * Holds the camera options (filters, stickers and frames) read from a datastore record and keeps
 * the first record found in a static cache. register() passes the type name "am_camera_config" to
 * Datastore, get() loads the record on first use, and reset() clears the cache so the next get()
 * reads the datastore again. The nested types turn the JSON string ids into enum values.
 * getFrames() and getStickers() then drop "custom_i18n" entries for which hasLanguage() is false.
 */
package com.brisalio.acoustiguidemobile.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AMCameraConfig extends VersionedModel {
    /**
     * Cached result of get(); it stays null while the datastore holds no record, so each later
     * get() tries again.
     */
    private static AMCameraConfig instance;

    @JsonProperty
    public List<AMCameraConfigFilter> filters;

    @JsonProperty
    public List<AMCameraConfigSticker> stickers;

    @JsonProperty
    public List<AMCameraConfigFrame> frames;

    /**
     * The fields have no initializers, so all three checks are true here and every list starts
     * empty; a JSON record that omits a key keeps its empty list, and the loops in getFrames() and
     * getStickers() can run without a null check.
     */
    public AMCameraConfig() {
        if (filters == null) {
            filters = Lists.newArrayList();
        }

        if (frames == null) {
            frames = Lists.newArrayList();
        }

        if (stickers == null) {
            stickers = Lists.newArrayList();
        }
    }

    public static void register() {
        Datastore.registerTypeNameOverride("am_camera_config", new TypeReference<AMCameraConfig>() {
        });
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Takes only the first record that Datastore.iterate yields and ignores any others. Returns
     * null when there is none, and that null is not cached.
     */
    public static AMCameraConfig get() {
        if (instance == null) {
            Iterable<AMCameraConfig> settings = Datastore.iterate(new TypeReference<AMCameraConfig>() {
            });

            for (AMCameraConfig s : settings) {
                instance = s;

                break;
            }
        }

        return instance;
    }

    /**
     * The condition reduces to "not custom_i18n, or hasLanguage()": with frames gold, custom_i18n
     * (has a language) and custom_i18n (none), the result is gold and the first custom_i18n. Order
     * is kept, and a new list is built on each call, so callers may change it without touching
     * this.frames.
     */
    public List<AMCameraConfigFrame> getFrames() {
        List<AMCameraConfigFrame> result = new ArrayList<>();

        for (AMCameraConfigFrame frame : this.frames) {
            if (!frame.getFrameType().equals(AMCameraConfigFrame.FrameType.FrameTypeCustomI18N)
                    || (frame.getFrameType().equals(AMCameraConfigFrame.FrameType.FrameTypeCustomI18N)
                    && frame.hasLanguage())) {
                result.add(frame);
            }
        }

        return result;
    }

    /**
     * Same filter as getFrames(): entries that are not custom_i18n are always kept, and
     * custom_i18n entries are kept only when hasLanguage() is true.
     */
    public List<AMCameraConfigSticker> getStickers() {
        List<AMCameraConfigSticker> result = new ArrayList<>();

        for (AMCameraConfigSticker sticker : this.stickers) {
            if (!sticker.getStickerType().equals(AMCameraConfigSticker.StickerType.StickerTypeCustomI18N)
                    || (sticker.getStickerType().equals(AMCameraConfigSticker.StickerType.StickerTypeCustomI18N)
                    && sticker.hasLanguage())) {
                result.add(sticker);
            }
        }

        return result;
    }

    public static class AMCameraConfigFilter {
        @JsonProperty("filter_id")
        public String filterId;

        /**
         * Expects filterId to be set. The match is exact and case-sensitive, so "Warm" or any
         * other id not listed gives FilterTypeUnknown.
         */
        public FilterType getFilterType() {
            FilterType result = FilterType.FilterTypeUnknown;

            if (this.filterId.equals("darkness")) {
                result = FilterType.FilterTypeDarkness;
            } else if (this.filterId.equals("warm")) {
                result = FilterType.FilterTypeWarm;
            } else if (this.filterId.equals("cool")) {
                result = FilterType.FilterTypeCool;
            } else if (this.filterId.equals("ultra")) {
                result = FilterType.FilterTypeUltra;
            }

            return result;
        }

        public enum FilterType {
            FilterTypeUnknown,
            FilterTypeDarkness,
            FilterTypeWarm,
            FilterTypeCool,
            FilterTypeUltra
        }
    }

    public static class AMCameraConfigSticker extends AMVersionedModel<AMCameraConfigSticker.ByLanguage> {
        @JsonProperty("sticker_id")
        private String stickerId;

        public Long getSticker() {
            return sticker;
        }

        @JsonProperty("sticker")
        private Long sticker;

        public Long getThumbnailId() {
            return thumbnailId;
        }

        @JsonProperty("thumbnail_id")
        private Long thumbnailId;

        public AMCameraConfigSticker() {
            super(ByLanguage.class);
        }

        /**
         * Maps stickerId by exact, case-sensitive match. stickerId must be non-null, and an
         * unlisted id gives StickerTypeUnknown. getStickers() and equals() both rely on this
         * mapping.
         */
        public StickerType getStickerType() {
            StickerType result = StickerType.StickerTypeUnknown;

            if (this.stickerId.equals("happy")) {
                result = StickerType.StickerTypeHappy;
            } else if (this.stickerId.equals("thumbsup")) {
                result = StickerType.StickerTypeThumbsup;
            } else if (this.stickerId.equals("heart")) {
                result = StickerType.StickerTypeHeart;
            } else if (this.stickerId.equals("glasses")) {
                result = StickerType.StickerTypeGlasses;
            } else if (this.stickerId.equals("custom")) {
                result = StickerType.StickerTypeCustom;
            } else if (this.stickerId.equals("custom_i18n")) {
                result = StickerType.StickerTypeCustomI18N;
            }

            return result;
        }

        /**
         * Stickers must first share a StickerType. For the preset types that alone decides it, so
         * two "heart" stickers with different sticker ids are equal. Custom stickers must also
         * match sticker and thumbnailId, and custom_i18n stickers must match the same two values
         * from byLanguage().
         */
        @Override
        public boolean equals(Object o) {
            boolean result = o == this || o instanceof AMCameraConfigSticker
                    && this.getStickerType() == ((AMCameraConfigSticker) o).getStickerType();

            if (result) {
                AMCameraConfigSticker sticker = ((AMCameraConfigSticker) o);
                if (sticker.getStickerType() == StickerType.StickerTypeCustom) {
                    result = Objects.equals(sticker.getSticker(), this.getSticker())
                            && Objects.equals(sticker.getThumbnailId(), this.getThumbnailId());
                } else if (sticker.getStickerType() == StickerType.StickerTypeCustomI18N) {
                    result = Objects.equals(sticker.byLanguage().getSticker(), this.byLanguage().getSticker())
                            && Objects.equals(sticker.byLanguage().getThumbnailID(), this.byLanguage().getThumbnailID());
                }
            }

            return result;
        }

        public enum StickerType {
            StickerTypeUnknown,
            StickerTypeHappy,
            StickerTypeThumbsup,
            StickerTypeHeart,
            StickerTypeGlasses,
            StickerTypeCustom,
            StickerTypeCustomI18N
        }

        /**
         * Per-language values for custom_i18n stickers, which equals() reads through byLanguage();
         * each field is null when its key is absent.
         */
        public static class ByLanguage {
            @JsonProperty("sticker")
            private Long sticker;

            @JsonProperty("thumbnail_id")
            private Long thumbnailID;

            public Long getSticker() {
                return sticker;
            }

            public Long getThumbnailID() {
                return thumbnailID;
            }
        }
    }

    public static class AMCameraConfigFrame extends AMVersionedModel<AMCameraConfigFrame.ByLanguage> {
        @JsonProperty("frame_id")
        public String frameId;

        /**
         * Exact, case-sensitive match on frameId, which must be non-null. Ids not listed give
         * FrameTypeUnknown, and getFrames() keeps those frames.
         */
        public FrameType getFrameType() {
            FrameType result = FrameType.FrameTypeUnknown;

            if (this.frameId.equals("gold")) {
                result = FrameType.FrameTypeGold;
            } else if (this.frameId.equals("wood")) {
                result = FrameType.FrameTypeWood;
            } else if (this.frameId.equals("paint")) {
                result = FrameType.FrameTypePaint;
            } else if (this.frameId.equals("mail")) {
                result = FrameType.FrameTypeMail;
            } else if (this.frameId.equals("custom")) {
                result = FrameType.FrameTypeCustom;
            } else if (this.frameId.equals("custom_i18n")) {
                result = FrameType.FrameTypeCustomI18N;
            }

            return result;
        }

        /**
         * Long values read from the JSON keys named in the annotations. Each is null when its key
         * is absent, and the getters below return them unchanged.
         */
        @JsonProperty("thumbnail_id")
        private Long thumbnailID;
        @JsonProperty("ninepatch")
        private Long ninePatch;
        @JsonProperty("topleft")
        private Long topLeft;
        @JsonProperty("topright")
        private Long topRight;
        @JsonProperty("bottomleft")
        private Long bottomLeft;
        @JsonProperty("bottomright")
        private Long bottomRight;

        public Long getThumbnailID() {
            return thumbnailID;
        }

        public Long getNinePatch() {
            return ninePatch;
        }

        public Long getTopLeft() {
            return topLeft;
        }

        public Long getTopRight() {
            return topRight;
        }

        public Long getBottomLeft() {
            return bottomLeft;
        }

        public Long getBottomRight() {
            return bottomRight;
        }

        public AMCameraConfigFrame() {
            super(ByLanguage.class);
        }

        public enum FrameType {
            FrameTypeUnknown,
            FrameTypeGold,
            FrameTypeWood,
            FrameTypePaint,
            FrameTypeMail,
            FrameTypeCustom,
            FrameTypeCustomI18N
        }

        /**
         * Per-language copy of the frame's values, with the same JSON keys as the outer fields,
         * for frames of type custom_i18n.
         */
        public static class ByLanguage {
            @JsonProperty("thumbnail_id")
            private Long thumbnailID;
            @JsonProperty("ninepatch")
            private Long ninePatch;
            @JsonProperty("topleft")
            private Long topLeft;
            @JsonProperty("topright")
            private Long topRight;
            @JsonProperty("bottomleft")
            private Long bottomLeft;
            @JsonProperty("bottomright")
            private Long bottomRight;

            public Long getThumbnailID() {
                return thumbnailID;
            }

            public Long getNinePatch() {
                return ninePatch;
            }

            public Long getTopLeft() {
                return topLeft;
            }

            public Long getTopRight() {
                return topRight;
            }

            public Long getBottomLeft() {
                return bottomLeft;
            }

            public Long getBottomRight() {
                return bottomRight;
            }
        }
    }
}
