/*
 * Walks the find-a-remote flows end to end under Robolectric. Each test opens room 0, taps the
 * grid's add cell, and goes through the brand and type lists to the test screen, whose command
 * button is pressed with real touch events. The audio kept by ZRRecordingAudioTrack is matched
 * against codes rendered by rgIRWG_AudioEngine to tell which code set is being tried. The created
 * remote is then checked in the database, in its config file and on the grid. Playback runs on its
 * own thread, so the helpers sleep in real time as well as advancing the main looper.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.ZRRecordingAudioTrack;
import com.solvadex.zmartremote.pro.ZRTestSupport;
import com.solvadex.zmartremote.pro.database.ZRDBOpenHelper;
import com.solvadex.zmartremote.pro.database.ZRO1RDBOpenHelper;
import com.solvadex.zmartremote.pro.domain.ZRIRCodesModelController;
import com.solvadex.zmartremote.pro.domain.ZRRemote;
import com.solvadex.zmartremote.pro.domain.ZRRemoteBrand;
import com.solvadex.zmartremote.pro.domain.ZRRemoteType;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_AudioEngine;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_AudioEngineDelegate;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_ProntoCode;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_ProntoConfig;
import com.solvadex.zmartremote.pro.service.ZRHeadsetPlugStateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From a room's remote grid through the brand and type lists to ZRTestRemoteActivity, which sends
 * each candidate code set's test commands as audio and creates the remote the user confirms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZRRecordingAudioTrack.class, qualifiers = "h1600dp")
public class ZRFindRemoteTest {
	// MUTE of the two Philips TV sets: S0004 is RC5, S0005 RC6 (system 0, command 13)
	private static final String RC5_MUTE = "5000 0073 0000 0001 0000 000D";
	/**
	 * Either set may be tried first, so the tests detect which one sounded and swap their later
	 * expectations to match.
	 */
	private static final String RC6_MUTE = "6000 0000 0000 0001 0000 000D";

	private Application app;

	/**
	 * Each test starts from a reset app with the headset service created, the emitter reported as
	 * plugged in, and one room named Den, which the tests address as room index 0.
	 */
	@Before
	public void setUp() {
		ZRTestSupport.resetApp();
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(ZRHeadsetPlugStateService.class).create();
		plug(1);
		ZRRoomRemoteController.getAllRooms(app);
		ZRRoomRemoteController.addRoom(app, "Den");
	}

	@Test
	public void philipsTvByBrandAfterNoEliminatesASet() throws Exception {
		ActivityController<ZRRemoteGridActivity> grid = openRoom();
		Intent toBrands = addDevice(grid.get(), R.id.button_bybrand);
		// No typeName is passed, so the brand list is not narrowed to a type.
		assertNull(toBrands.getStringExtra("typeName"));
		ZRSelectBrandActivity brands = Robolectric.buildActivity(ZRSelectBrandActivity.class, toBrands).setup().get();
		// Letter headers are listed along with the brand rows, so each brand follows its initial.
		assertEquals(Arrays.asList("L", "LG", "P", "Philips", "S", "Samsung", "Sony", "Z", "Zmart Switch"), texts(brands));
		click(brands, "Zmart Switch");
		// Picking Zmart Switch passes its own name on as the type.
		assertEquals("Zmart Switch", shadowOf(brands).getNextStartedActivity().getStringExtra("typeName"));
		click(brands, "Philips"); // back from the switch, the user picks another brand
		// Started activities are only recorded, so the brands screen is still live and this is the
		// intent for Philips.
		Intent toTypes = shadowOf(brands).getNextStartedActivity();
		assertEquals(ZRSelectTypeActivity.class.getName(), toTypes.getComponent().getClassName());
		assertEquals("Philips", toTypes.getStringExtra("brandName"));
		ZRSelectTypeActivity types = Robolectric.buildActivity(ZRSelectTypeActivity.class, toTypes).setup().get();
		assertEquals(Arrays.asList("AV System", "DVD", "TV"), texts(types));
		click(types, "TV");
		Intent toTest = shadowOf(types).getNextStartedActivity();
		assertEquals(ZRTestRemoteActivity.class.getName(), toTest.getComponent().getClassName());
		assertEquals("TV", toTest.getStringExtra("typeName"));
		// isLearnIn is 0 on this path; the can't-find rows in a later test pass 1.
		assertEquals(0, toTest.getIntExtra("isLearnIn", -1));

		ZRTestRemoteActivity test = startTesting(toTest);
		View command = test.findViewById(R.id.button_test_command);
		// The first test command for a Philips TV is MUTE.
		assertEquals("MUTE", label(command));
		plug(0); // the emitter is not plugged in: nothing is sent
		press(command);
		assertEquals(test.getString(R.string.ZRTestRemoteActivity_PleasePlugInYourZmartRemote), ShadowToast.getTextOfLatestToast());
		// Playback runs on another thread, so real time is given for any audio to arrive before
		// checking that none did.
		Thread.sleep(500);
		assertEquals(0, ZRRecordingAudioTrack.count());
		plug(1);
		short[] first = send(command);
		// Which set goes first is read from the audio; if it is not the RC6 code, it must be the
		// RC5 code.
		boolean rc6First = sounds(RC6_MUTE, first);
		assertTrue(sounds(rc6First ? RC6_MUTE : RC5_MUTE, first));
		// No drops that set, so MUTE is asked again with the other set's code.
		answer(test, R.id.button_no);
		assertEquals("MUTE", label(command));
		short[] second = send(command);
		assertTrue(sounds(rc6First ? RC5_MUTE : RC6_MUTE, second));
		// Repeat sends the current code again without a new answer.
		assertTrue("repeat resends it", sounds(rc6First ? RC5_MUTE : RC6_MUTE, send(test.findViewById(R.id.button_repeat))));
		((SeekBar) test.findViewById(R.id.repeatslider)).setProgress(2);
		short[] boosted = send(test.findViewById(R.id.button_repeat));
		// With the slider at 2, the expected audio is the code rendered with 2 repeats, written
		// three times over.
		assertEquals("the boost adds repeats to the code and to its playback", 3 * render(rc6First ? RC5_MUTE : RC6_MUTE, 2).length, boosted.length);
		// After each yes, the next test command is offered in this order, and each one must
		// produce some audio.
		for (String next : new String[] {"VOL+", "VOL-", "CH+", "CH-"}) {
			answer(test, R.id.button_yes);
			assertEquals(next, label(command));
			assertTrue(send(command).length > 0);
		}
		// The yes to CH- is the last answer and makes the remote.
		answer(test, R.id.button_yes);

		ZRRemote remote = awaitRemote(test, grid, "TV");
		// The set confirmed is the one tried second: if RC6 (S0005) sounded first, the remote is
		// built from S0004.
		String set = rc6First ? "S0004" : "S0005";
		// The repeat count saved with the remote is the slider's 2.
		assertEquals(2, repeatsOf(remote));
		assertKeysCarry(remote, "tv", set);
	}

	@Test
	public void sonyDvdByTypeSearchedInTheBrandList() throws Exception {
		ActivityController<ZRRemoteGridActivity> grid = openRoom();
		Intent toTypes = addDevice(grid.get(), R.id.button_bytype);
		ZRSelectTypeActivity types = Robolectric.buildActivity(ZRSelectTypeActivity.class, toTypes).setup().get();
		// The type list opened first includes Blu Ray and Zmart Switch, which the Philips brand
		// path did not offer.
		assertEquals(Arrays.asList("AV System", "Blu Ray", "DVD", "TV", "Zmart Switch"), texts(types));
		click(types, "Zmart Switch");
		Intent toSwitch = shadowOf(types).getNextStartedActivity();
		assertEquals(ZRTestRemoteActivity.class.getName(), toSwitch.getComponent().getClassName());
		// From the type list, Zmart Switch goes straight to the test screen, passed as the brand.
		assertEquals("Zmart Switch", toSwitch.getStringExtra("brandName"));
		click(types, "DVD"); // back from the switch, the user picks another type
		Intent toBrands = shadowOf(types).getNextStartedActivity();
		assertEquals(ZRSelectBrandActivity.class.getName(), toBrands.getComponent().getClassName());
		// Types lead on to brands, carrying the chosen type and no brand.
		assertNull(toBrands.getStringExtra("brandName"));
		assertEquals("DVD", toBrands.getStringExtra("typeName"));
		ZRSelectBrandActivity brands = Robolectric.buildActivity(ZRSelectBrandActivity.class, toBrands).setup().get();
		// Only Philips and Sony are listed for DVD.
		assertEquals(Arrays.asList("P", "Philips", "S", "Sony"), texts(brands));
		((EditText) brands.findViewById(R.id.query)).setText("so");
		// Main-looper time lets the typed query take effect before the list is read again.
		idle(500);
		// The query "so" keeps only Sony and its letter header.
		assertEquals(Arrays.asList("S", "Sony"), texts(brands));
		click(brands, "Sony");
		Intent toTest = shadowOf(brands).getNextStartedActivity();
		assertEquals(ZRTestRemoteActivity.class.getName(), toTest.getComponent().getClassName());
		assertEquals("Sony", toTest.getStringExtra("brandName"));

		// one code set: no testing, the remote is made at once
		ZRTestRemoteActivity test = Robolectric.buildActivity(ZRTestRemoteActivity.class, toTest).setup().get();
		// The remote's keys must link to the single set S0007.
		assertKeysCarry(awaitRemote(test, grid, "DVD"), "dvd", "S0007");
	}

	@Test
	public void cantFindRowsMakeALearnOnlyRemoteThatOpensLearnIn() throws Exception {
		ActivityController<ZRRemoteGridActivity> grid = openRoom();
		ZRSelectTypeActivity types = Robolectric.buildActivity(ZRSelectTypeActivity.class, addDevice(grid.get(), R.id.button_bytype)).setup().get();
		click(types, types.getString(R.string.ZRSelectTypeActivity_CantFindType));
		Intent fromTypes = shadowOf(types).getNextStartedActivity();
		ZRSelectBrandActivity brands = Robolectric.buildActivity(ZRSelectBrandActivity.class, addDevice(grid.get(), R.id.button_bybrand)).setup().get();
		click(brands, brands.getString(R.string.ZRSelectBrandActivity_CantFindBrand));
		Intent fromBrands = shadowOf(brands).getNextStartedActivity();
		click(brands, "Philips"); // back from there, the brand list still leads on to the types
		assertEquals(ZRSelectTypeActivity.class.getName(), shadowOf(brands).getNextStartedActivity().getComponent().getClassName());
		// Both can't-find rows lead to the test screen in learn mode, with Others as both brand
		// and type.
		for (Intent i : new Intent[] {fromTypes, fromBrands}) {
			assertEquals(ZRTestRemoteActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(1, i.getIntExtra("isLearnIn", 0));
			assertEquals("Others", i.getStringExtra("brandName"));
			assertEquals("Others", i.getStringExtra("typeName"));
		}

		ZRTestRemoteActivity test = Robolectric.buildActivity(ZRTestRemoteActivity.class, fromBrands).setup().get();
		// After main-looper time, the screen asks to confirm a new learn-only remote.
		idle(600);
		assertEquals(test.getString(R.string.ZRTestRemoteActivity_GeneratingNewRemoteForLearnIn),
				shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		ZRRemote remote = awaitRemote(test, grid, "Others");
		// With no set, the remote has no config entries and every key's value is empty.
		assertKeysCarry(remote, "others", null);
		// Once the learn-only remote exists, the grid opens ZRLearnInActivity for it, at room 0
		// and remote 0.
		idle(400);
		Intent learnIn = shadowOf(grid.get()).getNextStartedActivity();
		assertEquals(ZRLearnInActivity.class.getName(), learnIn.getComponent().getClassName());
		assertEquals(0, learnIn.getIntExtra("roomIndex", -1));
		assertEquals(0, learnIn.getIntExtra("remoteIndex", -1));
	}

	@Test
	public void noForEverySetOffersToStartAgain() throws Exception {
		// Starts the test screen directly, with the extras the Philips TV path would pass.
		Intent intent = new Intent(app, ZRTestRemoteActivity.class).putExtra("roomIndex", 0).putExtra("isLearnIn", 0)
				.putExtra("brandName", "Philips").putExtra("typeName", "TV");
		ZRTestRemoteActivity test = startTesting(intent);
		View command = test.findViewById(R.id.button_test_command);
		// The set that sounded first is kept, to check that it is offered again after the restart.
		String first = sounds(RC6_MUTE, send(command)) ? RC6_MUTE : RC5_MUTE;
		answer(test, R.id.button_no);
		// The second set must sound different from the first.
		assertFalse(sounds(first, send(command)));
		// A no to the last set leaves none, which brings up the no-match dialog.
		answer(test, R.id.button_no);
		assertEquals(test.getString(R.string.ZRTestRemoteActivity_NoDevicesMatchedTryAgain),
				shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		// Confirming restarts testing from MUTE with both sets.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		idle(3000);
		assertEquals("MUTE", label(command));
		assertTrue("both sets are offered again", sounds(first, send(command)));
	}

	@Test
	public void aCommandTheConfirmedSetLacksIsSkipped() throws Exception {
		// Finds the set listed first for MUTE; the test relies on it being the set the screen
		// offers first.
		ZRIRCodesModelController codes = ZRIRCodesModelController.sharedInstance(app);
		Map<?, ?> sets = (Map<?, ?>) codes.getTestCommandSetForBrandAndRemoteType(new ZRRemoteBrand("Philips"), new ZRRemoteType("TV")).get("CommandSet");
		String first = ((Map<?, ?>) ((List<?>) sets.get("MUTE")).get(0)).get("CodeSetID").toString();
		SQLiteDatabase db = ZRO1RDBOpenHelper.getInstance(app).getWritableDatabase();
		// Removes that set's VOLUME UP row from the code database before the test screen reads it.
		db.execSQL("DELETE FROM m_codes WHERE setofcodesid = ? AND function = 'VOLUME UP'", new Object[] {first});
		db.close();
		Intent intent = new Intent(app, ZRTestRemoteActivity.class).putExtra("roomIndex", 0).putExtra("isLearnIn", 0)
				.putExtra("brandName", "Philips").putExtra("typeName", "TV");
		ZRTestRemoteActivity test = startTesting(intent);
		View command = test.findViewById(R.id.button_test_command);
		send(command);
		// Yes confirms the first set, whose next command would otherwise be VOL+.
		answer(test, R.id.button_yes);
		assertEquals("the first set has no VOL+, so VOL- is next", "VOL-", label(command));
	}

	/**
	 * Builds room 0's remote grid and lets its posted work run.
	 */
	private ActivityController<ZRRemoteGridActivity> openRoom() {
		ActivityController<ZRRemoteGridActivity> grid = Robolectric.buildActivity(ZRRemoteGridActivity.class,
				new Intent(app, ZRRemoteGridActivity.class).putExtra("roomIndex", 0)).setup();
		idle(100);
		return grid;
	}

	/** Taps the grid's add cell and a button of its add-device dialog; returns the screen that opens. */
	private Intent addDevice(ZRRemoteGridActivity grid, int button) {
		GridView cells = grid.findViewById(R.id.grid);
		// The last grid cell is the adapter's extra add cell.
		cells.getChildAt(cells.getChildCount() - 1).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		Intent intent = shadowOf(grid).getNextStartedActivity();
		// Every add-device path carries the room index on.
		assertEquals(0, intent.getIntExtra("roomIndex", -1));
		return intent;
	}

	/**
	 * Taps button_next twice with main-looper time after each tap, bringing the screen to its
	 * first test command.
	 */
	private ZRTestRemoteActivity startTesting(Intent intent) {
		ZRTestRemoteActivity test = Robolectric.buildActivity(ZRTestRemoteActivity.class, intent).setup().get();
		test.findViewById(R.id.button_next).performClick();
		idle(1500);
		test.findViewById(R.id.button_next).performClick();
		idle(4000);
		return test;
	}

	/** Waits for the new remote, hands the test screen's intent to the room's grid and finds the remote's cell there. */
	private ZRRemote awaitRemote(Activity test, ActivityController<ZRRemoteGridActivity> grid, String deviceType) throws InterruptedException {
		Intent back = null;
		// Polls up to 100 times, sleeping 50 ms and running 200 ms of main looper each time, until
		// the test screen starts another activity.
		for (int i = 0; i < 100 && back == null; i++) {
			Thread.sleep(50);
			idle(200);
			back = shadowOf(test).getNextStartedActivity();
		}
		assertEquals(ZRRemoteGridActivity.class.getName(), back.getComponent().getClassName());
		// The grid is brought back with CLEAR_TOP, so the existing grid receives the intent
		// through newIntent instead of a new grid being built.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		grid.newIntent(back);
		idle(100);
		// The new remote is the first one in room 0, and its cell reads type(title), for example
		// TV(title).
		ZRRemote remote = ZRRoomRemoteController.getRemote(app, 0, 0);
		assertNotNull(ZRTestSupport.viewWithText(grid.get().findViewById(R.id.grid), deviceType + "(" + remote.getTitle() + ")"));
		return remote;
	}

	/**
	 * One key-map row per key of the type's wildcards; a key the set has a function for names it, and that name is a code
	 * of the remote's config file that links to the set's database code.
	 */
	private void assertKeysCarry(ZRRemote remote, String type, String set) {
		SQLiteDatabase db = ZRDBOpenHelper.getInstance(app).getReadableDatabase();
		String[] id = {remote.getId().toString()};
		// The link table must tie the remote to room 0's id.
		Cursor link = db.rawQuery("SELECT roomID FROM link WHERE remoteID=?", id);
		assertTrue(link.moveToFirst());
		assertEquals((long) ZRRoomRemoteController.getRoom(app, 0).getId(), link.getLong(0));
		link.close();
		Map<String, String> keys = new HashMap<>();
		Cursor c = db.rawQuery("SELECT key, value FROM remoteKeyMap WHERE remoteID=?", id);
		while (c.moveToNext())
			keys.put(c.getString(0), c.getString(1));
		c.close();
		db.close();
		// The stored keys must be exactly the type's wildcard button names, no more and no fewer.
		assertEquals(new HashSet<>(Arrays.asList(ZRRoomRemoteController.getWildCardsForRemoteType(app, type).getAllButtonNames())), keys.keySet());
		List<rgIRWG_ProntoConfig> configs = rgIRWG_ProntoConfig.loadProntoConfigsFromStringFilePath(remote.getProntoConfigURL());
		// There is one config per code set, or none when no set was given.
		assertEquals(set == null ? 0 : 1, configs.size());
		int coded = 0;
		for (Map.Entry<String, String> key : keys.entrySet()) {
			rgIRWG_ProntoCode code = set == null ? null : configs.get(0).getProntoCodeWithName(key.getKey());
			// A coded key stores its own name as its value; a key without a code stores an empty
			// string.
			assertEquals(code == null ? "" : key.getKey(), key.getValue());
			if (code != null) {
				// For set S0004, a coded key named K must hold the Pronto string K###S0004.
				assertEquals(key.getKey() + "###" + set, code.originalProntoString);
				coded++;
			}
		}
		// A remote built from a set must have at least one coded key.
		assertTrue(set == null || coded > 0);
	}

	/**
	 * Reads the saved repeat count from the remote table, then closes the helper.
	 */
	private int repeatsOf(ZRRemote remote) {
		Cursor c = ZRDBOpenHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT repeats FROM remote WHERE _id=?",
				new String[] {remote.getId().toString()});
		c.moveToFirst();
		int repeats = c.getInt(0);
		c.close();
		ZRDBOpenHelper.getInstance(app).close();
		return repeats;
	}

	/** Presses and releases a button that sends; returns the audio that reached AudioTrack once it stops coming. */
	private short[] send(View button) throws InterruptedException {
		press(button);
		// Polls every 100 ms, for at most 100 polls, until the recorded count is nonzero and
		// unchanged since the previous poll, which is taken as the end of playback.
		int size = -1;
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			if (ZRRecordingAudioTrack.count() > 0 && ZRRecordingAudioTrack.count() == size)
				break;
			size = ZRRecordingAudioTrack.count();
		}
		// Then runs a second of main looper for any work posted after the audio.
		idle(1000);
		// peek keeps the samples counted, so count() stays nonzero until the next press.
		return ZRRecordingAudioTrack.peek();
	}

	private void press(View button) {
		// Clears audio from earlier presses, so the result holds only this press.
		ZRRecordingAudioTrack.take();
		long t = SystemClock.uptimeMillis();
		// Real touch events are used, not performClick: ZRImageButton takes every touch, and its
		// OnTouchListener receives the down and the up.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static void answer(Activity test, int button) {
		test.findViewById(button).performClick();
		// Each answer gets three seconds of main-looper time for the screen to move on.
		idle(3000);
	}

	/** Whether the audio is the code's, with the toggle bit either way (each render flips it, so two leave it as it was). */
	private static boolean sounds(String pronto, short[] audio) {
		// The non-short-circuit | makes both renders run even when the first one matches, so the
		// engine renders twice on every call.
		return Arrays.equals(render(pronto, 0), audio) | Arrays.equals(render(pronto, 0), audio);
	}

	/** The audio the engine renders for a Pronto code. */
	private static short[] render(String pronto, int repeats) {
		// A one-slot array lets the anonymous delegate hand the samples out; if the engine never
		// calls irWavDataReady, an empty array is returned.
		final short[][] out = {new short[0]};
		rgIRWG_AudioEngine engine = new rgIRWG_AudioEngine();
		engine.delegate = new rgIRWG_AudioEngineDelegate() {
			public void irWavGenFinished(String path) { }
			public void irWavGenFailed(String why) { }
			public void irWavDataReady(short[] data) {
				out[0] = data;
			}
		};
		// The result is read right after this call, so the data must be delivered during it.
		engine.genIrWavDataWithProntoCodeString(pronto, repeats, 4);
		return out[0];
	}

	private void plug(int state) {
		// The state extra is the headset plug value, 1 for plugged in and 0 for not; idle(0) runs
		// pending main-looper work so the receivers get it.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		idle(0);
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs what falls due; 0 runs only what is
		// already due.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private static String label(View command) {
		// Child 1 of ZRImageButton is its label; child 0 is the image button.
		return ((TextView) ((ViewGroup) command).getChildAt(1)).getText().toString();
	}

	private static void click(Activity a, String text) {
		// Clicks the first view under the window that shows exactly this text.
		ZRTestSupport.viewWithText(a.getWindow().getDecorView(), text).performClick();
	}

	/** The texts the list shows, in order (letter headers and rows). */
	private static List<String> texts(Activity a) {
		List<String> shown = new ArrayList<>();
		collect(a.findViewById(android.R.id.list), shown);
		return shown;
	}

	private static void collect(View v, List<String> shown) {
		// Hidden views and everything they contain are left out, matching what a user sees.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			shown.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), shown);
	}
}
