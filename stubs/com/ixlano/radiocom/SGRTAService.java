/*
 * Stand-in for the radio manager service of the SmartGuide manager app, another app on a real
 * device (package com.ixlano.smartguide.sgmanager, service com.ixlano.radiocom.SGRTAService).
 * It answers the Messenger protocol that RTXServiceAPI speaks: register and service-ready, mode,
 * channel, path, volume and microphone settings, the configuration as JSON, and user data. Every
 * created instance is one radio on a shared air: user data sent through one reaches the clients of
 * the other instances tuned to the same channel in a receiving mode.
 */
package com.ixlano.radiocom;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.ixlano.smartguide.rtxserviceapi.RTXMessageEvent;
import com.ixlano.smartguide.rtxserviceapi.RTXMode;
import com.ixlano.smartguide.rtxserviceapi.RTXPath;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SGRTAService extends Service {

    private static final Set<SGRTAService> AIR = new CopyOnWriteArraySet<>();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));
    private Messenger client;

    private int mode = RTXMode.NONE.getValue();
    private int channel = 1;
    private int rtxPath = RTXPath.ANALOG.getValue();
    private int volume = 10;
    private boolean noiseGate = false;
    private int micSensitivity = 7;
    private boolean externalMic = true;
    private boolean micBoost = false;
    private boolean guideMute = false;

    @Override
    public void onCreate() {
        super.onCreate();
        AIR.add(this);
    }

    @Override
    public void onDestroy() {
        AIR.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private boolean handleMessage(Message msg) {
        RTXMessageEvent event = null;
        for (RTXMessageEvent e : RTXMessageEvent.values()) {
            if (e.getValue() == msg.what) event = e;
        }
        if (event == null) {
            return false;
        }
        // Every client message names the client's messenger as its reply target.
        if (msg.replyTo != null) {
            client = msg.replyTo;
        }
        Bundle data = msg.getData();
        switch (event) {
            case MSG_REGISTER:
                Log.d("SGRTAService", "Registered " + data.getString("clientName"));
                send(RTXMessageEvent.MSG_REGISTER_REPLY, new Bundle());
                send(RTXMessageEvent.MSG_SERVICE_READY, new Bundle());
                break;
            case MSG_SET_MODE:
                mode = data.getInt("mode");
                break;
            case MSG_SET_CHANNEL:
                channel = data.getInt("channel");
                break;
            case MSG_SET_RTXPATH:
                rtxPath = data.getInt("rtxPath");
                break;
            case MSG_SET_RXVOLUME:
                volume = data.getInt("volume");
                break;
            case MSG_SET_MICSETTINGSNEW:
                noiseGate = data.getBoolean("noisegate");
                micSensitivity = data.getInt("micsense");
                externalMic = data.getBoolean("externalmic");
                micBoost = data.getBoolean("micboost");
                break;
            case MSG_SET_GUIDEMUTE:
                guideMute = data.getBoolean("mute");
                break;
            case MSG_USER_DATA:
                transmit(data.getByteArray("data"));
                break;
            case MSG_GET_RTXCONFIGURATION:
                Bundle reply = new Bundle();
                reply.putString("data", configurationJSON());
                send(RTXMessageEvent.MSG_REPLY_RTXCONFIGURATION, reply);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Over the air to every other radio on this channel that is listening or receiving commands.
     */
    private void transmit(byte[] userData) {
        for (SGRTAService radio : AIR) {
            if (radio != this && radio.channel == channel && radio.isReceiving()) {
                Bundle bundle = new Bundle();
                bundle.putByteArray("data", userData);
                radio.send(RTXMessageEvent.MSG_USER_DATA, bundle);
            }
        }
    }

    private boolean isReceiving() {
        return mode == RTXMode.LISTEN_HEADPHONES.getValue() || mode == RTXMode.LISTEN_SPEAKER_FRONT.getValue()
                || mode == RTXMode.LISTEN_SPEAKER_BACK.getValue() || mode == RTXMode.COMMAND_RECEIVE.getValue();
    }

    private String configurationJSON() {
        String modeName = RTXMode.NONE.name();
        for (RTXMode m : RTXMode.values()) {
            if (m.getValue() == mode) modeName = m.name();
        }
        String pathName = RTXPath.ANALOG.name();
        for (RTXPath p : RTXPath.values()) {
            if (p.getValue() == rtxPath) pathName = p.name();
        }
        try {
            return new JSONObject()
                    .put("externalMic", externalMic)
                    .put("micNoiseGate", noiseGate)
                    .put("micSensitivity", micSensitivity)
                    .put("rtxChannel", channel)
                    .put("rtxMode", modeName)
                    .put("rtxPath", pathName)
                    .put("micBoost", micBoost)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(RTXMessageEvent event, Bundle data) {
        if (client == null) {
            return;
        }
        Message msg = Message.obtain(null, event.getValue());
        msg.setData(data);
        try {
            client.send(msg);
        } catch (RemoteException e) {
            Log.e("SGRTAService", "Client gone", e);
            client = null;
        }
    }
}
