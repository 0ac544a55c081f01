/*
 * Listens to the device's orientation sensor on behalf of a FlockWallpaper and keeps the latest
 * azimuth, pitch and roll readings in fields that other code reads. setEnabled registers or
 * unregisters this listener through the wallpaper's SensorManager. onSensorChanged overwrites the
 * three angles on each event.
 */
package com.meltanor.winter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerometerReader implements SensorEventListener {
	
	private final static int AZIMUTH = 0;
	private final static int PITCH = 1;
	private final static int ROLL = 2;
	protected float mAzimuth;
	protected float mPitch;
	protected float mRoll;
	protected boolean mEnabled;

	private FlockWallpaper mWallpaper;
	
	public AccelerometerReader(FlockWallpaper wallpaper) {
		
		mWallpaper = wallpaper;
		mEnabled = false;
	}
	
	/**
	 * Acts only when the requested state differs from the current one, so repeated calls with the
	 * same value do nothing; it returns true in every case.
	 */
	public boolean setEnabled(boolean enabled) {
		
		if (enabled != mEnabled) {
			SensorManager sensorManager;
			sensorManager = (SensorManager) mWallpaper.getSystemService(Context.SENSOR_SERVICE);	

			if (enabled) {
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
				mEnabled = true;
			} else {
				sensorManager.unregisterListener(this);
				mEnabled = false;
			}
		}
		
		return true;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// Indices 0, 1 and 2 of the orientation event hold azimuth, pitch and roll.
		mAzimuth = event.values[AZIMUTH];
		mPitch = event.values[PITCH];
		mRoll = event.values[ROLL];
	}

}
