/*
 * A plain data record that pairs a store product id with the tag whose content it unlocks.
 */
package com.brisalio.autour.db;

/**
 * A purchasable bundle: the store product that unlocks the content of a tag. The tag "free" makes
 * it free.
 */
public class Parcel extends VersionedModel {
    public String google_play_product_id;
    public String product_tag;
}
