/*
 * Immutable value of one beacon's uuid and the two bounds of the angle range it is seen in; the
 * toString is for logging.
 */
package com.brisalio.pointme.model.reports;

/**
 * The range of angles a beacon is seen in, as the scanner works it out.
 */
public class PointMeReportAngle {
    public final int uuid;
    public final int fromAngle;
    public final int toAngle;

    public PointMeReportAngle(int uuid, int fromAngle, int toAngle) {
        this.uuid = uuid;
        this.fromAngle = fromAngle;
        this.toAngle = toAngle;
    }

    @Override
    public String toString() {
        return "PointMeReportAngle{uuid=" + uuid + ", from=" + fromAngle + ", to=" + toAngle + "}";
    }
}
