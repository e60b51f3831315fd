/*
 * Checks the launcher's start: which services it starts and in what order, that billing stays off
 * before activation, and that the activation screen follows only after main-looper time passes,
 * with the splash kept out of the back stack.
 */
package com.solvadex.zmartremote.pro;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.solvadex.zmartremote.pro.activity.ZRActivationOneActivity;
import com.solvadex.zmartremote.pro.activity.ZRMainActivity;
import com.solvadex.zmartremote.pro.service.ZRHeadsetPlugStateService;
import com.solvadex.zmartremote.pro.service.ZRScreenOrientationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZRStartTest {

	@Before
	public void setUp() {
		// Clears the app's static singletons, so state left by earlier tests in the shared class
		// loader does not leak into this one.
		ZRTestSupport.resetApp();
	}

	@Test
	public void launcherStartsServicesAndOpensActivationWhenNotActivated() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ZRMainActivity splash = Robolectric.buildActivity(ZRMainActivity.class).setup().get();

		// Started services are read from a queue in order, so these two lines also fix the headset
		// service before the orientation service.
		assertEquals(ZRHeadsetPlugStateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(ZRScreenOrientationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull("billing starts only once activated", shadowOf(app).getNextStartedService());

		// Nothing is started while the splash is being created; the next screen comes only after
		// one second of main-looper time.
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ZRActivationOneActivity.class.getName(), next.getComponent().getClassName());
		// the splash keeps out of the history, so Back from the next screen does not land on it
		assertEquals(ActivityInfo.FLAG_NO_HISTORY, app.getPackageManager().getActivityInfo(splash.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY);
	}
}
