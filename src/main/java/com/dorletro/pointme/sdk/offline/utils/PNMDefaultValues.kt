/*
 * Supplies the fallback server configuration that PNMConfigurationDao.refreshAndGetConfiguration
 * returns when the configuration table has no row. Fixed scalar values come from private getters,
 * the logger and BLE blocks come from public builders, and defaultPNMServerConfiguration assembles
 * all of them. Both properties use custom getters, so each read builds fresh objects, and a caller
 * may mutate the result without changing what later reads return.
 */
package com.dorletro.pointme.sdk.offline.utils

import com.dorletro.pointme.sdk.api.dto.PNMBleConfiguration
import com.dorletro.pointme.sdk.api.dto.PNMServerConfiguration

object PNMDefaultValues {
    /**
     * These private getters each return a fixed literal and are read only by
     * defaultPNMServerConfiguration.
     */
    private fun getDefaultPositionChangeThreshold(): Int {
        return 30
    }

    private fun getDefaultPitchRotationThreshold(): Int {
        return 50
    }

    private fun getDefaultAzimuthRotationThreshold(): Int {
        return 5
    }

    private fun getDefaultAzimuthDeviation(): Int {
        return 30
    }

    private fun getDefaultDemoMode(): Boolean {
        return false
    }

    private fun getDefaultDemoCoordinates(): String {
        return ""
    }

    /**
     * Both fields are set to non-null values, which satisfies the !! checks in
     * PNMMapper.toPNMLoggerEntity if this default is later written to the database.
     */
    fun getDefaultLogger(): PNMServerConfiguration.Logger {
        return PNMServerConfiguration.Logger().apply {
            logLevel = 5
            logThreshold = 30
        }
    }

    /**
     * Public, and returns a new instance per call, so callers can adjust it without touching the
     * defaults.
     */
    fun getDefaultBleConfiguration(): PNMBleConfiguration {
        return PNMBleConfiguration().apply {
            logicalPairCalculationInterval = 1000
            rssiThreshold = 5
        }
    }

    /**
     * Builds 16 entries covering 40 to 140 as eight contiguous ranges, each range appearing twice:
     * once with mid equal to start and once with mid equal to end.
     */
    val defaultBleScanAngles: Array<com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle>
        get() {
            val bleScanAngles = mutableListOf<com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle>()
            // Ids run 1 to 16 in insertion order; for example, ids 3 and 4 both span 55 to 70,
            // with mid 55 and 70 respectively.
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 1
                start = 40
                end = 55
                mid = 40
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 2
                start = 40
                end = 55
                mid = 55
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 3
                start = 55
                end = 70
                mid = 55
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 4
                start = 55
                end = 70
                mid = 70
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 5
                start = 70
                end = 80
                mid = 70
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 6
                start = 70
                end = 80
                mid = 80
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 7
                start = 80
                end = 90
                mid = 80
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 8
                start = 80
                end = 90
                mid = 90
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 9
                start = 90
                end = 100
                mid = 90
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 10
                start = 90
                end = 100
                mid = 100
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 11
                start = 100
                end = 110
                mid = 100
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 12
                start = 100
                end = 110
                mid = 110
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 13
                start = 110
                end = 125
                mid = 110
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 14
                start = 110
                end = 125
                mid = 125
            })
            // Range widths are not uniform: 40–55, 55–70, 110–125 and 125–140 span 15, while the
            // four ranges between them span 10.
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 15
                start = 125
                end = 140
                mid = 125
            })
            bleScanAngles.add(com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
                id = 16
                start = 125
                end = 140
                mid = 140
            })
            // Converting to an array keeps insertion order, so index i holds id i + 1.
            return bleScanAngles.toTypedArray()
        }

    /**
     * Every read reruns the getters above and rebuilds all 16 scan-angle objects, so hold the
     * result locally when it is used repeatedly.
     */
    val defaultPNMServerConfiguration: PNMServerConfiguration
        get() = PNMServerConfiguration().apply {
            positionChangeThreshold = getDefaultPositionChangeThreshold()
            pitchRotationThreshold = getDefaultPitchRotationThreshold()
            azimuthRotationThreshold = getDefaultAzimuthRotationThreshold()
            azimuthDeviation = getDefaultAzimuthDeviation()
            isDemoMode = getDefaultDemoMode()
            demoCoordinates = getDefaultDemoCoordinates()
            logger = getDefaultLogger()
            bleConfiguration = getDefaultBleConfiguration()
            bleScanAngles = defaultBleScanAngles
        }
}
