/*
 * Immutable logger settings, stored as embedded columns of the configuration row.
 */
package com.dorletro.pointme.sdk.offline.entity

data class PNMLogger(
    val logLevel: Int,
    val logThreshold: Int
)
