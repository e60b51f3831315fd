package com.solvadex.zmartremote.pro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Test support: Robolectric keeps one class loader across tests, so the app's singletons (which hold a context and
 * open database helpers) are cleared before each test to start it like a fresh app.
 */
public final class ZRTestSupport {
	/**
	 * Each row names a class under com.solvadex.zmartremote.pro, followed by the static fields to
	 * clear.
	 */
	private static final String[][] SINGLETONS = {
		{"domain.ZRIRDevice", "_sharedInstance", "mContext"},
		{"domain.ZRIRCodesModelController", "_sharedInstance"},
		{"domain.ZRRoomRemoteController", "allRooms"},
		{"database.ZRDBOpenHelper", "instance"},
		{"database.ZRO1RDBOpenHelper", "instance", "delegate"},
		{"service.ZRHeadsetPlugStateService", "headsetPlugReceiver"},
		{"service.ZRScreenOrientationService", "_sharedInstance", "delegate"},
		{"service.ZRInAppBillingService", "mHelper", "helperReady", "mIsPremium"},
	};

	private ZRTestSupport() { }

	/**
	 * ZRAudioPlayer's playback thread (static) spins until a newer player replaces it; the last one is ended as a
	 * process end would (a null AudioTrack makes its loop throw, which ends it).
	 */
	public static void endAudioPlayerThread() throws ReflectiveOperationException, InterruptedException {
		Class<?> player = Class.forName("com.solvadex.zmartremote.pro.domain.ZRAudioPlayer");
		Field runnableField = player.getDeclaredField("playPCMRunnable");
		Field threadField = player.getDeclaredField("playPCMThread");
		runnableField.setAccessible(true);
		threadField.setAccessible(true);
		Object runnable = runnableField.get(null);
		Thread thread = (Thread) threadField.get(null);
		if (runnable != null && thread != null) {
			Field track = runnable.getClass().getDeclaredField("audioTrack");
			Field state = runnable.getClass().getDeclaredField("state");
			track.setAccessible(true);
			state.setAccessible(true);
			track.set(runnable, null);
			// With the state set to PLAY, the loop goes on to use the track it just lost.
			// Enum.valueOf throws if there is no PLAY constant.
			state.set(runnable, Enum.valueOf(state.getType().asSubclass(Enum.class), "PLAY"));
			// Waits at most 2 s. The fields below are cleared whether or not the thread ended.
			thread.join(2000);
		}
		runnableField.set(null, null);
		threadField.set(null, null);
	}

	public static void resetApp() {
		try {
			for (String[] singleton : SINGLETONS) {
				Class<?> c = Class.forName("com.solvadex.zmartremote.pro." + singleton[0]);
				for (int i = 1; i < singleton.length; i++) {
					Field f = c.getDeclaredField(singleton[i]);
					f.setAccessible(true);
					// A primitive boolean field cannot take null, so it is set to false instead.
					f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
				}
			}
			// Runs after the singletons are cleared. Any reflective failure fails test setup.
			endAudioPlayerThread();
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first view under v that shows this text (line breaks left out), or null. */
	public static View viewWithText(View v, String text) {
		// Depth first, with children in order; the first exact match wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().replace("\n", "").equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
