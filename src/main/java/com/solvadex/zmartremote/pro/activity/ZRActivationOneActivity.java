/*
 * Collects an e-mail address, its confirmation and an activation code, and checks them here first.
 * Only when all three pass does it send the address and code to ActivationServer. The answer comes
 * back through a listener. ACTIVATED stores the e-mail, the code and status 2 through
 * ZRUserAccountManager, then replaces this form with the room grid. Any other answer becomes a
 * warning text through refusalMessage. buyNow opens the purchase page in a browser.
 */
package com.solvadex.zmartremote.pro.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.activation.ActivationServer;
import com.solvadex.zmartremote.pro.domain.ZRUserAccountManager;
import com.crashlytics.android.Crashlytics;

/**
 * The activation form. It checks the entries it can check here, then asks the activation server;
 * only the server's yes stores the account as activated (status 2) and opens the rooms.
 */
public class ZRActivationOneActivity extends ZRActivity {
	/**
	 * Tag under which this screen's Crashlytics log lines are written.
	 */
	private static final String TAG = "ZRActivationOneActivity";

	private EditText email;
	private EditText confirmEmail;
	private EditText activationCode;
	private TextView warning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zractivationone);

		// activate reads these views, so it depends on onCreate having run first.
		email = (EditText) findViewById(R.id.email);
		confirmEmail = (EditText) findViewById(R.id.confirmEmail);
		activationCode = (EditText) findViewById(R.id.activationCode);
		warning = (TextView) findViewById(R.id.warning);
	}

	public void activate(View view) {
		final String userEmail = email.getText().toString();
		final String code = activationCode.getText().toString();

		if (!Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
			warning.setText(R.string.ZRActivationTwoActivity_InvalidEmail);
		} else if (!userEmail.equals(confirmEmail.getText().toString())) {
			warning.setText(R.string.ZRActivationTwoActivity_InvalidConfirmEmail);
		} else if (code.length() == 0) {
			warning.setText(R.string.ZRActivationTwoActivity_InvalidActivationCode);
		} else {
			// Clearing the warning hides an earlier local error while the server's answer is
			// awaited.
			warning.setText("");
			new ActivationServer().activate(userEmail, code, new ActivationServer.Listener() {
				@Override
				public void onAnswer(int answer) {
					Crashlytics.log(Log.INFO, TAG, "activation answer: " + answer);
					if (answer == ActivationServer.ACTIVATED) {
						// The account is stored only on ACTIVATED. Each setter commits on its own.
						ZRUserAccountManager.setUserEmail(ZRActivationOneActivity.this, userEmail);
						ZRUserAccountManager.setActivationCode(ZRActivationOneActivity.this, code);
						ZRUserAccountManager.setActivationStatus(ZRActivationOneActivity.this, 2);

						startActivity(new Intent(ZRActivationOneActivity.this, ZRRoomGridActivity.class));
						// Finishing takes the form off the back stack, so leaving the room grid
						// does not return here.
						finish();
					} else {
						warning.setText(refusalMessage(answer));
					}
				}
			});
		}
	}

	/**
	 * Maps a refusal to its warning text. Any answer not listed, including unknown codes, gets the
	 * generic entry-error text.
	 */
	private int refusalMessage(int answer) {
		switch (answer) {
		case ActivationServer.INVALID_ACTIVATION_CODE:
			return R.string.ZRActivationTwoActivity_InvalidActivationCode;
		case ActivationServer.ACTIVATION_CODE_ALREADY_ACTIVATED:
			return R.string.ZRActivationTwoActivity_ActivationCodeAlreadyActivated;
		case ActivationServer.ACTIVATION_CODE_ALREADY_REGISTERED:
			return R.string.ZRActivationTwoActivity_ActivationCodeAlreadyRegistered;
		case ActivationServer.EMAIL_ALREADY_USED:
			return R.string.ZRActivationTwoActivity_EmailAlreadyUsed;
		case ActivationServer.NETWORK_FAILURE:
			return R.string.ZRActivationTwoActivity_NetworkConnectionFailure;
		default:
			return R.string.ZRActivationTwoActivity_ErrorEntry;
		}
	}

	public void buyNow(View view) {
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://buy.product-site.example"));

		try {
			// With no app to handle ACTION_VIEW, this throws ActivityNotFoundException. It is
			// caught so the user gets a toast instead of a crash, and the exception is reported.
			startActivity(launchBrowser);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(this, "No web browser found", Toast.LENGTH_SHORT).show();
			Crashlytics.logException(anfe);
		}
	}
}
