/*
 * A full-screen splash that reads the activation status and starts background services. It always
 * starts the headset-plug and orientation services, and the billing service only when the status
 * is 2. After SPLASH_TIME it opens the room grid for activated users and the activation flow for
 * everyone else.
 */
package com.solvadex.zmartremote.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.domain.ZRUserAccountManager;
import com.solvadex.zmartremote.pro.service.ZRHeadsetPlugStateService;
import com.solvadex.zmartremote.pro.service.ZRInAppBillingService;
import com.solvadex.zmartremote.pro.service.ZRScreenOrientationService;

public class ZRMainActivity extends ZRActivity {
	/**
	 * Splash delay in milliseconds before the next screen opens.
	 */
	private final static long SPLASH_TIME = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.activity_zrmain);

		// Handler
		Handler handler = new Handler();

		// check activation status
		int userStatusCode = ZRUserAccountManager.getActivationStatus(this);

		// 2 = activated
		if (userStatusCode == 2) {
			// go to rooms
			Intent headsetPlugStateIntent = new Intent(this, ZRHeadsetPlugStateService.class);
			startService(headsetPlugStateIntent);

			Intent screenOrientationIntent = new Intent(this, ZRScreenOrientationService.class);
			startService(screenOrientationIntent);
			
			Intent billingIntent = new Intent(this, ZRInAppBillingService.class);
			startService(billingIntent);

			// The next screen opens after one second through the handler; this activity does not
			// finish itself here.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(ZRMainActivity.this,
							ZRRoomGridActivity.class));
				}
			}, SPLASH_TIME);
		} else {
			// go to activation
			Intent headsetPlugStateIntent = new Intent(this, ZRHeadsetPlugStateService.class);
			startService(headsetPlugStateIntent);

			Intent screenOrientationIntent = new Intent(this, ZRScreenOrientationService.class);
			startService(screenOrientationIntent);


			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(ZRMainActivity.this,
							ZRActivationOneActivity.class));
				}
			}, SPLASH_TIME);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
