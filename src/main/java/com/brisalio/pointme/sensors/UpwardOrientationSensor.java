/*
 * Registers for gravity or accelerometer events and turns each into a facing-up flag, calling the
 * listener only when that flag differs from the last one. The first event always reports, since no
 * earlier state is known. start and stop guard registration as in the compass, and only when a
 * sensor exists.
 */
package com.brisalio.pointme.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Whether the screen faces up (the device lies within 45 degrees of flat, screen to the sky), from
 * gravity, or the accelerometer when there is no gravity sensor. Reports each change.
 */
public class UpwardOrientationSensor implements SensorEventListener {

    public interface Listener {
        void onDeviceOrientationChanged(boolean deviceFacingUp);
    }

    /** Gravity along the screen's normal at 45 degrees from flat. */
    private static final float FACING_UP_MIN_Z = SensorManager.GRAVITY_EARTH * 0.7071f;

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private Listener listener;
    private boolean started;
    /**
     * Null until the first event, which makes that event count as a change.
     */
    private Boolean facingUp;

    public UpwardOrientationSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // Null when neither sensor exists; start then does nothing. The accelerometer also counts
        // the device's own motion, so shaking can flip the result.
        sensor = gravity != null ? gravity : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        if (!started && sensor != null) {
            started = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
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
        // values[2] lies along the screen's normal: flat and face up gives about 9.81, over the
        // limit of about 6.94; upright gives about 0, face down about -9.81.
        boolean up = event.values[2] > FACING_UP_MIN_Z;
        // facingUp is unboxed only after the null check.
        if (facingUp == null || facingUp != up) {
            facingUp = up;
            if (listener != null) {
                listener.onDeviceOrientationChanged(up);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
