/*
 * A mutable configuration the server fills field by field. Every field starts at zero, false,
 * empty or a fresh default object. The nested objects and the angle array are replaced, not
 * shared.
 */
package com.dorletro.pointme.sdk.api.dto

/**
 * The scanner's configuration as the server gives it; PNMDefaultValues fills one when none is stored.
 */
class PNMServerConfiguration {
    var positionChangeThreshold: Int = 0
    var pitchRotationThreshold: Int = 0
    var azimuthRotationThreshold: Int = 0
    var azimuthDeviation: Int = 0
    var isDemoMode: Boolean = false
    var demoCoordinates: String = ""
    var logger: Logger = Logger()
    var bleConfiguration: PNMBleConfiguration = PNMBleConfiguration()
    var bleScanAngles: Array<PNMBleScanAngle> = arrayOf()

    class Logger {
        // Both values can be null here, while the stored PNMLogger requires Ints.
        var logLevel: Int? = null
        var logThreshold: Int? = null
    }
}
