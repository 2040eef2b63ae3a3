// Stand-in for the PointMe SDK's BLE scanner (com.dorletro.pointme.sdk), which needs PointMe beacons and a Bluetooth
// radio this machine lacks.
package com.dorletro.pointme.sdk.blepackage.parser;

import com.dorletro.pointme.sdk.blepackage.data.PNMBleResultAudioSync;

/**
 * A subscriber to the audio-sync packets a scanner receives.
 */
public abstract class PNMBlePackageManagerAudioSync {
    public abstract void onReceived(PNMBleResultAudioSync result);
}
