/*
 * The stored form of the server configuration. Room maps the fields to columns, flattens the two
 * embedded objects into the same row, and turns the angle list into text through
 * ScanAnglesConverter on write and back on read.
 */
package com.dorletro.pointme.sdk.offline.table

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.dorletro.pointme.sdk.offline.entity.PNMBleConfiguration
import com.dorletro.pointme.sdk.offline.entity.PNMBleScanAngle
import com.dorletro.pointme.sdk.offline.entity.PNMLogger

/**
 * The one stored server configuration. The logger and BLE settings are columns of this row; the
 * scan angles are kept in one text column, "id,start,end,mid" per angle, separated by ";".
 */
@Entity(tableName = "configuration")
@TypeConverters(PNMConfigurationEntity.ScanAnglesConverter::class)
data class PNMConfigurationEntity(
    val positionChangeThreshold: Int,
    val pitchRotationThreshold: Int,
    val azimuthRotationThreshold: Int,
    val azimuthDeviation: Int,
    val demoMode: Boolean,
    val demoCoordinates: String,
    @Embedded val logger: PNMLogger,
    @Embedded val bleConfiguration: PNMBleConfiguration,
    val bleScanAngles: List<PNMBleScanAngle>
) {
    /**
     * autoGenerate makes Room replace the default 0 with a new key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    class ScanAnglesConverter {
        /**
         * For example, angles (1,0,90,45) and (2,90,180,135) give "1,0,90,45;2,90,180,135".
         */
        @TypeConverter
        fun fromScanAngles(angles: List<PNMBleScanAngle>): String =
            angles.joinToString(";") { "${it.id},${it.start},${it.end},${it.mid}" }

        /**
         * An empty list joins to empty text, and this branch maps that back to an empty list
         * instead of parsing one blank item.
         */
        @TypeConverter
        fun toScanAngles(text: String): List<PNMBleScanAngle> =
            if (text.isEmpty()) emptyList() else text.split(";").map {
                // A part that is not a number makes toInt throw NumberFormatException, and fewer
                // than four values make the index throw.
                val v = it.split(",").map(String::toInt)
                PNMBleScanAngle(v[0], v[1], v[2], v[3])
            }
    }
}
