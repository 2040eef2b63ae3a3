/*
 * Selects the analog or digital audio path, each with its Int value.
 */
package com.ixlano.smartguide.rtxserviceapi

/**
 * The value is what setRTXPath sends as "rtxPath"; the name is what the configuration reply carries.
 */
enum class RTXPath(val value: Int) {
    ANALOG(0),
    DIGITAL(1)
}
