/*
 * One BLE scan angle as the server sends it; all fields default to zero.
 */
package com.dorletro.pointme.sdk.api.dto

class PNMBleScanAngle {
    var id: Int = 0
    var start: Int = 0
    var end: Int = 0
    var mid: Int = 0
}
