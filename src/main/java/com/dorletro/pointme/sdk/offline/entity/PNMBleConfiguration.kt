/*
 * Immutable BLE settings, stored as embedded columns of the configuration row.
 */
package com.dorletro.pointme.sdk.offline.entity

data class PNMBleConfiguration(
    val logicalPairCalculationInterval: Int,
    val rssiThreshold: Int
)
