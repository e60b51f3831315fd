/*
 * Runs the app's start under Robolectric and shows it as a user would see it. It builds the
 * launcher activity, lists the services that activity started, lets one second of main-looper time
 * pass so the splash starts its next screen, and builds that screen from the captured intent. It
 * then builds the room grid directly. The two print methods walk each window's view tree and write
 * out the visible text.
 */
package com.solvadex.zmartremote.pro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.activity.ZRMainActivity;
import com.solvadex.zmartremote.pro.activity.ZRRoomGridActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app from its launcher activity under Robolectric, as a user
 * would, and prints what each screen shows. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class ZRLaunch {

	@Test
	public void launch() {
		Application app = RuntimeEnvironment.getApplication();
		Activity splash = Robolectric.buildActivity(ZRMainActivity.class).setup().get();
		print("Splash", splash);
		// Drains the application's queue of started services, printing each one until none is
		// left.
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null)
			System.out.println("service started: " + service.getComponent().getShortClassName());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// A started activity is only recorded, so the activity it names is built here from that
		// same intent to show what it would display.
		print("Next screen", Robolectric.buildActivity(classOf(next), next).setup().get());
		print("Rooms (opened behind the activation check)", Robolectric.buildActivity(ZRRoomGridActivity.class).setup().get());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// Turns the intent's component name into the activity class; a name with no such class
			// stops the run.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(String title, Activity activity) {
		// Pending main-looper work runs first, so the screen printed is the one left after its
		// posted tasks.
		ShadowLooper.idleMainLooper();
		System.out.println("=== " + title + ": " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty EditText prints its hint in parentheses, so an empty field hinted Email
			// shows as (Email); text that is only whitespace is skipped below.
			String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString()
					: "(" + text.getHint() + ")";
			if (shown.trim().length() > 0)
				System.out.println(indent + view.getClass().getSimpleName() + ": " + shown.replace('\n', ' '));
		}
		// Children keep the same indent, so the output is a flat list in tree order; a hidden
		// view's whole subtree is skipped by the check above.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
