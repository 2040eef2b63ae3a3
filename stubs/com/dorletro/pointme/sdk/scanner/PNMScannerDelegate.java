// Stand-in for the PointMe SDK's BLE scanner (com.dorletro.pointme.sdk), which needs PointMe beacons and a Bluetooth
// radio this machine lacks.
package com.dorletro.pointme.sdk.scanner;

import com.dorletro.pointme.sdk.data.PNMPublicPoint;

import java.util.List;

public interface PNMScannerDelegate {
    void didFindPoints(List<PNMPublicPoint> points);

    void didConfigurationChanged();

    void didLocationChanged();

    void didOrientationChanged();

    void scannerDidStart();

    void scannerDidStop();

    void didScanningProgressChange(boolean progressing);

    void scannerError(PNMScannerError error);
}
