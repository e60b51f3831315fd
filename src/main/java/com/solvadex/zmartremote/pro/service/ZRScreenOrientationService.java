/*
 * Derives portrait or upside-down portrait from the accelerometer's y axis. start registers this
 * service as a sensor listener and stop removes it. Each qualifying reading is stored in a static
 * field, sent as a broadcast with a "ZRScreenOrientation" extra, and passed to the static delegate
 * if one is set. getOrientation returns the last stored value.
 */
package com.solvadex.zmartremote.pro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

public class ZRScreenOrientationService extends Service implements SensorEventListener {
	/**
	 * Holds the last orientation chosen. It keeps the int default until a reading first passes a
	 * threshold.
	 */
	private static int mOrientation;
	private static SensorManager mSensorManager;
	private static ZRScreenOrientationService _sharedInstance = null;
	private static ZRScreenOrientationServiceDelegate delegate;

    public ZRScreenOrientationService() {}
    
    public static synchronized ZRScreenOrientationService sharedInstance() 
    {
        // Returns the instance stored by onCreate once the service is running; otherwise it
        // creates a new instance directly.
        if (_sharedInstance == null) 
            _sharedInstance = new ZRScreenOrientationService();
       return _sharedInstance;
    }

	@Override 
	public void onCreate() {
	    super.onCreate();

	    // Replaces any instance made by sharedInstance, so later callers get the instance the
	    // system created.
	    _sharedInstance = this;
	}
	

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
	public void start () {
		// stop uses the manager stored here, so start must run before stop.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, accelerometer , SensorManager.SENSOR_DELAY_NORMAL);
		
	}
	
	public void stop () {
		 mSensorManager.unregisterListener(this);
	}
	
	@Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // The y value is acceleration in m/s². Held upright it reads about 9.8, which is above
            // 5, giving portrait. Upside down it reads about -9.8, giving reverse portrait. Flat
            // or sideways it falls between -5 and 5, so nothing changes and the previous
            // orientation stays.
            float yY = event.values[1];

            if (yY > 5) {   // Portrait orientation
            	mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            	Intent intent = new Intent(); 
            	intent.putExtra("ZRScreenOrientation", mOrientation);
                // The broadcast and the delegate call repeat on every sensor update past a
                // threshold, even when the orientation has not changed.
                sendBroadcast(intent);	
                if (delegate != null)
                	delegate.applyNewOrientation(mOrientation);
            }
            else if (yY < -5) {	// Up-Side down orientation
            	mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            	Intent intent = new Intent(); 
            	intent.putExtra("ZRScreenOrientation", mOrientation);
                sendBroadcast(intent);	
                if (delegate != null)
                	delegate.applyNewOrientation(mOrientation);
            }
        }       
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Static and shared by all instances; passing null stops the callbacks.
	 */
	public static void setDelegate(ZRScreenOrientationServiceDelegate obj) {
		delegate = obj;
	}
	
	public static int getOrientation () {
		return mOrientation;
	}
}
