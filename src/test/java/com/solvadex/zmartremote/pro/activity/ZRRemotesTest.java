/*
 * Robolectric tests for a room's remote grid, the remote pager, and the remote setting screen.
 * setUp builds a room grid, two rooms, and two remotes in the first room. Helpers then reach each
 * screen through the intent the previous screen recorded, as a user's taps would. Results are
 * checked on screen, in the database through ZRRoomsTest.rows, and after resetApp through the
 * controller. A delete ends with a CLEAR_TOP intent, which is handed to the grid's controller
 * through newIntent so the grid that is already open refreshes.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.ZRTestSupport;
import com.solvadex.zmartremote.pro.domain.ZRRemote;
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

import static com.solvadex.zmartremote.pro.activity.ZRRoomsTest.cell;
import static com.solvadex.zmartremote.pro.activity.ZRRoomsTest.drawableId;
import static com.solvadex.zmartremote.pro.activity.ZRRoomsTest.rows;
import static com.solvadex.zmartremote.pro.activity.ZRRoomsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A room's remotes, and a remote's settings. */
@RunWith(RobolectricTestRunner.class)
public class ZRRemotesTest {
	/**
	 * The room grid activity, used as the context for the controller calls and intents.
	 */
	private Activity app;
	/**
	 * The first room, to which the extra remotes in the scrolling tests are added.
	 */
	private ZRRoom living;

	@Before
	public void setUp() {
		ZRTestSupport.resetApp();
		// Turns touch mode on, as on a device driven by a finger.
		new Instrumentation().setInTouchMode(true);
		app = Robolectric.buildActivity(ZRRoomGridActivity.class).setup().get();
		living = ZRRoomRemoteController.addRoom(app, app.getString(R.string.title_livingroom));
		ZRRoomRemoteController.addRoom(app, app.getString(R.string.title_kitchen));
		// Remotes 0 and 1 of room 0. The second room is left with no remotes.
		createRemote("LG", "TV", "S0002", living);
		createRemote("Sony", "DVD", "S0007", living);
	}

	/** As ZRTestRemoteActivity creates a remote once its code set is found. */
	static ZRRemote createRemote(String brand, String typeName, String codeSet, ZRRoom room) {
		// The type name is reduced to the type the controller stores, and the brand fills three of
		// the fields.
		return ZRRoomRemoteController.createNewRemoteForRoom(RuntimeEnvironment.getApplication(), brand, brand,
				ZRRemoteType.getReducedType(typeName), brand, typeName, codeSet, room, 0);
	}

	/**
	 * Fully sets up the grid and returns the controller, so tests can later deliver intents to
	 * that same grid.
	 */
	private ActivityController<ZRRemoteGridActivity> openRoom(int roomIndex) {
		return Robolectric.buildActivity(ZRRemoteGridActivity.class,
				new Intent(app, ZRRemoteGridActivity.class).putExtra("roomIndex", roomIndex)).setup();
	}

