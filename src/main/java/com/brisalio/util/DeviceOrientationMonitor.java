package com.brisalio.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Provides information about the devices physical orientation. And
 * in the event that information about gravity is needed, it
 * provides that as well.
 */
@TargetApi(9)
public class DeviceOrientationMonitor implements SensorEventListener {

    /**
     * Created lazily by get() and then shared for the life of the process.
     */
    private static DeviceOrientationMonitor instance;

    /**
     * Minimum difference between the X and Y components of gravity
     * required before the orientation switches.
     */
    private static final float ORIENTATION_THRESHOLD = 2.0f;

    /**
     * Listeners may be added before onResume is called; they are kept
     * here and notified once sensor updates arrive.
     */
    private final CopyOnWriteArraySet<OrientationListener> orientationListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<GravityListener> gravityListeners = new CopyOnWriteArraySet<>();


    public interface OrientationListener {
        /**
         * Notification that the device has changed between landscape or portrait mode.
         */
        void onOrientationUpdate(Orientation orientation);
    }

    public interface GravityListener {
        /**
         * Notification that the device has been moved or rotated.
         */
        void onGravityUpdate(float gX, float gY, float gZ);
    }


    private final Context context;

    private int activeListeners;

    private Orientation deviceOrientation = Orientation.PORTRAIT;


    /**
     * get() always passes the application context, so the stored context is never an activity.
     */
    private DeviceOrientationMonitor(Context context) {
        this.context = context;
    }


    /**
     * Retrieve the singleton instance for DeviceOrientationMonitor.
     *
     * @param context Application or activity's context that verifies the
     *                singleton and provides access to the SensorManager.
     */
    public static DeviceOrientationMonitor get(Context context) {
        // Only the first call's context is used; later calls return the existing instance whatever
        // context they pass.
        if (instance == null)
            instance = new DeviceOrientationMonitor(context.getApplicationContext());

        return instance;
    }


    /**
     * Add a listener to notify when the device has changed Orientation.
     */
    public boolean addOrientationListener(OrientationListener listener) {
        return orientationListeners.add(listener);
    }

    /**
     * Remove a listener.
     */
    public boolean removeOrientationListener(OrientationListener listener) {
        return orientationListeners.remove(listener);
    }


    /**
     * Add a listener to notify when the direction of gravity has changed.
     */
    public boolean addGravityListener(GravityListener listener) {
        return gravityListeners.add(listener);
    }

    /**
     * Remove a listener.
     */
    public boolean removeGravityListener(GravityListener listener) {
        return gravityListeners.remove(listener);
    }


    /**
     * Reference counted: each call must be paired with a later onPause. The sensor is registered
     * only when the count goes from 0 to 1.
     */
    public void onResume() {
        // Register the gravity sensor.
        boolean firstListener = (activeListeners++ == 0);

        if (firstListener) {
            // First active listener, so hook up to the gravity sensor.
            SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Must follow a matching onResume. The sensor is unregistered only when the count returns to
     * 0.
     */
    public void onPause() {
        // Unregister the gravity sensor when the activity pauses.
        boolean lastListener = (--activeListeners == 0);

        if (lastListener) {
            // Last active listener, so detach from the gravity sensor.
            SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensors.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Starting from the last reported orientation gives hysteresis: a switch needs the other
        // axis to lead by more than ORIENTATION_THRESHOLD. In portrait, gX 8 and gY 5.5 differ by
        // 2.5 and switch to landscape; gX 7 and gY 5.5 differ by 1.5 and stay portrait.
        Orientation curOrientation = deviceOrientation;

        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            float gX = event.values[0];
            float gY = event.values[1];
            float gZ = event.values[2];

            // values[0..2] are gravity along the device X, Y and Z axes. Each switch also needs
            // its own axis to be positive, so negative gX never switches to landscape.
            if (gX > 0 && curOrientation == Orientation.PORTRAIT && gX - gY > ORIENTATION_THRESHOLD) {
                curOrientation = Orientation.LANDSCAPE;

            } else if (gY > 0 && curOrientation == Orientation.LANDSCAPE && gY - gX > ORIENTATION_THRESHOLD) {
                curOrientation = Orientation.PORTRAIT;
            }

            // Notify listeners of gravity changes.
            for (GravityListener listener : gravityListeners) {
                listener.onGravityUpdate(gX, gY, gZ);
            }
        }

        // Orientation listeners fire only on an actual change, not on every sensor event.
        if (curOrientation != deviceOrientation) {
            // Notify listeners of orientation changes.
            deviceOrientation = curOrientation;

            // CopyOnWriteArraySet iterates over a snapshot, so a listener may add or remove
            // listeners during this loop without a ConcurrentModificationException.
            for (OrientationListener listener : orientationListeners) {
                listener.onOrientationUpdate(deviceOrientation);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Unused. But required in order to register listener.
    }


    /**
     * Orientation is set to the direction the screen should 'rotate' to.
     * If you want to know which way gravity is actually pulling things,
     * set up a GravityListener.
     */
    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

}
