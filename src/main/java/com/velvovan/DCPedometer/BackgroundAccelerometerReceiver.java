/*
 * Counts steps from accelerometer readings broadcast by BackgroundAccelerometerService and reports
 * them to a Unity game object by name. initialize must run first, because starting and stopping do
 * nothing while mReceiver is null. startAccelerometerUpdates starts the service, resets the shared
 * static detector state and registers the receiver for local broadcasts. Each reading feeds a fast
 * and a slow exponential average of the magnitude. A step is counted when the gap between them
 * rises past the up limit, and falling below the down limit re-arms detection.
 * stopAccelerometerUpdates sends the final count unless suppressed, then unregisters and stops the
 * service.
 */
package com.velvovan.DCPedometer;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.unity3d.player.UnityPlayer;

public class BackgroundAccelerometerReceiver extends BroadcastReceiver
{
	protected static BackgroundAccelerometerReceiver mReceiver = null;
	protected static String mGameObjectName = "";
	/**
	 * Minimum milliseconds between processed readings; readings that arrive sooner are dropped
	 * without updating mLastUpdate.
	 */
	protected static long mAccelerometerUpdateInterval = 33;
	protected static boolean mSuppressBackgroundMsg = false;
	protected static float mDownLimit = 0;
	protected static float mUpLimit = 0;
	protected static float mFactorHigh = 0;
	protected static float mFactorLow = 0;
	
	/**
	 * True from the moment a step is counted until the gap falls below mDownLimit, so one swing
	 * cannot count twice.
	 */
	protected static boolean mMovedUp = false;
	protected static double mHigherMagnitude = 0;
	protected static double mLowerMagnitude = 0;	
	protected static long mLastUpdate = 0;
	
	protected static int mAccumulatedSteps = 0;

	public static void initialize(String gameobjectname,float downlimit,float uplimit,float factorLow,float factorHigh)
	{
		mReceiver = new BackgroundAccelerometerReceiver();
		mGameObjectName = gameobjectname;
		setDownLimit(downlimit);
		setUpLimit(uplimit);
		setFactorLow(factorLow);
		setFactorHigh(factorHigh);
	}
	
	public static boolean isAccelerometerAvailable()
	{
		return UnityPlayer.currentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
	}

	public static void setDownLimit(float downlimit)
	{
		mDownLimit = downlimit;
	}

	public static void setUpLimit(float uplimit)
	{
		mUpLimit = uplimit;
	}

	public static void setFactorHigh(float factorHigh)
	{
		mFactorHigh = factorHigh;
	}

	public static void setFactorLow(float factorLow)
	{
		mFactorLow = factorLow;
	}

	public static void setAccelerometerUpdateInterval(float interval)
	{
		// Takes seconds and stores truncated milliseconds: 0.05 becomes 50.
		mAccelerometerUpdateInterval = (long)(interval * 1000.0f);
	}

	public static void setSuppressBackgroundUpdateMessage(boolean suppress)
	{
		mSuppressBackgroundMsg = suppress;
	}
	
	public static boolean isAccelerometerActive()
	{
	    ActivityManager manager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(
	    	      Context.ACTIVITY_SERVICE);
	    	    // The service counts as active if any running service has its class name.
	    	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	        if (BackgroundAccelerometerService.class.getName().equals(service.service.getClassName())) {
	    	            return true;
	    	        }
	    	    }
	    return false;
	}

	public static void startAccelerometerUpdates()
	{
		if(mReceiver != null)
		{
			if(!isAccelerometerAvailable())
			{
				sendError("Accelerometer not available");
			}
			else
			{
				UnityPlayer.currentActivity.startService(new Intent(UnityPlayer.currentActivity, BackgroundAccelerometerService.class));
				
				// Starting always clears suppression, so per-step messages are sent until
				// suppression is switched on again.
				mSuppressBackgroundMsg = false;
				mMovedUp = false;
				mHigherMagnitude = 0;
				mLowerMagnitude = 0;	
				mLastUpdate = System.currentTimeMillis();
				mAccumulatedSteps = 0;

			    IntentFilter filter = new IntentFilter();
				filter.addAction(BackgroundAccelerometerService.RECEIVE_ACC_READINGS);
				
	    		// Unregistering first keeps a repeated start from registering the same receiver
	    		// twice.
	    		LocalBroadcastManager.getInstance(UnityPlayer.currentActivity).unregisterReceiver(mReceiver);
		        LocalBroadcastManager.getInstance(UnityPlayer.currentActivity).registerReceiver(mReceiver, filter); 
			}
		}
	}

	public static void stopAccelerometerUpdates()
	{
		if(mReceiver != null)
		{
			if(!mSuppressBackgroundMsg)
			{
				sendStepDetected();
			}

		    LocalBroadcastManager.getInstance(UnityPlayer.currentActivity).unregisterReceiver(mReceiver);
		    UnityPlayer.currentActivity.stopService(new Intent(UnityPlayer.currentActivity, BackgroundAccelerometerService.class));
		}
	}

	protected static void sendStepDetected()
	{
    	UnityPlayer.UnitySendMessage(mGameObjectName, "BackgroundStepsDetected", Integer.toString(mAccumulatedSteps));
	}

	protected static void sendError(String err)
	{
    	UnityPlayer.UnitySendMessage(mGameObjectName, "BackgroundError", err);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(BackgroundAccelerometerService.RECEIVE_ACC_READINGS))
		{
			long now = System.currentTimeMillis();
			long diffTime = now - mLastUpdate;
			// Clamped to 0..1000 ms so a clock change or long pause cannot push the weights beyond
			// one second's worth.
			if(diffTime < 0) diffTime = 0;
			else if(diffTime > 1000) diffTime = 1000;
			
			if(diffTime >= mAccelerometerUpdateInterval)
			{
				// Weights scale with elapsed time: with diffTime 50 and mFactorHigh 4, factor1 is
				// 0.2, so the fast average moves a fifth of the way toward the new magnitude.
				double factor1 = 0.001 * diffTime * mFactorHigh;
				double factor2 = 0.001 * diffTime * mFactorLow;
				
				float[] values = new float[3];
				values[0] = intent.getFloatExtra("AccX", 0);
				values[1] = intent.getFloatExtra("AccY", 0);
				values[2] = intent.getFloatExtra("AccZ", 0);

				float accXY = values[0] * values[0] + values[1] * values[1];
				float accZ = values[2] * values[2];
				double magnitude = Math.sqrt(accXY + accZ);
			
				mHigherMagnitude = mHigherMagnitude * (1.0 - factor1) + (factor1 * magnitude);
				mLowerMagnitude = mLowerMagnitude * (1.0 - factor2) + (factor2 * magnitude);
				
				// Gap between the fast and slow smoothed magnitudes; rising past mUpLimit counts one step
				double diff = mHigherMagnitude - mLowerMagnitude;
				
				if(mMovedUp == false)
				{
					if(diff > mUpLimit)
					{
						mMovedUp = true;
						// The count is never reset except when updates are started again.
						++mAccumulatedSteps;
						if(!mSuppressBackgroundMsg)
						{
							sendStepDetected();
						}
					}
				}
				else
				{
					if(diff < mDownLimit)
					{
						mMovedUp = false;
					}
				}
	
				mLastUpdate = now;
			}
		}
	}
}
