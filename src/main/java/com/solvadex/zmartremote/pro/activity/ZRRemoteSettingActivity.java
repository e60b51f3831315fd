/*
 * An Android screen for editing one remote: rename it, set how many extra times its signals
 * repeat, start learn-in, confirm deletion, and tick which rooms hold it. onCreate reads roomIndex
 * and remoteIndex from the launching intent and loads the room, the remote and the full room list
 * through ZRRoomRemoteController. Every handler then works on that shared remote. Room rows come
 * from an inner ArrayAdapter whose checkboxes carry their row position as a tag, which
 * onCheckBoxClicked reads back to assign or remove the remote. Leaving always goes through back,
 * which picks its exit by whether the opening room still holds the remote.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.domain.ZRRemote;
import com.solvadex.zmartremote.pro.domain.ZRRoom;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;
import com.crashlytics.android.Crashlytics;

import java.util.List;

public class ZRRemoteSettingActivity extends ZRListActivity {
	private static final String TAG = "ZRRemoteSettingActivity";
	private ZRRemote remote;
	private EditText editText;
	private LinearLayout bgLayout;
	private LayoutInflater inflater;
	private SeekBar repeatSlider;
	/**
	 * Tracks the slider's progress one to one, so a progress of 3 means 3 extra repeats.
	 */
	private int extraRepeatCount = 0;
	private ListAdapter adapter;
	private List<ZRRoom> list;
	/**
	 * Both indices come from intent extras, with -1 when an extra is absent, and are passed
	 * unchanged to the learn-in screen.
	 */
	private int roomIndex;
	private int remoteIndex;
	/**
	 * The room the screen was opened from; back tests its remote list to choose how to leave.
	 */
	private ZRRoom room;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zrremotesetting);

		// The list is loaded before the adapter at the ListAdapter construction wraps it, so
		// checkbox positions index into this same list.
		list = ZRRoomRemoteController.getAllRooms(this);
		roomIndex = getIntent().getIntExtra("roomIndex", -1);
		room = ZRRoomRemoteController.getRoom(this, roomIndex);
		remoteIndex = getIntent().getIntExtra("remoteIndex", -1);
		remote = ZRRoomRemoteController.getRemote(this, roomIndex, remoteIndex);

		editText = (EditText) findViewById(R.id.edittext);
		((TextView) findViewById(R.id.title_menu_bar)).setText(remote.getDeviceType());
		bgLayout = (LinearLayout) findViewById(R.id.remotesetting_bg);
		// Making the background focusable lets focus leave the edit text, which fires the focus
		// listener below and saves the name.
		bgLayout.setFocusable(true);
		bgLayout.setFocusableInTouchMode(true);
		bgLayout.setClickable(true);

		findViewById(R.id.button_setting).setVisibility(View.INVISIBLE);
		editText.setText(remote.getTitle());
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					rename(v);
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action is consumed; returning false for others leaves them to
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					rename(v);
					// Moving focus to the background takes it off the edit text, so the field is
					// no longer being edited.
					bgLayout.requestFocus();
					bgLayout.requestFocusFromTouch();
					handled = true;
				}
				return handled;
			}
		});
		inflater = getLayoutInflater();
		adapter = new ListAdapter(this, R.layout.row_checkbox, list);
		setListAdapter(adapter);

		repeatSlider = (SeekBar) findViewById(R.id.repeatslider);
		repeatSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user are saved; the setProgress calls in onCreate and onResume
				// report fromUser as false and write nothing back.
				if(fromUser){
					extraRepeatCount = 0 + (progress * 1);
					remote.updateRemoteRepeats(ZRRemoteSettingActivity.this, extraRepeatCount);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The slider is set before extraRepeatCount so both start from the stored repeat count.
		repeatSlider.setProgress(remote.getRemoteRepeats()*1);
		extraRepeatCount = remote.getRemoteRepeats();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading on resume keeps the slider matching the stored count whenever the screen
		// returns to the front.
		repeatSlider.setProgress(remote.getRemoteRepeats()*1);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// test if the keyboard is displayed
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(bgLayout.getApplicationWindowToken(), 0);
		}
	}

	/**
	 * The string is used as a drawable resource name; if no such drawable exists getIdentifier
	 * returns 0 and getDrawable throws Resources.NotFoundException.
	 */
	private Drawable getDrawableFromString(final String str) {
		return getResources().getDrawable(getResources().getIdentifier(str, "drawable", getPackageName()));
	}

	/**
	 * Passing both indices lets the learn-in screen load the same remote; the log line runs after
	 * the activity is started.
	 */
	public void learnin(View view) {
		Intent intent = new Intent(this, ZRLearnInActivity.class);
		intent.putExtra("roomIndex", roomIndex);
		intent.putExtra("remoteIndex", remoteIndex);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
		if (remote != null)
			Crashlytics.log(Log.INFO, TAG, "about to start learn-in for remote:" + remote.getBrand() + " " + remote.getDeviceType());
		else
			Crashlytics.log(Log.WARN, TAG, "about to start learn-in for remote:remote is null");

	}

	/**
	 * Nothing is removed here: confirming only sends remoteIndex to ZRRemoteGridActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP, and cancelling just closes the dialog.
	 */
	public void delete(View view) {
		final Dialog dialog = new Dialog(this, R.style.MyDialogTheme);
		dialog.setContentView(R.layout.dialog_binary);
		dialog.setTitle(getResources().getString(R.string.ZRRemoteSettingActivity_DeleteDevice));

		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(ZRRemoteSettingActivity.this, ZRRemoteGridActivity.class);
				intent.putExtra("remoteIndex", remoteIndex);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.hold, R.anim.slide_out);
				if (remote != null)
					Crashlytics.log(Log.INFO, TAG, "about to delete remote:" + remote.getBrand() + " " + remote.getDeviceType());
				else
					Crashlytics.log(Log.WARN, TAG, "about to delete remote:remote is null");
			}
		});

		dialog.show();

	}

	/**
	 * The name is read from the edit text, not from the passed view, so both the focus and the
	 * editor listeners can call this.
	 */
	public void rename(View view) {
		String newRemoteName = editText.getText().toString();
		remote.rename(this, newRemoteName);
		Crashlytics.log(Log.INFO, TAG, "renaming remote:" + newRemoteName);
		hideKeyboard();
	}

	/**
	 * If the opening room still contains the remote, the caller gets RESULT_OK and this screen
	 * finishes; otherwise the grid activity is restarted with activities above it cleared.
	 */
	public void back(View view) {
		if (room.getRemoteList().contains(remote)) {
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.hold, R.anim.slide_out);
		} else {
			Intent intent = new Intent(this, ZRRemoteGridActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.hold, R.anim.slide_out);
		}
	}

	/**
	 * The tag holds the row position set in getView, and the checkbox's state after the click
	 * decides between assigning and removing.
	 */
	public void onCheckBoxClicked(View view) {
		CheckBox checkBox = (CheckBox) view;
		int position = (Integer) checkBox.getTag();
		ZRRoom room = list.get(position);
		if (checkBox.isChecked()) {
			ZRRoomRemoteController.assignRemoteToRoom(this, remote, room);
			Crashlytics.log(Log.INFO, TAG, "assigning remote:" + remote.getBrand() + " " + remote.getDeviceType() + " to room:" + room.getTitle());

		} else {
			ZRRoomRemoteController.removeRemoteFromRoom(this, remote, room);
			Crashlytics.log(Log.INFO, TAG, "removing remote:" + remote.getBrand() + " " + remote.getDeviceType() + " from room:" + room.getTitle());
		}
		// RESULT_OK is set on either branch so the caller learns that room membership changed.
		setResult(RESULT_OK);
	}

	private class ListAdapter extends ArrayAdapter<ZRRoom> {

		public ListAdapter(Context context, int textViewResourceId, List<ZRRoom> objects) {
			super(context, textViewResourceId, objects);
		}

		/**
		 * Recycled rows get their text, image, tag and checked state all reset, so no state
		 * carries over from a previous room.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row;
			if (convertView != null) {
				row = (LinearLayout) convertView;
			} else {
				row = (LinearLayout) inflater.inflate(R.layout.row_checkbox, null);
			}
			ZRRoom listRow = getItem(position);
			TextView text = (TextView) row.findViewById(R.id.text);
			text.setText(listRow.getTitle());
			ImageView image = (ImageView) row.findViewById(R.id.image);
			image.setImageDrawable(getDrawableFromString(listRow.getType()));

			CheckBox box = (CheckBox) row.findViewById(R.id.checkbox);
			box.setTag(Integer.valueOf(position));
			// A row is checked when that room's remote list already contains this remote.
			box.setChecked(listRow.getRemoteList().contains(remote) ? true : false);
			return row;

		}
	}
	
	/**
	 * The system back key takes the same path as the on-screen back button.
	 */
	@Override
	public void onBackPressed() {
		back(null);
	}
}
