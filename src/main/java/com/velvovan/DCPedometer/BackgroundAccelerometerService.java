/*
 * Listens to the default accelerometer at game rate, removes gravity with a low-pass filter and
 * broadcasts the remaining linear acceleration locally under RECEIVE_ACC_READINGS, with extras
 * AccX, AccY and AccZ. Listening begins in onStartCommand and ends in onDestroy, and binding
 * returns no interface.
 */
package com.velvovan.DCPedometer;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

public class BackgroundAccelerometerService extends Service implements SensorEventListener
{
    public static final String RECEIVE_ACC_READINGS = "com.velvovan.DCPedometer.RECEIVE_ACC_READINGS";

	private SensorManager mSensorManager = null;
	/**
	 * Share of the previous gravity estimate kept on each reading; the new reading contributes
	 * 0.18.
	 */
	private static final float mFilteringFactor = 0.82f;
	private float[] mGravity = new float[3];
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		
		// START_STICKY asks the system to recreate the service after it is killed, calling
		// onStartCommand again with a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Gravity starts at zero, so after the first reading 0.82 of gravity is still reported as
		// linear acceleration until the estimate settles.
		mGravity[0] = (mFilteringFactor * mGravity[0]) + ((1.0f - mFilteringFactor) * event.values[0]);
		mGravity[1] = (mFilteringFactor * mGravity[1]) + ((1.0f - mFilteringFactor) * event.values[1]);
		mGravity[2] = (mFilteringFactor * mGravity[2]) + ((1.0f - mFilteringFactor) * event.values[2]);

		float[] linearaccel = new float[3];
		linearaccel[0] = event.values[0] - mGravity[0];
		linearaccel[1] = event.values[1] - mGravity[1];
		linearaccel[2] = event.values[2] - mGravity[2];

		Intent intent = new Intent(RECEIVE_ACC_READINGS);
		intent.putExtra("AccX", linearaccel[0]);
		intent.putExtra("AccY", linearaccel[1]);
		intent.putExtra("AccZ", linearaccel[2]);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
