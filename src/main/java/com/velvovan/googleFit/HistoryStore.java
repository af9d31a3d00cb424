/*
 * Connects Unity to the Google Fit History API through static methods that report back only by
 * sending messages to the Unity object named in initialize. authorizePermission builds one shared
 * GoogleApiClient and connects it. A connection failure that can be resolved opens
 * IntentBridgeActivity, whose outcome returns through forwardActivityResult to reconnect or report
 * failure. The read and write methods turn ISO-8601 strings into epoch milliseconds with one
 * shared formatter and use the shared client, so they depend on authorization having built it.
 * Read replies start with the caller's guid so Unity can match each reply to its request.
 */
package com.velvovan.googleFit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.unity3d.player.UnityPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HistoryStore {
	
    /**
     * Built at most once by buildFitnessClient and never set back to null here, so
     * disconnectClient leaves it ready for connectClient to reuse.
     */
    protected static GoogleApiClient mClient = null;
    
    /**
     * Receiver of every UnitySendMessage in this class; it stays empty until initialize is called.
     */
    protected static String mGameObjectName = "";
    /**
     * Package name written into the data source of inserted steps, so setBundleId should run
     * before writeSteps.
     */
    protected static String mTargetBundleId = ""; 
    
    /**
     * Pattern parses and formats ISO-8601 with a zone offset such as "2020-01-31T08:00:00+09:00".
     * SimpleDateFormat is not thread-safe and the result callbacks use this instance too, so each
     * use holds its lock.
     */
    protected final static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    
    public static void initialize(String gameObjectName) {
    	mGameObjectName = gameObjectName;
    }
    
    public static void setBundleId(String bundleId) {
        mTargetBundleId = bundleId;
    }
    
    /**
     * The read and write methods do not check this themselves, so callers are expected to check it
     * first.
     */
    public static boolean isDataAvailable() {
        return mClient != null && mClient.isConnected(); 
    }

    // ------------------------------------------------------------------------------------------------
    // Methods to communicate with Unity
    
    public static void authorizePermission() {
    	Log.d("HistoryReader", "authorizePermission");
        // checkPermission returns true, so both steps always run; buildFitnessClient returns early
        // once a client exists, so later calls only reconnect when needed.
        if (checkPermission()) {
            buildFitnessClient();
        	connectClient();
        }
    }
    
    public static void readSteps(final String guid, String startDate, String endDate) {
    	long nStart = dateToUnixTimeStamp(startDate);
        long nEnd = dateToUnixTimeStamp(endDate);
        // A parse failure yields 0, so an unparsable date or an end before the start is
        // answered without calling the API.
        if (nStart > nEnd || nStart == 0 || nEnd == 0) {
            UnityPlayer.UnitySendMessage(mGameObjectName, "OnReceivedSteps", guid + "|0");
        } else {
            DataReadRequest req = new DataReadRequest.Builder()
            		.setTimeRange(nStart, nEnd, TimeUnit.MILLISECONDS)
            		.read(DataType.TYPE_STEP_COUNT_DELTA)
            		.build();

            // The reply is sent from the result callback, after readSteps has already returned.
            Fitness.HistoryApi.readData(mClient, req).setResultCallback(new ResultCallback<DataReadResult>() {
                @Override
                public void onResult(DataReadResult dataReadResult) {
                    // The reply grows by one "|start;end;value" entry per field of each data
                    // point, with times formatted in the formatter's default zone, for example
                    // "g|<start>;<end>;<steps>".
                    String msg = guid;
                    DataSet dataSet = dataReadResult.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
                    // With no data points the reply is the bare guid, with no "|0" appended.
                    for (DataPoint dp : dataSet.getDataPoints()) {
                        Date date_start = new Date(dp.getStartTime(TimeUnit.MILLISECONDS));
                        Date date_end = new Date(dp.getEndTime(TimeUnit.MILLISECONDS));
                        for(Field field : dp.getDataType().getFields()) {
                            // Same lock as dateToUnixTimeStamp, because both use the one
                            // formatter.
                            synchronized (mDateFormat) {
                                msg += "|" + mDateFormat.format(date_start) + ";" + mDateFormat.format(date_end) + ";" + dp.getValue(field);
                            }
                        }
                    }
                    
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnReceivedSteps", msg);
                }
            });
        }
    }
    
    public static void readTotalSteps(final String guid, String startDate, String endDate) {
    	long nStart = dateToUnixTimeStamp(startDate);
        long nEnd = dateToUnixTimeStamp(endDate);
        // Same range check as readSteps.
        if (nStart > nEnd || nStart == 0 || nEnd == 0) {
            UnityPlayer.UnitySendMessage(mGameObjectName, "OnReceivedTotalSteps", guid + "|0");
        } else {
            // One bucket spanning the whole range gives a single aggregate. The dates carry whole
            // seconds, and a span in seconds fits an int for up to 68 years.
            DataReadRequest req = new DataReadRequest.Builder()
        		.aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
        		.bucketByTime((int) TimeUnit.MILLISECONDS.toSeconds(nEnd - nStart), TimeUnit.SECONDS)
        		.setTimeRange(nStart, nEnd, TimeUnit.MILLISECONDS)
        		.build();
            
            Fitness.HistoryApi.readData(mClient, req).setResultCallback(new ResultCallback<DataReadResult>() {
                @Override
                public void onResult(DataReadResult dataReadResult) {
                    // Sums every field of every point in every bucket; with the single bucket this
                    // is the range total, and an empty result gives "guid|0".
                    int steps = 0;
                    for (Bucket bucket : dataReadResult.getBuckets()) {
                        DataSet dataSet = bucket.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
                        for (DataPoint dp : dataSet.getDataPoints()) {
                            for(Field field : dp.getDataType().getFields()) {
                                steps += dp.getValue(field).asInt();
                            }
                        }
                    }
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnReceivedTotalSteps", guid + "|" + steps);
                }
            });
        }

    }
    
    public static void writeSteps(String startDate, String endDate, String steps) {
    	long nStart = dateToUnixTimeStamp(startDate);
        long nEnd = dateToUnixTimeStamp(endDate);
        if (nStart > nEnd || nStart == 0 || nEnd == 0) {
        	// Unlike the read methods, an invalid range is reported with a fixed text instead of a
        	// guid.
        	UnityPlayer.UnitySendMessage(mGameObjectName, "OnWriteStepsResult", "Invalid datetime");
        } else {
        	// A raw source for step deltas, attributed to mTargetBundleId rather than to a device.
        	DataSource dataSource = new DataSource.Builder()
	        	.setAppPackageName(mTargetBundleId)
	        	.setDataType(DataType.TYPE_STEP_COUNT_DELTA)
	        	.setType(DataSource.TYPE_RAW)
	        	.build();
		
			DataSet dataSet = DataSet.create(dataSource);
			
			DataPoint point = dataSet.createDataPoint().setTimeInterval(nStart, nEnd, TimeUnit.MILLISECONDS);
			// A non-numeric steps string throws NumberFormatException here, so nothing is inserted
			// and no reply is sent.
			point.getValue(Field.FIELD_STEPS).setInt(Integer.parseInt(steps));
			dataSet.add(point);
			// Blocks the calling thread for up to one minute; the reply is the status's string
			// form whether the insert succeeded, failed or timed out.
			Status status = Fitness.HistoryApi.insertData(mClient, dataSet).await(1, TimeUnit.MINUTES);
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnWriteStepsResult", status.toString());
        }
    }
    
    // ------------------------------------------------------------------------------------------------
    // Methods for managing the fitness client
    
    protected static void buildFitnessClient() {
    	// Without a current Unity activity no client is built, so the following connectClient call
    	// does nothing and Unity gets no reply.
    	if (mClient != null) return;
    	if (UnityPlayer.currentActivity == null) return;
        if (checkPermission()) {
            mClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
            	.addApi(Fitness.HISTORY_API)
	            .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
            	.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            		@Override
            		public void onConnected(Bundle bundle) {
            			Log.d("HistoryReader", "Connected!!!");
            			// Sent on every connection, including the reconnect after a resolution
            			// succeeds.
            			UnityPlayer.UnitySendMessage(mGameObjectName, "OnAuthorizeSuccess", "");
            		}
            		@Override
            		public void onConnectionSuspended(int i) {
            			Log.d("HistoryReader", "Connect suspended");
            		}
            	})
            	.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            		@Override
            		public void onConnectionFailed(ConnectionResult result) {
            			Log.d("HistoryReader", "Connect failed (" + result.getErrorMessage() + ") " + result.toString());
            			// A resolvable failure is handed to the bridge activity, which shows the
            			// resolution and passes its outcome to forwardActivityResult. Any other
            			// failure reports only the numeric error code.
            			if (result.hasResolution()) {
            				IntentBridgeActivity.launchIntentBridge(UnityPlayer.currentActivity, result.getResolution());
            			} else {
            				UnityPlayer.UnitySendMessage(mGameObjectName, "OnAuthorizeFailed", Integer.toString(result.getErrorCode()));
            			}
            		}
            	})
            	.build();
        }
    }
    
    protected static void connectClient() {
    	// Does nothing before a client has been built.
    	if (mClient == null) return;
        if (!mClient.isConnected()) { 
            mClient.connect();
        }
    }
    
    protected static void disconnectClient() {
    	if (mClient == null) return;
        if (mClient.isConnected()) { 
            mClient.disconnect();
        }
    }
    
    protected static boolean checkPermission() {
        return true;    // assume permission always set to true
    }
    
    /**
     * Returns epoch milliseconds, or 0 when parsing fails; every caller treats 0 as invalid, so
     * the epoch instant itself cannot be used as a range bound.
     */
    protected static long dateToUnixTimeStamp(String date) {
        long rcTimeStamp = 0;
        try {
            synchronized (mDateFormat) {
                Date dateData = mDateFormat.parse(date);
                rcTimeStamp = dateData.getTime();
            }
        } catch (ParseException e) {
        	Log.d("HistoryReader", "Failed to parse date: " + date);
            e.printStackTrace();
        }
        return rcTimeStamp;
    }

    /**
     * requestCode is ignored. On success the client reconnects, and the connection callbacks then
     * send either OnAuthorizeSuccess or another failure report.
     */
    public static void forwardActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == Activity.RESULT_OK) {
    		connectClient();
    	} else {
    		String failReason = "Unknown reason";
    		// A resolution that returns no intent, or the bridge's own failure reports, decide
    		// whether a specific reason or "Unknown reason" reaches Unity.
    		if (data != null && data.hasExtra("reason")) {
    			failReason = data.getStringExtra("reason");
    		}
    		UnityPlayer.UnitySendMessage(mGameObjectName, "OnAuthorizeFailed", failReason);
    	}
    }
}
