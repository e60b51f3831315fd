package com.solvadex.zmartremote.pro;

import java.lang.reflect.Field;

/**
 * Test support: Robolectric keeps one class loader across tests, so the app's singletons (which hold a context and
 * open database helpers) are cleared before each test to start it like a fresh app.
 */
public final class ZRTestSupport {
	private static final String[][] SINGLETONS = {
		{"domain.ZRIRDevice", "_sharedInstance", "mContext"},
		{"domain.ZRAudioPlayer", "playPCMThread"},
		{"domain.ZRIRCodesModelController", "_sharedInstance"},
		{"domain.ZRRoomRemoteController", "allRooms"},
		{"database.ZRDBOpenHelper", "instance"},
		{"database.ZRO1RDBOpenHelper", "instance", "delegate"},
		{"service.ZRHeadsetPlugStateService", "headsetPlugReceiver"},
		{"service.ZRScreenOrientationService", "_sharedInstance", "delegate"},
		{"service.ZRInAppBillingService", "mHelper"},
	};

	private ZRTestSupport() { }

	public static void resetApp() {
		try {
			for (String[] singleton : SINGLETONS) {
				Class<?> c = Class.forName("com.solvadex.zmartremote.pro." + singleton[0]);
				for (int i = 1; i < singleton.length; i++) {
					Field f = c.getDeclaredField(singleton[i]);
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
