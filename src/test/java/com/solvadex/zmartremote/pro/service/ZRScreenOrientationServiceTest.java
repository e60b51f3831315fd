/*
 * Tests that the orientation service started by the main activity follows the phone. An open room
 * grid turns to reverse portrait when the accelerometer's y reading shows the phone upside down,
 * and ignores a small reading. It returns to portrait when upright, and no sensor listener is left
 * once the grid pauses. setUp registers an accelerometer with the shadow sensor manager; tilt
 * sends events to the listeners registered there.
 */
package com.solvadex.zmartremote.pro.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.solvadex.zmartremote.pro.ZRTestSupport;
import com.solvadex.zmartremote.pro.activity.ZRMainActivity;
import com.solvadex.zmartremote.pro.activity.ZRRoomGridActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The open screen follows the phone upside down and back. */
@RunWith(RobolectricTestRunner.class)
public class ZRScreenOrientationServiceTest {
	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void setUp() {
		ZRTestSupport.resetApp();
		Application app = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		// The accelerometer is added so that a listener registered for it receives the events that
		// tilt sends.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
	}

	private void tilt(float gravityAlongY) {
		// One event with gravity only along y, x and z at 0, and a fixed timestamp.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, gravityAlongY, 0 }).setTimestamp(1).build());
	}

	@Test
	public void openScreenTurnsUpsideDownWithThePhoneAndBack() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(ZRMainActivity.class).setup();
		shadowOf(app).getNextStartedService(); // the headset-plug service
		// The second service the main activity starts must be the orientation service.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ZRScreenOrientationService.class.getName(), started.getComponent().getClassName());
		// The shadow only records the start, so the service is built from that intent and its
		// create and start steps are run directly.
		Robolectric.buildService(ZRScreenOrientationService.class, started).create().startCommand(0, 1);

		ActivityController<ZRRoomGridActivity> rooms = Robolectric.buildActivity(ZRRoomGridActivity.class).setup();
		// Gravity of -9.8 along y means the phone is upside down.
		tilt(-9.8f);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, rooms.get().getRequestedOrientation());
		tilt(2f); // tilted or flat: no change
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, rooms.get().getRequestedOrientation());
		// Full gravity along +y means the phone is upright again.
		tilt(9.8f);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rooms.get().getRequestedOrientation());

		// Pausing the grid must leave no listener on the sensor manager.
		rooms.pause();
		assertTrue(sensors.getListeners().isEmpty());
	}
}
