/*
 * Starts the ad-removal upgrade through ZRInAppBillingService as soon as the screen is created. A
 * progress bar shows until the listener reports how it ended. Success and an already-upgraded
 * account both count as ads removed; every other response shows the failure text. onActivityResult
 * offers each result to the service first, because the purchase flow returns through it.
 */
package com.solvadex.zmartremote.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.billing.ZRUpgradeResult;
import com.solvadex.zmartremote.pro.service.ZRInAppBillingService;
import com.crashlytics.android.Crashlytics;

/**
 * Runs the ad-removal purchase through ZRInAppBillingService and shows how it ended. Activity
 * results are handed to the service, which the purchase flow waits on.
 */
public class ZRInAppBillingActivity extends ZRActivity {
	private static final String TAG = "ZRInAppBillingActivity";

	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zrinappbilling);

		findViewById(R.id.button_setting).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title_menu_bar)).setText(getResources().getString(R.string.ZRInfoActivity_RemoveAd));
		message = (TextView) findViewById(R.id.text_center);

		// The listener hides the progress bar whatever the outcome, then picks the message.
		ZRInAppBillingService.upgrade(this, new ZRInAppBillingService.UpgradeFinishedListener() {
			@Override
			public void onUpgradeFinished(ZRUpgradeResult response) {
				Crashlytics.log(Log.INFO, TAG, "upgrade finished: " + response.mResponse);
				findViewById(R.id.progressBar).setVisibility(View.GONE);
				// An already-upgraded account is shown as success, because its ads are already
				// removed.
				if (response.mResponse == ZRInAppBillingService.UPGRADE_SUCCESS
						|| response.mResponse == ZRInAppBillingService.UPGRADE_ERROR_ALREADY_UPGRADED) {
					message.setText(R.string.ZRInfoActivity_AdRemoved);
				} else {
					message.setText(R.string.ZRInAppBillingActivity_UpgradeFailed);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handleActivityResult returns true when the result belonged to the purchase flow. Only
		// otherwise is the base class given it.
		if (!ZRInAppBillingService.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void back(View v) {
		finish();
		// Must follow finish. The underlying screen holds still while this one slides out.
		overridePendingTransition(R.anim.hold, R.anim.slide_out);
	}

	@Override
	public void onBackPressed() {
		back(null);
	}
}
