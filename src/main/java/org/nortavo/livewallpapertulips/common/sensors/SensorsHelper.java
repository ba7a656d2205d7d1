/*
 * Listens to the rotation-vector sensor and keeps the latest tilt, roll and heading in volatile
 * fields, so a renderer thread can read them while sensor callbacks write them. start registers
 * only when the device has that sensor, and stop unregisters this listener. The matrix and
 * orientation arrays are reused for every event instead of being allocated each time.
 */
package org.nortavo.livewallpapertulips.common.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The device's orientation from its rotation sensor, in radians: X the tilt (0 lying flat, pi/2
 * upright), Y the roll and Z the heading.
 */
public class SensorsHelper implements SensorEventListener {
    private final SensorManager sensorManager;
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private volatile float rotX;
    private volatile float rotY;
    private volatile float rotZ;

    public SensorsHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            // SENSOR_DELAY_GAME asks for a fast event rate; without a rotation-vector sensor
            // nothing is registered and all three getters stay at 0.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The rotation vector becomes a 3x3 matrix, and getOrientation then writes azimuth, pitch
        // and roll into orientation[0..2]. rotationMatrix[8] is the cosine of the tilt, clamped so
        // rounding past 1 cannot make acos return NaN. Example: lying flat gives 1 and a tilt of
        // 0, while upright gives 0 and pi/2.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, orientation);
        // The angle between the screen's normal and the sky.
        rotX = (float) Math.acos(Math.max(-1f, Math.min(1f, rotationMatrix[8])));
        // Roll is orientation[2] and heading is orientation[0]; the pitch that getOrientation
        // returns is not used.
        rotY = orientation[2];
        rotZ = orientation[0];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }
}
