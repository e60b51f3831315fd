/*
 * Shows a remote's key layout for learning IR codes. Each key gets a blue border if it has no
 * learned code and an orange one if it does. The remote comes from the room and remote indexes in
 * the launch intent. Its key map turns a key's tag into a code name, which is then looked up in
 * the remote's Pronto config. Tapping a key opens ZRLearnInTwoActivity for a result, and on
 * RESULT_OK only that key's border is recoloured. A NullPointerException during setup is logged
 * and answered with a dialog that closes the screen.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.domain.ZRRemote;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_ProntoConfig;
import com.solvadex.zmartremote.pro.util.ZRUtility;
import com.crashlytics.android.Crashlytics;

import java.util.Map;

public class ZRLearnInActivity extends ZRActivity {
	private ZRRemote remote;
	/**
	 * Both indexes default to -1 when the intent lacks them; they are passed on unchanged to the
	 * learn-in screen.
	 */
	private int roomIndex;
	private int remoteIndex;

	private ViewGroup frame;
	private ViewGroup childFrame;
	/**
	 * The key tapped last, kept between onKeyClick and onActivityResult so the right border can be
	 * recoloured.
	 */
	private View buttonInLearning;

	/**
	 * Maps a key's tag to the name of its code in config.
	 */
	private Map<String, String> keyMap;
	private rgIRWG_ProntoConfig config;

	private String TAG = "ZRLearnInActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zrlearnin);
		((TextView) findViewById(R.id.title_menu_bar)).setText(getResources().getString(R.string.ZRLearnInTwoActivity_LearnInCommands));
		findViewById(R.id.button_setting).setVisibility(View.INVISIBLE);

		// get remote index
		roomIndex = getIntent().getIntExtra("roomIndex", -1);
		remoteIndex = getIntent().getIntExtra("remoteIndex", -1);

		// Any null along the way, such as a missing remote, key map, config, view or key tag,
		// jumps to the catch, which ends the screen.
		try {
			remote = ZRRoomRemoteController.getRemote(this, roomIndex, remoteIndex);
			keyMap = remote.getKeyMap();
			config = remote.getProntoConfig();

			frame = (ViewGroup) findViewById(R.id.frame);

			ImageView remoteImage = (ImageView) findViewById(R.id.remotepanel);
			ImageView remoteImage2 = (ImageView) findViewById(R.id.remotepanel2);
			Drawable imagesrc;
			Drawable imagesrc2;
			// getIdentifier returns 0 when no resource exists. If "remote_<type>1" is present, the
			// panel uses two images ("…1" and "…2"); otherwise it uses the single image
			// "remote_<type>".
			if (getIdentifier(remote.getType(), "drawable", "1") > 0) {
				imagesrc = getResources().getDrawable(getIdentifier(remote.getType(), "drawable", "1"));
				imagesrc2 = getResources().getDrawable(getIdentifier(remote.getType(), "drawable", "2"));
				remoteImage.setImageDrawable(imagesrc);
				remoteImage2.setImageDrawable(imagesrc2);
			} else {
				imagesrc = getResources().getDrawable(getIdentifier(remote.getType(), "drawable"));
				remoteImage.setImageDrawable(imagesrc);
			}

			getLayoutInflater().inflate(ZRUtility.getLayoutID("remote_" + remote.getType(), ZRLearnInActivity.this), frame);

			// The child at index 1 of frame is taken as the key container, and each of its direct
			// children is treated as a key whose tag is its name.
			childFrame = (ViewGroup) frame.getChildAt(1);

			int count = childFrame.getChildCount();
			// mark keys with a learned code orange, the others blue
			for (int i = 0; i < count; i++) {
				final View button = childFrame.getChildAt(i);
				// The drawables are fetched inside the loop so that each key gets its own Drawable
				// instance.
				final Drawable orange = getResources().getDrawable(R.drawable.rect_orange_border);// orange
				final Drawable blue = getResources().getDrawable(R.drawable.rect_blue_border);// blue
				// Tag to code name through keyMap, then code name to Pronto code: null means
				// nothing is learned yet, so blue; otherwise orange.
				if (config.getProntoCodeWithName(keyMap.get(button.getTag().toString())) == null) {
					ZRUtility.setBG(button, blue);
				} else {
					ZRUtility.setBG(button, orange);
				}
			}

		} catch (NullPointerException npe) {
			Crashlytics.logException(npe);

			final Dialog dialog = new Dialog(ZRLearnInActivity.this, R.style.MyDialogTheme);
			dialog.setContentView(R.layout.dialog_say);
			dialog.setTitle("Sorry! We are encountering an expected error. Could you try again later? If the problem still exists, please consider removing this remote and add it again.");
			dialog.setCanceledOnTouchOutside(false);
			// set which response for some event;
			dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// positive response
					dialog.dismiss();
					ZRLearnInActivity.this.finish();
					overridePendingTransition(R.anim.hold, R.anim.slide_out);
				}
			});
			dialog.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	public void back(View view) {
		finish();

		overridePendingTransition(R.anim.hold, R.anim.slide_out);
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	/**
	 * A single handler runs the key flow: it hides the popup_down view after 2000 ms, remembers
	 * the key, and opens the learn-in step with the room index, the remote index and the key's
	 * tag.
	 */
	public void onKeyClick(View view) {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// make the popup down error disapper
				findViewById(R.id.popup_down).setVisibility(View.INVISIBLE);
			}
		}, 2000);

		buttonInLearning = view;
		// switch to another activity
		Intent learnInTwoIntent = new Intent(this, ZRLearnInTwoActivity.class);
		String keyName = view.getTag().toString();

		learnInTwoIntent.putExtra("roomIndex", roomIndex);
		learnInTwoIntent.putExtra("remoteIndex", remoteIndex);
		learnInTwoIntent.putExtra("keyName", keyName);

		// Only resultCode is checked when the result comes back; request code 1 is not.
		startActivityForResult(learnInTwoIntent, 1);
		// transition animation
		overridePendingTransition(R.anim.slide_in_below, R.anim.hold);

		Crashlytics.log("onKeyClick, keyName = " + keyName);

	}

	// refresh the border of the key that was just learned
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Recolours only buttonInLearning. The key name in the result is used to look up the code,
		// so it should match the tag of the remembered key.
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			String keyName = data.getStringExtra("keyName");

			Crashlytics.log("onActivityResult, keyName = " + keyName);

			final Drawable orange = getResources().getDrawable(R.drawable.rect_orange_border);// orange
			final Drawable blue = getResources().getDrawable(R.drawable.rect_blue_border);// blue

			// These start as null so the log in the catch shows how far the lookup got before
			// failing.
			String tag = null, codeName = null;
			try {
				// The key map and config are read from the remote again before the code is looked
				// up.
				keyMap = remote.getKeyMap();
				config = remote.getProntoConfig();
				tag = keyName;
				codeName = keyMap.get(tag);
				if (config.getProntoCodeWithName(codeName) == null) {
					ZRUtility.setBG(buttonInLearning, blue);
				} else {
					ZRUtility.setBG(buttonInLearning, orange);
				}
				buttonInLearning.invalidate();
			} catch (NullPointerException npe) {
				Crashlytics.log(npe.getMessage());
				Crashlytics.log("tag:" + tag + " codeName:" + codeName);
				Crashlytics.logException(npe);
			}
		}
	}

	/**
	 * Builds "remote_<rid><suffix>"; for example rid "tv" with suffix "1" looks up "remote_tv1".
	 * Returns 0 if no such resource exists.
	 */
	private int getIdentifier(String rid, String type, String suffix) {
		return getResources().getIdentifier("remote" + "_" + rid + suffix, type, getPackageName());
	}

	/**
	 * The same lookup as above, without a suffix.
	 */
	private int getIdentifier(String rid, String type) {
		return getResources().getIdentifier("remote" + "_" + rid, type, getPackageName());
	}
}
