/*
 * Base screen that logs each lifecycle step under its runtime class name. While in front, it is
 * the orientation delegate, so ZRScreenOrientationService sets its requested orientation through
 * applyNewOrientation. The service starts in onResume and stops in onPause, so only the resumed
 * screen follows it.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.Activity;
import android.os.Bundle;

import com.solvadex.zmartremote.pro.service.ZRScreenOrientationService;
import com.solvadex.zmartremote.pro.service.ZRScreenOrientationServiceDelegate;
import com.crashlytics.android.Crashlytics;

/**
 * Base of the app's plain screens: logs its lifecycle and follows the orientation service
 * while in front (twin of ZRListActivity).
 */
public class ZRActivity extends Activity implements ZRScreenOrientationServiceDelegate {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Crashlytics.log(getClassName() + " onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Crashlytics.log(getClassName() + " onDestroy");
	}

	@Override
	public void applyNewOrientation(int orientation) {
		setRequestedOrientation(orientation);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Crashlytics.log(getClassName() + " onResume");

		// The delegate is set before start, so the running service reports to this screen.
		// Exceptions from start are ignored and do not stop the screen from resuming.
		ZRScreenOrientationService.setDelegate(this);
		try {
			ZRScreenOrientationService.sharedInstance().start();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		Crashlytics.log(getClassName() + " onPause");

		try {
			ZRScreenOrientationService.sharedInstance().stop();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the runtime subclass's full name, such as ZRAddRoomActivity's, not this base
	 * class's.
	 */
	String getClassName() {
		return getClass().getName();
	}
}