	@Test
	public void remoteGridShowsTheRoomsRemotesAndTheAddDeviceDialog() {
		ZRRemoteGridActivity remotes = openRoom(0).get();
		GridView g = remotes.findViewById(R.id.grid);
		// Two remotes plus the add cell, which always comes last.
		assertEquals(3, g.getCount());
		assertEquals("|TV|(LG)", text(cell(g, 0)));
		assertEquals(R.drawable.device_tv, drawableId(cell(g, 0)));
		assertEquals("|DVD|(Sony)", text(cell(g, 1)));
		assertEquals(R.drawable.device_dvd, drawableId(cell(g, 1)));
		assertEquals(R.drawable.icon_add, drawableId(cell(g, 2)));

		// The add cell opens a dialog. Cancel closes it, and each choice starts its screen for a
		// result with the room index.
		cell(g, 2).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.cancel).performClick();
		assertTrue(!dialog.isShowing());
		int[] buttons = { R.id.button_bybrand, R.id.button_bytype };
		Class<?>[] screens = { ZRSelectBrandActivity.class, ZRSelectTypeActivity.class };
		for (int i = 0; i < 2; i++) {
			cell(g, 2).performClick();
			ShadowDialog.getLatestDialog().findViewById(buttons[i]).performClick();
			Intent next = shadowOf(remotes).getNextStartedActivityForResult().intent;
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(0, next.getIntExtra("roomIndex", -1));
		}
		// The empty second room shows only the add cell.
		assertEquals(1, ((GridView) openRoom(1).get().findViewById(R.id.grid)).getCount());
	}

	/** Taps the remote's cell and the pager's setting button, as a user would. */
	private ZRRemoteSettingActivity openSetting(ZRRemoteGridActivity remotes, int remoteIndex) {
		cell((GridView) remotes.findViewById(R.id.grid), remoteIndex).performClick();
		// Lets work posted by the click run before the started intent is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ZRRemotePagerActivity pager = Robolectric.buildActivity(ZRRemotePagerActivity.class,
				shadowOf(remotes).getNextStartedActivityForResult().intent).setup().get();
		pager.setting(null);
		ZRRemoteSettingActivity setting = Robolectric.buildActivity(ZRRemoteSettingActivity.class,
				shadowOf(pager).getNextStartedActivityForResult().intent).setup().get();
		// Clears the intents recorded while the screen was built, so later checks see only what
		// the test itself triggers.
		shadowOf(setting).clearNextStartedActivities();
		return setting;
	}

	private static CheckBox roomBox(ZRRemoteSettingActivity setting, int roomIndex) {
		// getChildAt counts from the first visible row, so this matches the room index only while
		// every room row is on screen.
		return ((ListView) setting.findViewById(android.R.id.list)).getChildAt(roomIndex).findViewById(R.id.checkbox);
	}

	/** Deletes the remote from its settings, confirming, and hands the grid the intent it gets back. */
	private static void delete(ZRRemoteSettingActivity setting, ActivityController<ZRRemoteGridActivity> grid) {
		setting.delete(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		Intent back = shadowOf(setting).getNextStartedActivity();
		// CLEAR_TOP brings back the grid that is already open. Its controller gets the intent
		// through newIntent, and idling lets the grid refresh.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		grid.newIntent(back);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void remoteSettingRenamesBoostsAssignsLearnsAndDeletes() {
		ActivityController<ZRRemoteGridActivity> gridController = openRoom(0);
		GridView g = gridController.get().findViewById(R.id.grid);
		ZRRemoteSettingActivity setting = openSetting(gridController.get(), 1);
		assertEquals("DVD", ((TextView) setting.findViewById(R.id.title_menu_bar)).getText().toString());

		EditText name = setting.findViewById(R.id.edittext);
		assertEquals("Sony", name.getText().toString());
		name.setText("Player");
		// The done action commits the new name. Touching the slider at full width sets the boost,
		// and the database row then shows repeats 5.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		touch(setting.findViewById(R.id.repeatslider), 1f);
		// rows() separates columns with commas and ends each row with a semicolon.
		assertEquals("2,Player,5;", rows("select _id, title, repeats from remote where brand = 'Sony'"));

		assertTrue(roomBox(setting, 0).isChecked() && !roomBox(setting, 1).isChecked());
		roomBox(setting, 1).performClick();
		// Checking the second room adds a link from room 2 to remote 2, and that room's grid shows
		// the renamed remote.
		assertEquals("1,1;1,2;2,2;", rows("select roomID, remoteID from link order by roomID, remoteID"));
		assertEquals("|DVD|(Player)", text(cell((GridView) openRoom(1).get().findViewById(R.id.grid), 0)));

		setting.learnin(null);
		Intent learnIn = shadowOf(setting).getNextStartedActivity();
		assertEquals(ZRLearnInActivity.class.getName(), learnIn.getComponent().getClassName());
		assertEquals(0, learnIn.getIntExtra("roomIndex", -1));
		assertEquals(1, learnIn.getIntExtra("remoteIndex", -1));

		// cancel keeps it; confirm removes it from both rooms, with its links and key map
		setting.delete(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		assertNull(shadowOf(setting).getNextStartedActivity());
		// Both remotes have key map rows before the delete, so a missing row afterwards shows the
		// delete removed it.
		assertEquals("1;2;", rows("select distinct remoteID from remoteKeyMap order by remoteID"));
		delete(setting, gridController);
		assertEquals(2, g.getCount());
		assertEquals("|TV|(LG)", text(cell(g, 0)));
		assertEquals("1,1;", rows("select roomID, remoteID from link"));
		// Only remote 1's links and key map are left, and after a reload the first room has one
		// remote and the second none.
		assertEquals("1;", rows("select distinct remoteID from remoteKeyMap"));

		ZRTestSupport.resetApp();
		assertEquals(1, ZRRoomRemoteController.getRoom(app, 0).getRemoteList().size());
		assertEquals(0, ZRRoomRemoteController.getRoom(app, 1).getRemoteList().size());
	}

	@Test
	public void readBackAfterARestartTheRenamedBoostedRemoteIsOneInBothRooms() {
		ZRRemoteSettingActivity setting = openSetting(openRoom(0).get(), 1);
		EditText name = setting.findViewById(R.id.edittext);
		name.requestFocus();
		name.setText("Player");
		// Here the name is committed by moving focus away instead of the done action.
		setting.findViewById(R.id.remotesetting_bg).requestFocus();
		touch(setting.findViewById(R.id.repeatslider), 0.5f);
		roomBox(setting, 1).performClick();
		int boost = ((SeekBar) setting.findViewById(R.id.repeatslider)).getProgress();

		ZRTestSupport.resetApp();
		ZRRemote dvd = ZRRoomRemoteController.getRemote(app, 0, 1);
		// The same object comes back through both rooms, so the remote is loaded once and shared
		// by the two rooms.
		assertSame(dvd, ZRRoomRemoteController.getRemote(app, 1, 0));
		assertEquals("Player", dvd.getTitle());
		assertEquals(boost, dvd.getRemoteRepeats());
		assertTrue(boost > 0);
		// The untouched remote's key map still loads.
		assertTrue(ZRRoomRemoteController.getRemote(app, 0, 0).getKeyMap().size() > 0);
	}

	@Test
	public void unassigningTheRemoteFromItsOwnRoomGoesBackToTheGrid() {
		ActivityController<ZRRemoteGridActivity> gridController = openRoom(0);
		ZRRemoteSettingActivity setting = openSetting(gridController.get(), 0);
		roomBox(setting, 0).performClick();
		// Unchecking the remote's own room removes its only link, so the remote is left in room 2
		// alone.
		assertEquals("1,2;", rows("select roomID, remoteID from link"));
		// the pager behind would still show it: back goes to the grid, which shows the room without it
		setting.onBackPressed();
		Intent back = shadowOf(setting).getNextStartedActivity();
		assertEquals(ZRRemoteGridActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		gridController.newIntent(back);
		GridView g = gridController.get().findViewById(R.id.grid);
		assertEquals("|DVD|(Sony)", text(cell(g, 0)));
		assertEquals(2, g.getCount());
	}

	@Test
	public void deletingARemoteWhileTheGridIsScrolledRemovesThatRemote() {
		// Ten remotes in all, so the last one is below the first screen.
		for (int i = 0; i < 8; i++)
			createRemote("Sony", "TV", "S0003", living);
		ActivityController<ZRRemoteGridActivity> gridController = openRoom(0);
		GridView g = gridController.get().findViewById(R.id.grid);
		g.scrollListBy(10000);
		assertTrue(g.getFirstVisiblePosition() > 0);
		// Index 9 is the last remote. After the delete, nine links remain and the grid shows nine
		// remotes plus the add cell.
		delete(openSetting(gridController.get(), 9), gridController);
		assertEquals("9;", rows("select count(*) from link"));
		assertEquals(10, g.getCount());
	}

	@Test
	public void deletingARemoteReachedBySwipingInThePagerRemovesThatRemote() {
		for (int i = 0; i < 8; i++)
			createRemote("Sony", "TV", "S0003", living);
		ActivityController<ZRRemoteGridActivity> gridController = openRoom(0);
		GridView g = gridController.get().findViewById(R.id.grid);
		assertTrue(g.getLastVisiblePosition() < 9); // the last remote is off screen
		cell(g, 0).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ZRRemotePagerActivity pager = Robolectric.buildActivity(ZRRemotePagerActivity.class,
				shadowOf(gridController.get()).getNextStartedActivityForResult().intent).setup().get();
		((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(9);
		pager.setting(null);
		delete(Robolectric.buildActivity(ZRRemoteSettingActivity.class,
				shadowOf(pager).getNextStartedActivityForResult().intent).setup().get(), gridController);
		// Remote IDs follow creation order, so only the tenth remote, the last one, is gone.
		assertEquals("1;2;3;4;5;6;7;8;9;", rows("select remoteID from link order by remoteID"));
		assertEquals(10, g.getCount());
	}

	/** A finger down and up at a fraction of the view's width. */
	static void touch(View v, float fraction) {
		long t = SystemClock.uptimeMillis();
		// A fraction of 1 touches the right edge, which gives the slider its largest value, and
		// 0.5 touches the middle. y is the vertical centre, and the finger lifts 50 ms later.
		float x = v.getWidth() * fraction, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
