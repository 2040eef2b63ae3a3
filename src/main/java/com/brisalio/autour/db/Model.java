/*
 * Holds one static Jackson ObjectMapper that every record and pack file is read with. The field is
 * public and reassignable, so a change made through it affects all later reads.
 */
package com.brisalio.autour.db;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Base of the records. The mapper reads the records and the pack's json files; properties a class
 * does not declare are ignored, so a class may hold only the keys it needs.
 */
public class Model {
    public static ObjectMapper objectmapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
}
