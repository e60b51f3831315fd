/*
 * Builds the info screen: a list of row labels read from string resources, plus three account rows
 * when the activation status is 2. It also offers a quick test that makes the attached IR device
 * send a repeating test code. onCreate fills the shared list and hands it to RowAdapter. onResume
 * rewrites the ad row in that same list to match the purchase state. A row tap is routed by
 * comparing the row's visible text with the stored labels. The quick test starts the device
 * sending and shows a looping indicator, and both run until the user presses the stop button in a
 * dialog that cannot be cancelled.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.domain.ZRIRCode;
import com.solvadex.zmartremote.pro.domain.ZRIRDevice;
import com.solvadex.zmartremote.pro.domain.ZRUserAccountManager;
import com.solvadex.zmartremote.pro.util.ZRUtility;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class ZRInfoActivity extends ZRListActivity {
	private RowAdapter rowAdapter;
	private LayoutInflater inflater;

	/**
	 * These labels are static but are reloaded from resources in every onCreate, and onRowClick
	 * matches tapped rows against them.
	 */
	private static String ROW_TEXT_REMOVE_AD;
	private static String ROW_TEXT_AD_REMOVED;
	private static String ROW_TEXT_EMAIL;
	private static String ROW_TEXT_ACTIVATION_CODE;

	/**
	 * Index of the remove-ad row in list, set only on the activated path of onCreate.
	 */
	private int removeAdRow;

	/**
	 * This same list object is given to RowAdapter, so changing it and calling
	 * notifyDataSetChanged updates the screen.
	 */
	private List<String> list;

	private static String ROW_TEXT_SHARE;
	private static String ROW_TEXT_SUPPORT;
	private static String ROW_TEXT_RATE;
	private static String ROW_TEXT_DEMO_VIDEO;
	private static String ROW_TEXT_INSTRUCTION_VIDEO;
	private static String ROW_TEXT_BUY_NOW;

	/**
	 * Prefix of the test code name: together with "TEST" it forms "Z001TEST".
	 */
	private final String ZmartDevice = "Z001";

	private Button quickTestButton;
	private ImageView irStatus;
	private AnimationDrawable signal;
	private ZRIRDevice irDevice;
	/**
	 * Tracks whether the indicator animation is running, so that signalFlash and signalClear each
	 * act at most once per state change.
	 */
	private boolean isFlashing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zrinfo);
		inflater = getLayoutInflater();
		findViewById(R.id.button_setting).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title_menu_bar)).setText(getResources().getString(R.string.ZRInfoActivity_Info));

		TextView appVersionText = (TextView) findViewById(R.id.verion_copyright_text);
		appVersionText.setText(String.format(getResources().getString(R.string.appversion_copyright), "4.1.5"));// showing copyright

		ROW_TEXT_SHARE = getResources().getString(R.string.ZRInfoActivity_ShareTell);
		ROW_TEXT_BUY_NOW = getResources().getString(R.string.ZRInfoActivity_BuyNow);
		ROW_TEXT_SUPPORT = getResources().getString(R.string.ZRInfoActivity_Support);
		ROW_TEXT_RATE = getResources().getString(R.string.ZRInfoActivity_RateApp);
		ROW_TEXT_DEMO_VIDEO = getResources().getString(R.string.ZRInfoActivity_DemoVideo);
		ROW_TEXT_INSTRUCTION_VIDEO = getResources().getString(R.string.ZRInfoActivity_InstructionVideo);
		ROW_TEXT_REMOVE_AD = getResources().getString(R.string.ZRInfoActivity_RemoveAd);
		ROW_TEXT_AD_REMOVED = getResources().getString(R.string.ZRInfoActivity_AdRemoved);
		ROW_TEXT_EMAIL = getResources().getString(R.string.ZRInfoActivity_Email);
		ROW_TEXT_ACTIVATION_CODE = getResources().getString(R.string.ZRInfoActivity_ActivationCode);

		// Order matters only for backgrounds, because getView styles the first and last positions
		// differently; taps are matched by text, not by position.
		list = new ArrayList<String>();

		list.add(ROW_TEXT_SHARE);
		list.add(ROW_TEXT_BUY_NOW);
		list.add(ROW_TEXT_SUPPORT);
		list.add(ROW_TEXT_RATE);
		list.add(ROW_TEXT_DEMO_VIDEO);
		list.add(ROW_TEXT_INSTRUCTION_VIDEO);

		int userStatusCode = ZRUserAccountManager.getActivationStatus(this);
		String userEmail = ZRUserAccountManager.getUserEmail(this);
		String activationCode = ZRUserAccountManager.getActivationCode(this);

		// 2 = activated
		if (userStatusCode == 2) {
			list.add(ROW_TEXT_REMOVE_AD);
			removeAdRow = list.indexOf(ROW_TEXT_REMOVE_AD);

			list.add(ROW_TEXT_EMAIL + userEmail);
			list.add(ROW_TEXT_ACTIVATION_CODE + activationCode);
		}

		// The adapter keeps a reference to list rather than a copy, so edits made in onResume show
		// after notifyDataSetChanged.
		rowAdapter = new RowAdapter(list);
		setListAdapter(rowAdapter);

		quickTestButton = (Button) findViewById(R.id.button_quicktest);
		quickTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Attachment is checked here before the dialog opens, and again on confirm because
				// the device can be unplugged while the dialog is showing.
				if (!ZRIRDevice.attached()) {
					Toast.makeText(ZRInfoActivity.this, getResources().getString(R.string.ZRInfoActivity_PlugInYourZmartRemote), Toast.LENGTH_LONG).show();
				} else {
					showQuickTestDialog();
				}
			}
		});

		irStatus = (ImageView) findViewById(R.id.irstatus);
		// Two frames of 100 ms each loop forever, giving a 200 ms blink cycle. The view stays
		// hidden until signalFlash shows it.
		signal = new AnimationDrawable();
		signal.addFrame(getResources().getDrawable(R.drawable.irstatus0), 100);
		signal.addFrame(getResources().getDrawable(R.drawable.irstatus1), 100);
		signal.setOneShot(false);
		irStatus.setImageDrawable(signal);
		irStatus.setVisibility(View.INVISIBLE);

		irDevice = ZRIRDevice.sharedInstance(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This also runs on return from the billing screen, so the ad row's label reflects any
		// purchase made there.
		boolean adRemoved = ZRUserAccountManager.adRemoved(this);
		if (adRemoved) {
			list.set(removeAdRow, ROW_TEXT_AD_REMOVED);
		} else {
			list.set(removeAdRow, ROW_TEXT_REMOVE_AD);
		}
		rowAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Two steps: a confirmation dialog, then, if the device is still attached, the flashing
	 * indicator and a repeating send of the test code. A second dialog is shown whose only button
	 * stops both.
	 */
	public void showQuickTestDialog() {
		final Dialog dialog = new Dialog(ZRInfoActivity.this, R.style.MyDialogTheme);
		dialog.setContentView(R.layout.dialog_binary);

		// set title
		dialog.setTitle(getResources().getString(R.string.ZRInfoActivity_ReadyToTestQuestion));
		// set which response for some event;
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// negative response
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// positive response
				dialog.dismiss();

				if (ZRIRDevice.attached()) {
					signalFlash();

					// The repeat settings are written on the shared device before IRSend so the
					// test send uses them.
					irDevice.repeated = true;
					irDevice.numRepeats = 0;
					ZRIRCode irCodeTest = new ZRIRCode(ZmartDevice + "TEST");
					irDevice.IRSend(irCodeTest);

					// prompt to ask user to stop
					final Dialog testCompleteDialog = new Dialog(ZRInfoActivity.this, R.style.MyDialogTheme);
					testCompleteDialog.setContentView(R.layout.dialog_say);
					testCompleteDialog.setTitle(getResources().getString(R.string.ZRInfoActivity_PleaseCheckLEDLight));

					Button confirmBtn = (Button) testCompleteDialog.findViewById(R.id.confirm);
					confirmBtn.setText(R.string.ZRInfoActivity_StopTest);
					confirmBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							testCompleteDialog.dismiss();
							signalClear();
							// The indicator is cleared before the device is told to stop sending.
							irDevice.IRStopSend();
						}
					});

					// Only the stop button ends the test, so back cannot leave it sending.
					testCompleteDialog.setCancelable(false);
					testCompleteDialog.show();

				} else {
					Toast.makeText(ZRInfoActivity.this, getResources().getString(R.string.ZRInfoActivity_PlugInYourZmartRemote), Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		// Neither a touch outside nor back closes this dialog, so it ends only through cancel or
		// confirm.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		dialog.show();
	}

	/**
	 * overridePendingTransition right after finish gives the closing the slide-out animation; the
	 * view argument is not used.
	 */
	public void back(View v) {
		finish();

		overridePendingTransition(R.anim.hold, R.anim.slide_out);
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	/**
	 * Routes by the tapped row's text, which relies on each row being the TextView built in
	 * getView. Text that matches no label, such as the email or activation code rows, falls
	 * through every branch.
	 */
	public void onRowClick(View view) {
		String tag = ((TextView) view).getText().toString();

		if (tag.equals(ROW_TEXT_SHARE)) {
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			// The message/rfc822 type limits the chooser to apps that handle email.
			email.setType("message/rfc822");
			String subject = "Take a look at [Zmart Remote Pro] - the world's smallest universal remote control";
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			// Create the message
			String message = "I recently downloaded the Zmart Remote Pro app and thought you might be also be interested. The app and product turn your iPhone/Android Phone into a Universal Remote. You can find more information at <a href='http://www.product-site.example'>www.product-site.example</a>."
					+ "<p></p>Best Regards";
			// Html.fromHtml turns the anchor markup into styled text carrying a link, and the
			// paragraph tag into a line break.
			email.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message));
			startActivity(Intent.createChooser(email, getResources()
					.getString(R.string.ZRInfoActivity_ChooseHowToSend)));
		} else if (tag.equals(ROW_TEXT_BUY_NOW)) {
			String buy_now_url = "http://buy.product-site.example";
			Uri uri = Uri.parse(buy_now_url);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);

			// If no app can show the page, a toast appears and the exception is logged to
			// Crashlytics instead of reaching the user as a crash.
			try {
				startActivity(launchBrowser);
			} catch (ActivityNotFoundException anfe) {
				Toast.makeText(this, "No web browser found", Toast.LENGTH_SHORT).show();
				Crashlytics.logException(anfe);
			}
		} else if (tag.equals(ROW_TEXT_SUPPORT)) {
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.setType("message/rfc822");
			email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@product-site.example" });
			String deviceModel = Build.MODEL;
			String deviceBrand = Build.BRAND;
			String androidVersion = Build.VERSION.RELEASE;
			// The subject carries the app version and the phone's brand, model and Android
			// release.
			String subject = "Support Request : " + "Zmart Remote Pro" + " Version: " + "4.1.5" + " (Running On " + deviceBrand + " "
					+ deviceModel + " Android " + androidVersion + ")";
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			// Create the message
			String message = "** Please do not change the mail subject **\n\n ** Type your request below **\n\n";
			email.putExtra(android.content.Intent.EXTRA_TEXT, message);
			String how_to_send = getResources().getString(R.string.ZRInfoActivity_ChooseHowToSend);
			startActivity(Intent.createChooser(email, how_to_send));
		} else if (tag.equals(ROW_TEXT_RATE)) {
			// Take to google play
			String url = "https://play.google.com/store/apps/details?id=com.solvadex.zmartremote.pro";
			Uri uri = Uri.parse(url);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(launchBrowser);
		} else if (tag.equals(ROW_TEXT_DEMO_VIDEO)) {
			// The video is chosen by an id passed under the extra key "youtubeVideoId".
			Intent videoIntent = new Intent(this, ZRVideoViewActivity.class);
			videoIntent.putExtra("youtubeVideoId", "FHp4Y8vxd0s");
			startActivity(videoIntent);
		} else if (tag.equals(ROW_TEXT_INSTRUCTION_VIDEO)) {
			Intent videoIntent = new Intent(this, ZRVideoViewActivity.class);
			videoIntent.putExtra("youtubeVideoId", "qYIsq8fDJeA");
			startActivity(videoIntent);
		} else if (tag.equals(ROW_TEXT_REMOVE_AD) || tag.equals(ROW_TEXT_AD_REMOVED)) {
			Intent inappBillingIntent = new Intent(this, ZRInAppBillingActivity.class);
			startActivity(inappBillingIntent);
		}
	}

	/**
	 * Draws each string in the shared list as one TextView row.
	 */
	private class RowAdapter extends BaseAdapter {
		private List<String> mList;

		private RowAdapter(List<String> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row;

			// A recycled row is reused instead of inflating a new one.
			if (convertView != null) {
				row = (TextView) convertView;
			} else {
				row = (TextView) inflater.inflate(R.layout.row_info, null);
			}
			// background
			ZRUtility.setBG(row, getResources().getDrawable(R.drawable.bg_listview));
			if (position == 0) {
				ZRUtility.setBG(row, (getResources().getDrawable(R.drawable.bg_row_start)));
			} else if (position == getCount() - 1) {
				ZRUtility.setBG(row, (getResources().getDrawable(R.drawable.bg_row_end)));
			}
			// data
			row.setText(mList.get(position));

			row.setClickable(true);

			return row;
		}
	}

	/**
	 * The view change is posted to the UI thread so this can be called from any thread. The flag
	 * is set at once on the caller's thread, so a second call before the runnable runs posts
	 * nothing.
	 */
	public void signalFlash() {
		if (!isFlashing) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					irStatus.setVisibility(View.VISIBLE);
					signal.start();
				}
			});
			isFlashing = true;
		}
	}

	/**
	 * The mirror of signalFlash: it hides the indicator and stops the animation only if flashing
	 * is on.
	 */
	public void signalClear() {
		if (isFlashing) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					irStatus.setVisibility(View.INVISIBLE);
					signal.stop();
				}
			});
			isFlashing = false;
		}
	}
}
