/*
 * Gives each message code a fixed Int value, grouped by direction in blocks that start at 1, 20
 * and 30. A handler can then switch on the number it receives and map it back to one event.
 */
package com.ixlano.smartguide.rtxserviceapi

/**
 * The message codes (Message.what) exchanged with the radio manager service; each must be distinct.
 */
enum class RTXMessageEvent(val value: Int) {
    // Client to service
    MSG_REGISTER(1),
    MSG_SET_MODE(2),
    MSG_SET_CHANNEL(3),
    MSG_SET_RTXPATH(4),
    MSG_SET_RXVOLUME(5),
    MSG_SET_MICSETTINGSNEW(6),
    MSG_SET_GUIDEMUTE(7),
    MSG_GET_RTXCONFIGURATION(8),

    // Both directions
    MSG_USER_DATA(20),

    // Service to client
    MSG_REGISTER_REPLY(30),
    MSG_SERVICE_READY(31),
    MSG_SERVICE_ERROR(32),
    MSG_SIMPLE_REPLY_ERROR(33),
    MSG_REPLY_FIRMWARE(34),
    MSG_RSSI(35),
    MSG_REPLY_FREQUENCYRANGE(36),
    MSG_REPLY_RTXCONFIGURATION(37)
}
