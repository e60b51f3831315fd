/*
 * Drives the activation form through its Activate button. submit fills the three fields, clicks
 * the button and reads the warning line, while serverAsked tells from the activity's log whether a
 * request got an answer. Well-formed input must come back refused with nothing stored. Each
 * malformed field must give its own message without any request.
 */
package com.solvadex.zmartremote.pro.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.ZRTestSupport;
import com.solvadex.zmartremote.pro.domain.ZRUserAccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activation form's checks and the activation server's refusal. */
@RunWith(RobolectricTestRunner.class)
public class ZRActivationTest {
	private ZRActivationOneActivity form;

	@Before
	public void setUp() {
		ZRTestSupport.resetApp();
		form = Robolectric.buildActivity(ZRActivationOneActivity.class).setup().get();
	}

	private String submit(String email, String confirmEmail, String code) {
		((EditText) form.findViewById(R.id.email)).setText(email);
		((EditText) form.findViewById(R.id.confirmEmail)).setText(confirmEmail);
		((EditText) form.findViewById(R.id.activationCode)).setText(code);
		// The button is found by its text rather than by an id, and the first match is the one
		// clicked.
		ArrayList<View> found = new ArrayList<View>();
		form.getWindow().getDecorView().findViewsWithText(found, form.getString(R.string.ZRActivation_Activate),
				View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		return ((TextView) form.findViewById(R.id.warning)).getText().toString();
	}

	@Test
	public void wellFormedFormIsRefusedByTheServerAndNothingIsStored() {
		// Even a well-formed form ends with the invalid-code message, here because the server
		// refused the code rather than because of a local check.
		assertEquals(form.getString(R.string.ZRActivationTwoActivity_InvalidActivationCode),
				submit("user@mail.example", "user@mail.example", "A1B2-C3D4"));
		assertTrue("the server was asked", serverAsked());

		// Status 0 with an empty email and code means nothing was saved, and the form stays open
		// without starting another screen.
		assertEquals(0, ZRUserAccountManager.getActivationStatus(form));
		assertEquals("", ZRUserAccountManager.getUserEmail(form));
		assertEquals("", ZRUserAccountManager.getActivationCode(form));
		assertFalse(form.isFinishing());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void eachMistakeShowsItsOwnMessage() {
		assertEquals(form.getString(R.string.ZRActivationTwoActivity_InvalidEmail), submit("user@mail", "user@mail", "A1B2"));
		assertEquals(form.getString(R.string.ZRActivationTwoActivity_InvalidEmail), submit("", "", "A1B2"));
		// The confirmation differs from the email by one letter, so only the confirmation check
		// fails.
		assertEquals(form.getString(R.string.ZRActivationTwoActivity_InvalidConfirmEmail),
				submit("user@mail.example", "usr@mail.example", "A1B2"));
		assertEquals(form.getString(R.string.ZRActivationTwoActivity_InvalidActivationCode),
				submit("user@mail.example", "user@mail.example", ""));
		assertFalse("no mistake reaches the server", serverAsked());
		assertEquals(0, ZRUserAccountManager.getActivationStatus(form));
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	/**
	 * Looks for a message starting with "activation answer" under the activity's log tag; that
	 * message is the only sign the test uses that a request reached the server.
	 */
	private static boolean serverAsked() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZRActivationOneActivity"))
			if (item.msg.startsWith("activation answer"))
				return true;
		return false;
	}
}
