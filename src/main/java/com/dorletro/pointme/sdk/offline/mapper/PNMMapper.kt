/*
 * Copies server configuration between the API DTO graph and the Room entity graph in both
 * directions, keeping no state and building new objects on every call.
 * toPNMServerConfigurationEntity passes the DTO's fields positionally into PNMConfigurationEntity
 * and hands the logger, BLE configuration and scan-angle array to the public entity helpers.
 * toPNMServerConfiguration fills a default-constructed DTO through apply and uses the private
 * reverse helpers. The DTO and entity types share simple names, so whichever of
 * PNMBleConfiguration or PNMBleScanAngle is not imported is written fully qualified.
 */
package com.dorletro.pointme.sdk.offline.mapper

import com.dorletro.pointme.sdk.api.dto.PNMBleConfiguration
import com.dorletro.pointme.sdk.api.dto.PNMServerConfiguration
import com.dorletro.pointme.sdk.offline.entity.PNMBleScanAngle
import com.dorletro.pointme.sdk.offline.entity.PNMLogger
import com.dorletro.pointme.sdk.offline.table.PNMConfigurationEntity

object PNMMapper {
    /**
     * Arguments are positional, so their order must match the entity constructor; swapping two of
     * the same type would still compile and store values in the wrong fields.
     */
    fun toPNMServerConfigurationEntity(
        serverConfiguration: PNMServerConfiguration
    ): PNMConfigurationEntity {
        return PNMConfigurationEntity(
            serverConfiguration.positionChangeThreshold,
            serverConfiguration.pitchRotationThreshold,
            serverConfiguration.azimuthRotationThreshold,
            serverConfiguration.azimuthDeviation,
            serverConfiguration.isDemoMode,
            serverConfiguration.demoCoordinates,
            toPNMLoggerEntity(serverConfiguration.logger),
            toPNMBleConfigurationEntity(serverConfiguration.bleConfiguration),
            toPNMBleScanAngleListEntity(serverConfiguration.bleScanAngles)
        )
    }

    /**
     * The entity's demoMode feeds the DTO's isDemoMode; every other field keeps its name across
     * the two types.
     */
    fun toPNMServerConfiguration(configurationEntity: PNMConfigurationEntity): PNMServerConfiguration {
        return PNMServerConfiguration().apply {
            positionChangeThreshold = configurationEntity.positionChangeThreshold
            pitchRotationThreshold = configurationEntity.pitchRotationThreshold
            azimuthRotationThreshold = configurationEntity.azimuthRotationThreshold
            azimuthDeviation = configurationEntity.azimuthDeviation
            isDemoMode = configurationEntity.demoMode
            demoCoordinates = configurationEntity.demoCoordinates
            logger = toPNMLogger(configurationEntity.logger)
            bleConfiguration = toPNMBleConfiguration(configurationEntity.bleConfiguration)
            bleScanAngles = toPNMBleScanAngleList(configurationEntity.bleScanAngles)
        }
    }

    /**
     * List order is kept when building the array, so scan angles come back in the entity list's
     * order; an empty list yields an empty array.
     */
    private fun toPNMBleScanAngleList(bleScanAngles: List<PNMBleScanAngle>): Array<com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle> {
        val bleScanAngleList = arrayListOf<com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle>()
        bleScanAngles.forEach {
            bleScanAngleList.add(
                toPNMBleScanAngle(
                    it
                )
            )
        }
        return bleScanAngleList.toTypedArray()
    }

    /**
     * Both logLevel and logThreshold must be non-null: the !! operators throw NullPointerException
     * otherwise, which aborts the whole configuration conversion.
     */
    fun toPNMLoggerEntity(logger: PNMServerConfiguration.Logger): PNMLogger {
        return PNMLogger(logger.logLevel!!.toInt(), logger.logThreshold!!.toInt())
    }

    private fun toPNMLogger(logger: PNMLogger): PNMServerConfiguration.Logger {
        return PNMServerConfiguration.Logger().apply {
            logLevel = logger.logLevel
            logThreshold = logger.logThreshold
        }
    }

    /**
     * Also positional: logicalPairCalculationInterval first, then rssiThreshold, matching the
     * entity constructor order.
     */
    fun toPNMBleConfigurationEntity(bleConfiguration: PNMBleConfiguration): com.dorletro.pointme.sdk.offline.entity.PNMBleConfiguration {
        return com.dorletro.pointme.sdk.offline.entity.PNMBleConfiguration(
            bleConfiguration.logicalPairCalculationInterval,
            bleConfiguration.rssiThreshold
        )
    }

    private fun toPNMBleConfiguration(bleConfiguration: com.dorletro.pointme.sdk.offline.entity.PNMBleConfiguration): PNMBleConfiguration {
        return PNMBleConfiguration().apply {
            logicalPairCalculationInterval = bleConfiguration.logicalPairCalculationInterval
            rssiThreshold = bleConfiguration.rssiThreshold
        }
    }

    /**
     * Mirror of toPNMBleScanAngleList: array order is kept, and an empty array gives an empty
     * list.
     */
    fun toPNMBleScanAngleListEntity(bleScanAngles: Array<com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle>): List<PNMBleScanAngle> {
        val pnmBleScanAngles = mutableListOf<PNMBleScanAngle>()
        bleScanAngles.forEach {
            pnmBleScanAngles.add(toPNMBleScanAngleEntity(it))
        }
        return pnmBleScanAngles
    }

    /**
     * Arguments go in the order id, start, end, mid.
     */
    private fun toPNMBleScanAngleEntity(pnmBleScanAngle: com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle): PNMBleScanAngle {
        return PNMBleScanAngle(
            pnmBleScanAngle.id,
            pnmBleScanAngle.start,
            pnmBleScanAngle.end,
            pnmBleScanAngle.mid
        )
    }

    private fun toPNMBleScanAngle(pnmBleScanAngle: PNMBleScanAngle): com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle {
        return com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle().apply {
            id = pnmBleScanAngle.id
            start = pnmBleScanAngle.start
            end = pnmBleScanAngle.end
            mid = pnmBleScanAngle.mid
        }
    }
}
