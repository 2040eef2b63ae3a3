/*
 * BLE settings as the server sends them; both values default to zero.
 */
package com.dorletro.pointme.sdk.api.dto

class PNMBleConfiguration {
    var logicalPairCalculationInterval: Int = 0
    var rssiThreshold: Int = 0
}
