/*
 * Callbacks for what the radio service sends back. In GG6, commands and configuration replies
 * arrive here after the calls that asked for them.
 */
package com.ixlano.smartguide.rtxserviceapi

interface RTXMessageReceivedListener {
    fun onCommandReceived(command: ByteArray)
    fun onReplyErrorReceived(error: String, dataSent: ByteArray?)
    fun onFirmwareReceived(firmwareVersion: String)
    fun onRSSIPackageReceived(rssiPackage: Int)
    fun onFrequencyRangeReceived(frequencyRange: RTXFrequencyRange)
    fun onRTXConfigurationReceived(rtxConfiguration: RTXConfiguration)
}
