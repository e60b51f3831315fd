/*
 * Tracks whether a headset is plugged in so other code can ask through the static isAttached
 * method. On creation the service builds an inner receiver, which seeds its flag from the
 * speakerphone state and registers itself for headset plug broadcasts. Later broadcasts update the
 * flag. onDestroy unregisters the receiver and clears the static reference.
 */
package com.solvadex.zmartremote.pro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

public class ZRHeadsetPlugStateService extends Service {

	
	/**
	 * Static so isAttached can read it without a service instance; it is null before onCreate and
	 * after onDestroy.
	 */
	private static ZRHeadsetPlugReceiver headsetPlugReceiver = null;
	
	public ZRHeadsetPlugStateService() {
		super();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		registerHeadsetPlugReceiver();
	}
	
	private void registerHeadsetPlugReceiver() {
		// The receiver's constructor performs the registration, so the unregisterReceiver call in
		// onDestroy pairs with this line.
		headsetPlugReceiver = new ZRHeadsetPlugReceiver(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(headsetPlugReceiver);
		headsetPlugReceiver = null;
		super.onDestroy();
	}
	
	/**
	 * Reports true when no receiver exists (yet, or after onDestroy), because the read fails and
	 * the default stays.
	 */
	public static boolean isAttached() {
		boolean result = true;
		
		try {
			result = headsetPlugReceiver.attached;
		} catch (Exception e) {
		}
		
		return result;
	}
	
	public class ZRHeadsetPlugReceiver extends BroadcastReceiver {
		public Context mContext;
		public boolean attached;
		
		public ZRHeadsetPlugReceiver(Context context) {
			mContext = context;
			
			AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			// This is only a starting guess until the first plug broadcast arrives: attached
			// unless the speakerphone is on.
			attached = (!(audioManager.isSpeakerphoneOn()));
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			
			mContext.registerReceiver(this, intentFilter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A state of 0 means unplugged and 1 means plugged; any other value, or a missing
			// extra, leaves the flag unchanged.
			if(intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0)
					attached = false;
				else if (intent.getIntExtra("state", 0) == 1)
					attached = true;
			}
		}
	}
}
