/*
 * Registers for rotation vector events and turns each into an azimuth passed to the listener,
 * along with accuracy changes. start and stop pair up: registration happens only once, and only
 * when the sensor exists. The rotation matrix and orientation arrays are reused for every event.
 */
package com.brisalio.pointme.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The compass heading from the rotation vector sensor: degrees clockwise from north, 0-360.
 * Without that sensor it reports nothing.
 */
public class CompassSensor implements SensorEventListener {

    public interface Listener {
        void onNewAzimuth(float azimuthDegrees);

        void onAccuracyChanged(int accuracy);
    }

    private final SensorManager sensorManager;
    private final Sensor rotationVector;
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private Listener listener;
    private boolean started;

    public CompassSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without the sensor; start then does nothing.
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        if (!started && rotationVector != null) {
            // Holds whether registration succeeded, so stop only unregisters a real registration
            // and a second start does not register twice.
            started = sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (started) {
            sensorManager.unregisterListener(this);
            started = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        // orientation[0] is the azimuth in radians, from -pi to pi.
        SensorManager.getOrientation(rotationMatrix, orientation);
        // Shifts into 0-360: -90 degrees gives (-90 + 360) % 360 = 270, and 90 gives 450 % 360 =
        // 90.
        float azimuth = ((float) Math.toDegrees(orientation[0]) + 360f) % 360f;
        if (listener != null) {
            listener.onNewAzimuth(azimuth);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (listener != null) {
            listener.onAccuracyChanged(accuracy);
        }
    }
}
