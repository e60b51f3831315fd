/*
 * Robolectric tests that walk the room grid, the add-room screen, a room's remote grid and the
 * room settings by hand. Each step clicks a view, takes the intent the activity started from its
 * shadow, builds the next activity from that intent, and hands result codes back with
 * receiveResult, as the framework would. Results are checked on screen through cell text and the
 * top drawable, and in the app's SQLite tables through rows(). Tests that add rooms through
 * ZRRoomRemoteController call openGrid again so the new rooms are read into a new grid. The grid
 * starts some activities only after a delay, so the main looper is idled for a second before the
 * started intent is read.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.ZRTestSupport;
import com.solvadex.zmartremote.pro.database.ZRDBOpenHelper;
import com.solvadex.zmartremote.pro.domain.ZRRemoteType;
import com.solvadex.zmartremote.pro.domain.ZRRoom;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The room grid, adding a room, and a room's settings. */
@RunWith(RobolectricTestRunner.class)
public class ZRRoomsTest {
	// order of the kinds on the add-room screen
	static final int LIVING_ROOM = 0, KITCHEN = 5;

	/**
	 * Kept so a test can deliver newIntent to the same grid instance that the settings screen
	 * sends back to.
	 */
	private ActivityController<ZRRoomGridActivity> gridController;
	private ZRRoomGridActivity grid;

	@Before
	public void setUp() {
		ZRTestSupport.resetApp();
		new Instrumentation().setInTouchMode(true); // a user taps: no keyboard selection pins the grids to the top
		openGrid();
	}

	private void openGrid() {
		// setup() takes the activity through create, start and resume, so the grid is laid out and
		// ready for clicks.
		gridController = Robolectric.buildActivity(ZRRoomGridActivity.class).setup();
		grid = gridController.get();
	}

	static Button cell(GridView g, int position) {
		// Runs pending main-looper work first, so the children reflect the latest adapter data and
		// scroll position.
		ShadowLooper.idleMainLooper();
		// getChildAt indexes only the visible children, so the adapter position is shifted by the
		// first visible one. For example, if the grid is scrolled so position 6 is first, position
		// 9 is child 3.
		return (Button) g.getChildAt(position - g.getFirstVisiblePosition());
	}

	static String text(Button b) {
		// Turns a two-line label into one comparable string, for example "Kitchen|(0 Devices)".
		return b.getText().toString().replace('\n', '|');
	}

