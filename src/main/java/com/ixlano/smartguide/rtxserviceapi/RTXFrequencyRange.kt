/*
 * The frequency ranges a radio can report through onFrequencyRangeReceived.
 */
package com.ixlano.smartguide.rtxserviceapi

enum class RTXFrequencyRange {
    F823,
    F863
}
