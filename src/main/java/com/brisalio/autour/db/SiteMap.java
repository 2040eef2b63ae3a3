package com.brisalio.autour.db;

import java.util.Map;

/**
 * A site map. Stops are placed on it by their location ("<map name>:<lat>,<lon>", the map name
 * being this name). Tags: gps, ordinal, map_top_left_coordinate and map_bottom_right_coordinate
 * ("<lat>x<lon>").
 */
public class SiteMap extends VersionedModel {
    /**
     * The map's title per language code.
     */
    public Map<String, String> title;
    /**
     * The map picture, a file uid.
     */
    public long image_id;
}
