/*
 * Immutable settings bundle whose defaults let callers set only changed fields, by named arguments
 * or copy().
 */
package com.ixlano.smartguide.rtxserviceapi

data class RTXConfiguration(
    val rtxMode: RTXMode = RTXMode.NONE,
    val rtxChannel: Int = 1,
    val rtxPath: RTXPath = RTXPath.ANALOG,
    val micSensitivity: Int = 7,
    val micNoiseGate: Boolean = false,
    val externalMic: Boolean = true,
    val micBoost: Boolean = false
)
