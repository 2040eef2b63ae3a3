/*
 * An immutable scan angle, stored as one "id,start,end,mid" item in the configuration row's text
 * column.
 */
package com.dorletro.pointme.sdk.offline.entity

data class PNMBleScanAngle(
    val id: Int,
    val start: Int,
    val end: Int,
    val mid: Int
)
