/*
 * Pairs each mode with a distinct integer value, grouped by tens into speaking, listening and
 * command families, with NONE at zero.
 */
package com.ixlano.smartguide.rtxserviceapi

enum class RTXMode(val value: Int) {
    NONE(0),

    SPEAK_INTERNAL_MIC(10),
    SPEAK_EXTERNAL_MIC(11),

    LISTEN_SPEAKER_FRONT(20),
    LISTEN_SPEAKER_BACK(21),
    LISTEN_HEADPHONES(22),

    COMMAND_SEND(30),
    COMMAND_RECEIVE(31),
    GUIDE(32),

    MIC_LOOPBACK(99);

    companion object {
        // Lookup of modes by their numeric value
        private val map = values().associateBy(RTXMode::value)
    }
}
