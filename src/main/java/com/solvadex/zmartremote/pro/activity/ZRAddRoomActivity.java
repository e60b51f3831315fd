package com.solvadex.zmartremote.pro.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.domain.ZRRoom;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;
import com.solvadex.zmartremote.pro.util.ZRUtility;
import com.crashlytics.android.Crashlytics;

/**
 * Offers the room kinds, each with its title and the drawable named by its type. A choice adds the
 * room and returns result code 4, which the room grid reads as "a room was created".
 */
public class ZRAddRoomActivity extends ZRActivity {
	private static final String TAG = "ZRAddRoomActivity";

	// The room grid reads this result code as "a room was created".
	static final int RESULT_ROOM_CREATED = 4;

	/**
	 * The loop runs over ROOM_TYPES.length and reads ROOM_TITLES at the same index, so both arrays
	 * must keep the same length and order.
	 */
	private static final String[] ROOM_TYPES = { ZRRoom.TYPE_LIVING_ROOM, ZRRoom.TYPE_BEDROOM, ZRRoom.TYPE_STUDY_ROOM,
			ZRRoom.TYPE_DINING_ROOM, ZRRoom.TYPE_FAMLILY_ROOM, ZRRoom.TYPE_KITCHEN, ZRRoom.TYPE_BATHROOM,
			ZRRoom.TYPE_KIDS_ROOM, ZRRoom.TYPE_GUEST_ROOM, ZRRoom.TYPE_OTHER };
	// Same order as ROOM_TYPES; addRoom takes the type from the title.
	private static final int[] ROOM_TITLES = { R.string.title_livingroom, R.string.title_bedroom, R.string.title_studyroom,
			R.string.title_diningroom, R.string.title_familyroom, R.string.title_kitchen, R.string.title_bathroom,
			R.string.title_kidsroom, R.string.title_guestroom, R.string.title_other };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zraddroom);

		// INVISIBLE rather than GONE keeps the button's space, so the title bar keeps its layout.
		findViewById(R.id.button_setting).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title_menu_bar)).setText(getResources().getString(R.string.ZRAddRoomActivity_AddRoom));

		ViewGroup container = (ViewGroup) findViewById(R.id.container);
		for (int i = 0; i < ROOM_TYPES.length; i++) {
			// Final because the click listener captures it. addRoom gets the localized title, not
			// the type.
			final String title = getResources().getString(ROOM_TITLES[i]);
			Button button = new Button(this);
			button.setText(title);
			button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(ZRUtility.getDrawableID(ROOM_TYPES[i], getResources())), null, null, null);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addRoom(title);
				}
			});
			container.addView(button);
		}
	}

	/**
	 * The result code is set only when a room came back. On null the default cancelled result
	 * stays, and the screen closes either way.
	 */
	private void addRoom(String title) {
		ZRRoom room = ZRRoomRemoteController.addRoom(this, title);
		Crashlytics.log(Log.INFO, TAG, "add room: " + title + (room == null ? " failed" : ""));
		if (room != null) {
			setResult(RESULT_ROOM_CREATED);
		}
		back(null);
	}

	/**
	 * overridePendingTransition follows finish so the slide_out exit animation is used. The null
	 * view lets back press and addRoom share this.
	 */
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out);
	}

	@Override
	public void onBackPressed() {
		// Routed through back so the system back key also plays the slide-out.
		back(null);
	}
}