	static int drawableId(Button b) {
		// Index 1 of the compound drawables (left, top, right, bottom) is the top icon. The shadow
		// reports which resource it was loaded from.
		return shadowOf(b.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	/** Rows of a query, each as its columns joined by commas, the rows joined by semicolons. */
	static String rows(String sql) {
		// Reads through the app's own helper, so the test sees the same database file the
		// activities write.
		SQLiteDatabase db = ZRDBOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(i == 0 ? "" : ",").append(c.getString(i));
			// Every row ends with ';', including the last. An empty table gives "" and one row
			// gives, for example, "2,Kitchen;".
			sb.append(";");
		}
		c.close();
		db.close();
		return sb.toString();
	}

	/** Scrolls to the add cell, taps it and picks a kind, as a user would. */
	private void addRoomOnScreen(int kind) {
		GridView g = grid.findViewById(R.id.grid);
		// Scrolls far past the end, so the add cell, which is last, is on screen however many
		// rooms exist.
		g.scrollListBy(10000);
		// The add cell is always the last adapter position. With no rooms the count is 1 and it
		// sits at position 0.
		cell(g, g.getCount() - 1).performClick();
		Intent add = shadowOf(grid).getNextStartedActivityForResult().intent;
		ZRAddRoomActivity addRoom = Robolectric.buildActivity(ZRAddRoomActivity.class, add).setup().get();
		((ViewGroup) addRoom.findViewById(R.id.container)).getChildAt(kind).performClick();
		// Picking a kind must finish the add screen, so its result code is final before it is
		// handed back.
		assertTrue(addRoom.isFinishing());
		// Passes the add screen's result to the grid. The intent data is null, so the grid must
		// work from the result code and its own state.
		shadowOf(grid).receiveResult(add, shadowOf(addRoom).getResultCode(), null);
		// Lets the grid reload and show its "add device now" dialog before the caller looks for
		// it.
		ShadowLooper.idleMainLooper();
	}

	/** Confirms "add device now" and returns the intent the grid sends after its zoom. */
	private Intent confirmAddDeviceNow() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.confirm).performClick();
		// One second of looper time lets the grid's delayed start of the room's remote grid run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return shadowOf(grid).getNextStartedActivity();
	}

	/**
	 * With an empty database the grid holds only the add cell. This test follows a room from
	 * creation through its first device to a restart.
	 */
	@Test
	public void addTwoRoomsThenAddDeviceNowOpensTheNewRoomWithTheAddDeviceDialog() {
		GridView g = grid.findViewById(R.id.grid);
		assertEquals("Add Room|", text(cell(g, 0)));
		assertEquals(R.drawable.icon_add, drawableId(cell(g, 0)));

		// leaving the add screen without a pick adds nothing
		cell(g, 0).performClick();
		Intent add = shadowOf(grid).getNextStartedActivityForResult().intent;
		ZRAddRoomActivity addRoom = Robolectric.buildActivity(ZRAddRoomActivity.class, add).setup().get();
		addRoom.onBackPressed();
		shadowOf(grid).receiveResult(add, shadowOf(addRoom).getResultCode(), null);
		// Backing out gives a non-OK result, and the grid still holds just the add cell.
		assertEquals(1, g.getCount());
		assertEquals("", rows("select * from room"));

		addRoomOnScreen(LIVING_ROOM);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		addRoomOnScreen(KITCHEN);
		// Ids follow insertion order, and the type column holds the kind's key in lower case.
		assertEquals("1,Living Room,livingroom;2,Kitchen,kitchen;", rows("select _id, title, type from room"));
		assertEquals("Kitchen|(0 Devices)", text(cell(g, 1)));
		assertEquals(R.drawable.kitchen, drawableId(cell(g, 1)));

		// The kitchen is the second room, so roomIndex is 1 while its _id is 2. The index is the
		// list position, not the database id.
		Intent open = confirmAddDeviceNow();
		assertEquals(ZRRemoteGridActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("roomIndex", -1));
		ZRRemoteGridActivity remotes = Robolectric.buildActivity(ZRRemoteGridActivity.class, open).setup().get();
		assertEquals("Kitchen", ((TextView) remotes.findViewById(R.id.title_menu_bar)).getText().toString());
		// The remote grid opens its add-device dialog after a delay, so the looper is idled before
		// the dialog is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Dialog addDevice = ShadowDialog.getLatestDialog();
		assertTrue(addDevice.isShowing());
		assertNotNull(addDevice.findViewById(R.id.button_bybrand));

		// a remote counts once the screen is back; a tap zooms into that room
		ZRRoomRemoteController.createNewRemoteForRoom(grid, "LG", "LG", ZRRemoteType.getReducedType("TV"), "LG", "TV", "S0002",
				ZRRoomRemoteController.getRoom(grid, 0), 0);
		// The OK result from the remote grid makes the room grid recount devices, so the remote
		// added to room 0 now shows.
		shadowOf(grid).receiveResult(open, android.app.Activity.RESULT_OK, null);
		assertEquals("Living Room|(1 Devices)", text(cell(g, 0)));
		cell(g, 0).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, shadowOf(grid).getNextStartedActivity().getIntExtra("roomIndex", -1));

		// after a restart the rooms and their devices are read back
		ZRTestSupport.resetApp();
		openGrid();
		g = grid.findViewById(R.id.grid);
		// Two rooms plus the add cell.
		assertEquals(3, g.getCount());
		assertEquals("Living Room|(1 Devices)", text(cell(g, 0)));
		assertEquals(R.drawable.livingroom, drawableId(cell(g, 0)));
		assertEquals("Kitchen|(0 Devices)", text(cell(g, 1)));
	}

	@Test
	public void addDeviceNowOpensTheNewRoomWhenTheGridHoldsMoreRoomsThanItShows() {
		// Nine rooms added directly, so the kitchen added on screen becomes the tenth, at list
		// position 9.
		for (int i = 0; i < 9; i++)
			ZRRoomRemoteController.addRoom(grid, grid.getString(R.string.title_other));
		openGrid();
		addRoomOnScreen(KITCHEN);
		assertEquals(9, confirmAddDeviceNow().getIntExtra("roomIndex", -1));
	}

	@Test
	public void deletingARoomWhileTheGridIsScrolledRemovesThatRoom() {
		for (int i = 0; i < 10; i++)
			ZRRoomRemoteController.addRoom(grid, grid.getString(i == 9 ? R.string.title_kitchen : R.string.title_other));
		openGrid();
		GridView g = grid.findViewById(R.id.grid);
		// With ten rooms and the grid at the top, only the down arrow shows.
		assertEquals(View.INVISIBLE, grid.findViewById(R.id.iconUp).getVisibility());
		assertEquals(View.VISIBLE, grid.findViewById(R.id.iconDown).getVisibility());
		// After scrolling to the end the arrows swap, and position 9 (the kitchen) is tapped
		// through cell's visible-child offset.
		g.scrollListBy(10000);
		cell(g, 9).performClick();
		assertEquals(View.VISIBLE, grid.findViewById(R.id.iconUp).getVisibility());
		assertEquals(View.INVISIBLE, grid.findViewById(R.id.iconDown).getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ZRRemoteGridActivity remotes = Robolectric.buildActivity(ZRRemoteGridActivity.class,
				shadowOf(grid).getNextStartedActivityForResult().intent).setup().get();
		remotes.findViewById(R.id.button_setting).performClick();
		ZRRoomSettingActivity setting = Robolectric.buildActivity(ZRRoomSettingActivity.class,
				shadowOf(remotes).getNextStartedActivityForResult().intent).setup().get();
		// delete is called as a click handler with no view.
		setting.delete(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		// The settings screen sends an intent to the grid. newIntent delivers it to the existing
		// grid, the way FLAG_ACTIVITY_CLEAR_TOP routes it.
		gridController.newIntent(shadowOf(setting).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("", rows("select _id from room where title = 'Kitchen'"));
		// Nine remaining rooms plus the add cell.
		assertEquals(10, g.getCount());
	}

	@Test
	public void roomSettingRenamesAndDeletesAfterConfirming() {
		ZRRoom living = ZRRoomRemoteController.addRoom(grid, grid.getString(R.string.title_livingroom));
		ZRRoomRemoteController.addRoom(grid, grid.getString(R.string.title_kitchen));
		// Gives the living room one remote, so its link row can be checked after the room is
		// deleted.
		ZRRoomRemoteController.createNewRemoteForRoom(grid, "Sony", "Sony", ZRRemoteType.getReducedType("DVD"), "Sony", "DVD", "S0007", living, 0);
		openGrid();
		GridView g = grid.findViewById(R.id.grid);

		// the tapped room's remote grid; its setting button opens the settings of that room
		cell(g, 0).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent openRoom = shadowOf(grid).getNextStartedActivityForResult().intent;
		ZRRemoteGridActivity remotes = Robolectric.buildActivity(ZRRemoteGridActivity.class, openRoom).setup().get();
		remotes.findViewById(R.id.button_setting).performClick();
		Intent settingIntent = shadowOf(remotes).getNextStartedActivityForResult().intent;
		ZRRoomSettingActivity setting = Robolectric.buildActivity(ZRRoomSettingActivity.class, settingIntent).setup().get();
		EditText name = setting.findViewById(R.id.edittext);
		assertEquals("Living Room", name.getText().toString());

		name.setText("Lounge");
		// The Done action saves the new name at once.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Lounge;", rows("select title from room where _id = " + living.getId()));
		// The field gets focus, then loses it to the background. The loss of focus saves the name
		// too.
		name.requestFocus();
		name.setText("Den");
		setting.findViewById(R.id.roomsetting_bg).requestFocus();
		assertEquals("Den;", rows("select title from room where _id = " + living.getId()));
		// Clears earlier starts, so the null check below sees only what a cancelled delete would
		// start.
		shadowOf(setting).clearNextStartedActivities();
		setting.delete(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		assertEquals(null, shadowOf(setting).getNextStartedActivity());
		// Results are handed up one level at a time, settings to remotes and remotes to the grid,
		// and each level shows the new name.
		setting.back(null);
		shadowOf(remotes).receiveResult(settingIntent, shadowOf(setting).getResultCode(), null);
		assertEquals("Den", ((TextView) remotes.findViewById(R.id.title_menu_bar)).getText().toString());
		shadowOf(grid).receiveResult(openRoom, shadowOf(remotes).getResultCode(), null);
		assertEquals("Den|(1 Devices)", text(cell(g, 0)));

		// opened again, a confirmed delete goes back to the grid, which removes the room and its link
		remotes.findViewById(R.id.button_setting).performClick();
		setting = Robolectric.buildActivity(ZRRoomSettingActivity.class, shadowOf(remotes).getNextStartedActivityForResult().intent).setup().get();
		setting.delete(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		Intent back = shadowOf(setting).getNextStartedActivity();
		// CLEAR_TOP is what takes the user back past the remote grid to the existing room grid.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		gridController.newIntent(back);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Only the kitchen and the add cell remain.
		assertEquals(2, g.getCount());
		assertEquals("Kitchen|(0 Devices)", text(cell(g, 0)));
		// The kitchen keeps _id 2, and the room's remote link is gone with it.
		assertEquals("2,Kitchen;", rows("select _id, title from room"));
		assertEquals("", rows("select * from link"));

		ZRTestSupport.resetApp();
		openGrid();
		assertEquals("Kitchen|(0 Devices)", text(cell((GridView) grid.findViewById(R.id.grid), 0)));
	}
}
