package com.fenverex.timr.teamtracking;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Manages the access to the acceleration sensor.
 * Is used to control the shake-to-break function.
 */
public class ShakeManager {

	private SensorManager mSensorManager;
	private double mAccel;
	private double mAccelCurrent;
	private double mAccelLast;

	/**
	 * Last and current start at gravity, so a first reading at rest gives a delta near 0 instead
	 * of a jump of about 9.8.
	 */
	public ShakeManager(Activity activity) {
		mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

		mAccel = 0.00f;
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
	}

	/**
	 * Register a listener to shake events.
	 * 
	 * @param listener
	 */
	public void registerShakeListener(final SensorEventListener listener) {
		mSensorManager.registerListener(listener,
				mSensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Unregister the listener to shake events.
	 * 
	 * @param listener
	 */
	public void unregisterListener(SensorEventListener listener) {		
		mSensorManager.unregisterListener(listener);
	}

    /**
     * Calculate the acceleration.
     * 
     * @param x value of acceleration sensor at the x axis
     * @param y value of acceleration sensor at the y axis
     * @param z value of acceleration sensor at the z axis
     * @return value of acceleration
     */
	public double calculateAcceleration(double x, double y, double z) {
		// Fast L Pass Filter
		mAccelLast = mAccelCurrent;
		mAccelCurrent = Math.sqrt(x * x + y * y + z * z);
		double delta = mAccelCurrent - mAccelLast;
		// Keeps 0.9 of the previous value and adds the change in magnitude. For example, 2.0 with
		// a delta of 0.5 gives 2.3; a device held still decays toward 0.
		mAccel = mAccel * 0.9f + delta;
		return mAccel;
	}
}
