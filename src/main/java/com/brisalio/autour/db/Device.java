/*
 * Reads each device setting from the record's raw tag string. Every getter makes a new TagParser
 * and parses tags again on each call, so nothing is cached, and a change to tags shows up on the
 * next call. The flag getters give booleans. dev_flag and gps_center give the tag's text, or ""
 * when the tag is absent.
 */
package com.brisalio.autour.db;

import com.brisalio.util.TagParser;

/**
 * The settings of a device, named by its device id ("default" for any device without its own
 * record). Tags: rental, cache_all, free_iap, links, sharing, zoom (these three on unless set to
 * false), dev_flag=<flag>, gps_center=<lat>x<lon>.
 */
public class Device extends VersionedModel {

    public boolean is_rental() {
        return new TagParser().boolValueForTag(tags, "rental");
    }

    public boolean is_cache_all() {
        return new TagParser().boolValueForTag(tags, "cache_all");
    }

    public boolean is_free_iap() {
        return new TagParser().boolValueForTag(tags, "free_iap");
    }

    /**
     * Unlike the three getters above, these pass two extra true arguments to TagParser. The class
     * comment says that makes them on unless a tag sets them to false.
     */
    public boolean enabled_links() {
        return new TagParser().boolValueForTag(tags, "links", true, true);
    }

    public boolean enabled_sharing() {
        return new TagParser().boolValueForTag(tags, "sharing", true, true);
    }

    public boolean enabled_zoom() {
        return new TagParser().boolValueForTag(tags, "zoom", true, true);
    }

    /**
     * "" when unset.
     */
    public String get_dev_flag() {
        return new TagParser().valueForTag(tags, "dev_flag", "");
    }

    /**
     * "<lat>x<lon>", or "" when unset.
     */
    public String custom_gps_center() {
        return new TagParser().valueForTag(tags, "gps_center", "");
    }
}
