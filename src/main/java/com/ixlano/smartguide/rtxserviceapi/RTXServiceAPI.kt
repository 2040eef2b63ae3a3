/*
 * Connects an app to a background radio service over Android Messengers: it binds to the service,
 * registers a reply channel, sends setting requests and turns the service's replies into listener
 * callbacks. bindRTXService starts the connection, and onServiceConnected then wraps the binder,
 * sends the registration message and marks the object bound. Each public setter builds a Message
 * with a Bundle and passes it to sendMessage, which throws unless the service is bound, so binding
 * must finish before any request is made. Replies come back through mClientMessenger to
 * IncomingHandler, which sorts them by message code and calls one of the two listeners.
 * mCurrentRTXMode keeps the last mode sent by setRTXMode, and sendCommand checks it before letting
 * a command through.
 */
package com.ixlano.smartguide.rtxserviceapi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * Gets the context that binds the service and the two listeners that receive service events and
 * decoded replies, all fixed for the object's life.
 */
class RTXServiceAPI(
    private val mCtx: Context,
    private val mRTXServiceEventListener: RTXServiceEventListener,
    private val mRTXMessageReceivedListener: RTXMessageReceivedListener
) {

    companion object

    /**
     * Set true only in onServiceConnected and set false on disconnect or unbind; sendMessage and
     * unbindRTXService both check it.
     */
    private var mBound: Boolean = false
    /**
     * Stays null until onServiceConnected runs and is set back to null on disconnect; it is
     * non-null whenever mBound is true.
     */
    private var mServiceMessenger: Messenger? = null
    /**
     * Changed only by setRTXMode, never by service replies, so it holds the last mode this object
     * asked for.
     */
    private var mCurrentRTXMode = RTXMode.NONE

    // Handles incoming messages
    private class IncomingHandler(connectorRTX: RTXServiceAPI) : Handler() {
        /**
         * If the API object has been collected, get() returns null and run is skipped, so the
         * message is dropped without a callback.
         */
        private val mConnectorRTX = WeakReference(connectorRTX)

        override fun handleMessage(msg: Message) {
            mConnectorRTX.get()?.run {
                when (msg.what) {
                    // This return leaves handleMessage, so the registration reply produces no
                    // callback.
                    RTXMessageEvent.MSG_REGISTER_REPLY.value -> return
                    RTXMessageEvent.MSG_SERVICE_READY.value -> {
                        mRTXServiceEventListener.onServiceReady()
                    }
                    RTXMessageEvent.MSG_SERVICE_ERROR.value -> {
                        // A missing "error" key gives an empty string, not null.
                        val error = msg.data.getString("error", "")
                        mRTXServiceEventListener.onServiceError(error)
                    }
                    RTXMessageEvent.MSG_USER_DATA.value -> {
                        // A missing payload is replaced with an empty array, so the listener never
                        // gets null here.
                        val data = msg.data.getByteArray("data") ?: ByteArray(0)
                        mRTXMessageReceivedListener.onCommandReceived(data)
                    }
                    RTXMessageEvent.MSG_SIMPLE_REPLY_ERROR.value -> {
                        val error = msg.data.getString("error", "")
                        // Unlike MSG_USER_DATA, this payload is passed on as is and may be null.
                        val dataSent = msg.data.getByteArray("data")
                        mRTXMessageReceivedListener.onReplyErrorReceived(error, dataSent)
                    }
                    RTXMessageEvent.MSG_REPLY_FIRMWARE.value -> {
                        val firmwareVersion = msg.data.getString("data", "")
                        mRTXMessageReceivedListener.onFirmwareReceived(firmwareVersion)
                    }
                    RTXMessageEvent.MSG_RSSI.value -> {
                        // A missing key gives 0.
                        val rssiPackage = msg.data.getInt("data", 0)
                        mRTXMessageReceivedListener.onRSSIPackageReceived(rssiPackage)
                    }
                    RTXMessageEvent.MSG_REPLY_FREQUENCYRANGE.value -> {
                        val frequencyRange = msg.data.getInt("data", 0)
                        val rtxFrequencyRange: RTXFrequencyRange =
                            if (frequencyRange == 823) {
                                RTXFrequencyRange.F823;
                            } else {
                                RTXFrequencyRange.F863;
                            }
                        mRTXMessageReceivedListener.onFrequencyRangeReceived(rtxFrequencyRange)
                    }
                    RTXMessageEvent.MSG_REPLY_RTXCONFIGURATION.value -> {
                        val jsonString = msg.data.getString("data", "")
                        var rtxConfiguration = RTXConfiguration()
                        // An empty or missing string skips parsing, and the listener gets a
                        // default RTXConfiguration.
                        if (jsonString != "") {
                            try {
                                val jObject = JSONObject(jsonString)
                                // Each getter throws JSONException if its key is missing or has
                                // the wrong type, so one bad field drops the whole parse and the
                                // default configuration is kept.
                                val externalMic = jObject.getBoolean("externalMic")
                                val micNoiseGate = jObject.getBoolean("micNoiseGate")
                                val micSensitivity = jObject.getInt("micSensitivity")
                                val rtxChannel = jObject.getInt("rtxChannel")
                                val rtxModeStr = jObject.getString("rtxMode")
                                val rtxPathStr = jObject.getString("rtxPath")
                                val micBoost = jObject.getBoolean("micBoost")
                                // An unknown path string falls back to ANALOG rather than failing.
                                val rtxPath =
                                    when (rtxPathStr) {
                                        "ANALOG" -> RTXPath.ANALOG
                                        "DIGITAL" -> RTXPath.DIGITAL
                                        else -> RTXPath.ANALOG
                                    }
                                // A mode string matching none of the branches leaves the mode at
                                // NONE.
                                var rtxMode = RTXMode.NONE
                                when (rtxModeStr) {
                                    "LISTEN_HEADPHONES" -> rtxMode = RTXMode.LISTEN_HEADPHONES
                                    "LISTEN_SPEAKER_FRONT" -> rtxMode = RTXMode.LISTEN_SPEAKER_FRONT
                                    "LISTEN_SPEAKER_BACK" -> rtxMode = RTXMode.LISTEN_SPEAKER_BACK
                                    "SPEAK_EXTERNAL_MIC" -> rtxMode = RTXMode.SPEAK_EXTERNAL_MIC
                                    "SPEAK_INTERNAL_MIC" -> rtxMode = RTXMode.SPEAK_INTERNAL_MIC
                                    "GUIDE" -> rtxMode = RTXMode.GUIDE
                                    "COMMAND_SEND" -> rtxMode = RTXMode.COMMAND_SEND
                                    "COMMAND_RECEIVE" -> rtxMode = RTXMode.COMMAND_RECEIVE
                                    "NONE" -> rtxMode = RTXMode.NONE
                                }
                                rtxConfiguration = RTXConfiguration(
                                    rtxMode,
                                    rtxChannel,
                                    rtxPath,
                                    micSensitivity,
                                    micNoiseGate,
                                    externalMic,
                                    micBoost
                                )
                            }
                            catch (ex: JSONException) {
                                Log.e("RTXServiceAPI", "Error in JSON " + ex.message);
                            }
                        }
                        // Called after both successful and failed parsing, so every configuration
                        // request gets exactly one reply callback.
                        mRTXMessageReceivedListener.onRTXConfigurationReceived(rtxConfiguration)
                    }
                    else -> super.handleMessage(msg)
                }
            }

        }
    }

    // Target we publish for the service to send messages to IncomingHandler.
    private val mMessageHandler = IncomingHandler(this)
    /**
     * Set as replyTo on the registration message and on every request, so the service's answers
     * reach IncomingHandler.
     */
    private val mClientMessenger = Messenger(mMessageHandler)
    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * is the false result.
     */
    private fun isPackageSG210Installed(): Boolean {
        val packageManager = mCtx.packageManager
        return try {
            packageManager.getPackageInfo("com.ixlano.smartguide.sgmanager.sg210", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Initializers run in declaration order, so this intent must exist before the init block below
     * sets its component.
     */
    private val rtxServiceIntent = Intent()

    // Set up rtxServiceIntent according to running radio (normal SmartGuide or Tourism Radiophone SG210)
    init {
        // Picks an explicit component: the same service class name inside one of two packages,
        // chosen by whether the package tested in isPackageSG210Installed is installed.
        if (isPackageSG210Installed()) {
            rtxServiceIntent.setComponent(
                ComponentName(
                    "com.ixlano.smartguide.sgmanager.sg210",
                    "com.ixlano.radiocom.SGRTAService"
                    )
            )
        }
        else {
            rtxServiceIntent.setComponent(
                ComponentName(
                    "com.ixlano.smartguide.sgmanager",
                    "com.ixlano.radiocom.SGRTAService"
                    )
            )
        }
    }

    // Connection to background RTX service
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(
            className: ComponentName,
            service: IBinder
        ) {
            // This is called when the connection with the service has been established, giving
            // us the object we can use to interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side representation of that from
            // the raw IBinder object.
            mServiceMessenger = Messenger(service)

            // The registration message uses zero for arg1 and arg2 and carries its details in the
            // Bundle below.
            val msg = Message.obtain(
                null,
                RTXMessageEvent.MSG_REGISTER.value, 0, 0
            )
            msg.replyTo = mClientMessenger

            val bundle = Bundle()
            // Builds the client name from this app's package name and adds a fixed suffix.
            bundle.putString("clientName", "${mCtx.applicationContext.packageName}.ServiceConnection")
            bundle.putInt("serviceMode", 1)
            msg.data = bundle

            try {
                // A RemoteException here is only printed, and the steps below still run.
                mServiceMessenger!!.send(msg)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

            // Set only after mServiceMessenger is assigned, so the non-null assertion in
            // sendMessage holds whenever this flag is true.
            mBound = true
            mRTXServiceEventListener.onServiceConnected()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, the process crashed.
            mServiceMessenger = null
            // Clearing the flag makes later requests throw RTXServiceConnectionException until the
            // service reconnects.
            mBound = false
            mRTXServiceEventListener.onServiceDisconnected()
        }
    }

    /**
     * The service is both bound and started, so it keeps running after unbinding unless it is
     * explicitly stopped.
     */
    fun bindRTXService() {
        mCtx.bindService(rtxServiceIntent, mConnection, Context.BIND_AUTO_CREATE)
        mCtx.startService(rtxServiceIntent)
    }

    /**
     * Does nothing if the service is not bound.
     */
    fun unbindRTXService(stopService: Boolean) {
        if (mBound) {
            // Detach our existing connection.
            mCtx.unbindService(mConnection)
            mBound = false
            if (stopService) mCtx.stopService(rtxServiceIntent)
            // The system does not call onServiceDisconnected after an explicit unbind, so the
            // listener is told here.
            mRTXServiceEventListener.onServiceDisconnected()
        }
    }

    fun changeChannel(channel: Int) {
        // Channels 1 to 40 inclusive are accepted; 0 or 41 throws before any message is built.
        if (channel !in 1..40) {
            throw RTXConfigurationException("Channel " + channel + " is out of range")
        }

        val msg = Message.obtain(
            null,
            RTXMessageEvent.MSG_SET_CHANNEL.value, 0, 0
        )

        val bundle = Bundle()
        bundle.putInt("channel", channel)
        msg.data = bundle

        sendMessage(msg)
    }

    fun setRTXMode(rtxMode: RTXMode) {
        val msg = Message.obtain(
            null,
            RTXMessageEvent.MSG_SET_MODE.value, 0, 0
        )

        val bundle = Bundle()
        // The service gets the mode's int value, not its name.
        bundle.putInt("mode", rtxMode.value)
        msg.data = bundle

        sendMessage(msg)
        // Recorded only after sendMessage returns, so if sending throws, the stored mode stays as
        // it was.
        mCurrentRTXMode = rtxMode
    }

    fun setRTXPath(rtxPath: RTXPath) {
        val msg = Message.obtain(
            null,
            RTXMessageEvent.MSG_SET_RTXPATH.value, 0, 0
        )

        val bundle = Bundle()
        bundle.putInt("rtxPath", rtxPath.value)
        msg.data = bundle

        sendMessage(msg)
    }

    fun setRXVolume(volume: Int) {
        // Accepts 0 to 10 inclusive.
        if (volume !in 0..10) {
            throw RTXConfigurationException("RX volume " + volume + " is out of range")
        }

        val msg = Message.obtain(
            null,
            RTXMessageEvent.MSG_SET_RXVOLUME.value, 0, 0
        )

        val bundle = Bundle()
        bundle.putInt("volume", volume)
        msg.data = bundle

        sendMessage(msg)
    }

    fun setTXMicrophoneSettings(
        noiseGate: Boolean, micSensitivity: Int, externalMic: Boolean,
        micBoost: Boolean
    ) {
        // Only sensitivity is range-checked (1 to 7); the three flags are sent as given.
        if (micSensitivity !in 1..7) {
            throw RTXConfigurationException("TX mic sensitivity " + micSensitivity + " is out of range")
        }

        val msg = Message.obtain(
            null,
            RTXMessageEvent.MSG_SET_MICSETTINGSNEW.value, 0, 0
        )

        val bundle = Bundle()
        bundle.putBoolean("noisegate", noiseGate)
        bundle.putInt("micsense", micSensitivity)
        bundle.putBoolean("externalmic", externalMic)
        bundle.putBoolean("micboost", micBoost)
        msg.data = bundle

        sendMessage(msg)
    }

    fun setGuideMicrophoneMute(mute: Boolean) {
        val msg = Message.obtain(
            null,
            RTXMessageEvent.MSG_SET_GUIDEMUTE.value, 0, 0
        )

        val bundle = Bundle()
        bundle.putBoolean("mute", mute)
        msg.data = bundle

        sendMessage(msg)
    }

    fun sendCommand(command: ByteArray) {
        // Commands are allowed only in COMMAND_SEND, SPEAK_EXTERNAL_MIC, SPEAK_INTERNAL_MIC or
        // GUIDE, judged by the locally recorded mode; for example, in LISTEN_HEADPHONES any
        // command throws.
        if ((mCurrentRTXMode != RTXMode.COMMAND_SEND) && (mCurrentRTXMode != RTXMode.SPEAK_EXTERNAL_MIC)
            && (mCurrentRTXMode != RTXMode.SPEAK_INTERNAL_MIC) && (mCurrentRTXMode != RTXMode.GUIDE)) {
            throw RTXConfigurationException("Error sending command $command: not in the right RTX mode")
        }
        // In COMMAND_SEND an 80-byte command passes and an 81-byte one throws.
        if ((mCurrentRTXMode == RTXMode.COMMAND_SEND) && (command.size > 80)) {
            throw RTXConfigurationException("Error sending command $command: it is longer than 80 bytes")
        }
        // In the speak and guide modes the limit is 16 bytes, so a 17-byte command throws.
        if (((mCurrentRTXMode == RTXMode.SPEAK_EXTERNAL_MIC) || (mCurrentRTXMode == RTXMode.SPEAK_INTERNAL_MIC) || (mCurrentRTXMode == RTXMode.GUIDE)) && (command.size > 16)) {
            throw RTXConfigurationException("Error sending command $command: it is longer than 16 bytes")
        }

        val msg = Message.obtain(
            null,
            RTXMessageEvent.MSG_USER_DATA.value, 0, 0
        )

        val bundle = Bundle()
        bundle.putByteArray("data", command)
        msg.data = bundle

        sendMessage(msg)
    }

    fun requestRTXServiceConfiguration() {
        // Carries no data; the answer arrives later through IncomingHandler as
        // MSG_REPLY_RTXCONFIGURATION.
        val msg = Message.obtain(
            null,
            RTXMessageEvent.MSG_GET_RTXCONFIGURATION.value, 0, 0
        )
        sendMessage(msg)
    }

    /**
     * Every outgoing request passes through here, and both the unbound case and a RemoteException
     * come out as RTXServiceConnectionException.
     */
    private fun sendMessage(msg: Message) {
        if (!mBound) throw RTXServiceConnectionException("Can not send message $msg: service is not bound")

        try {
            // Set on each message so the service can reply to any request, not only the
            // registration message.
            msg.replyTo = mClientMessenger
            mServiceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            throw RTXServiceConnectionException("Can not send message $msg: service connection error")
        }
    }


}
