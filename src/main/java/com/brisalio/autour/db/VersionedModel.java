/*
 * Gives every record a uid, name and raw tags, and bases equality and hashing on uid and exact
 * class, so records can be set members and map keys.
 */
package com.brisalio.autour.db;

/**
 * A record of the Datastore. Records are equal when they are of the same class and have the same
 * uid, so a record fetched twice is the same map key.
 */
public class VersionedModel extends Model {
    public long uid;
    public String name;
    /**
     * Raw tags, read with TagParser.
     */
    public String tags;

    @Override
    public boolean equals(Object o) {
        // getClass is compared rather than instanceof, so a Stop and a Tour with the same uid are
        // never equal, and neither are a class and its subclass.
        return o != null && o.getClass() == getClass() && ((VersionedModel) o).uid == uid;
    }

    @Override
    public int hashCode() {
        // Only uid is hashed. That matches equals, because equal records always share a uid.
        return Long.hashCode(uid);
    }
}
