/*
 * Tests that create remotes through ZRRoomRemoteController, open them through the remote grid in
 * ZRRemotePagerActivity, and press their keys with raw touch events. The PCM that the
 * ZRRecordingAudioTrack shadow captures is compared with signals built by ZRAudioEngineTest from
 * the same Pronto codes. Playback runs on the player's own thread, so waitForPcm and
 * waitForSilence poll with bounded sleeps while idling the main looper. waitForSilence drains the
 * recording with take(). setUp drains it as well, so each test starts from zero samples, and
 * tearDown ends the player thread so no audio leaks into the next test. Further tests drive
 * ZRAudioPlayer directly, reaching its private constructor and static thread by reflection.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.media.AudioTrack;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.ZRRecordingAudioTrack;
import com.solvadex.zmartremote.pro.ZRTestSupport;
import com.solvadex.zmartremote.pro.domain.ZRAudioPlayer;
import com.solvadex.zmartremote.pro.domain.ZRIRCodesModelController;
import com.solvadex.zmartremote.pro.domain.ZRIRDevice;
import com.solvadex.zmartremote.pro.domain.ZRRemote;
import com.solvadex.zmartremote.pro.domain.ZRRemoteType;
import com.solvadex.zmartremote.pro.domain.ZRRoom;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.ZRAudioEngineTest;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.ZRAudioEngineTest.Signal;
import com.solvadex.zmartremote.pro.service.ZRHeadsetPlugStateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Using a remote, Info's quick test and the headset plug: keys of remotes created through the app
 * are pressed in ZRRemotePagerActivity, and the PCM that reaches AudioTrack is decoded into sound / silence runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZRRecordingAudioTrack.class)
public class ZRSendIRTest {

	private Application app;
	/**
	 * Every remote in these tests is created in this one room.
	 */
	private ZRRoom room;

	@Before
	public void setUp() {
		ZRTestSupport.resetApp();
		app = RuntimeEnvironment.getApplication();
		ZRRoomRemoteController.getAllRooms(app);
		room = ZRRoomRemoteController.addRoom(app, "Den");
		ZRRecordingAudioTrack.take();
	}

	@After
	public void tearDown() throws Exception {
		ZRTestSupport.endAudioPlayerThread();
	}

	/** As ZRTestRemoteActivity's CreateConfigTask creates a remote found in the code database. */
	private ZRRemote createRemote(String brand, String typeName, String codeSet) {
		return ZRRoomRemoteController.createNewRemoteForRoom(app, brand, brand, ZRRemoteType.getReducedType(typeName),
				brand, typeName, codeSet, room, 0);
	}

	/** Opens the room's remotes (as the room grid does) and taps a remote there. */
	private ZRRemotePagerActivity openPager(int remoteIndex) {
		Intent intent = new Intent(app, ZRRemoteGridActivity.class);
		// The room's position in the full list, the same index the room grid passes.
		intent.putExtra("roomIndex", ZRRoomRemoteController.getAllRooms(app).indexOf(room));
		ZRRemoteGridActivity grid = Robolectric.buildActivity(ZRRemoteGridActivity.class, intent).setup().get();
		((GridView) grid.findViewById(R.id.grid)).getChildAt(remoteIndex).performClick();
		// The pager is started after a delay, so a second of looper time passes before the intent
		// is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		intent = shadowOf(grid).getNextStartedActivity();
		assertEquals(ZRRemotePagerActivity.class.getName(), intent.getComponent().getClassName());
		ZRRemotePagerActivity pager = Robolectric.buildActivity(ZRRemotePagerActivity.class, intent).setup().get();
		// Lets the pager create and lay out its pages before keys are looked up.
		ShadowLooper.idleMainLooper();
		return pager;
	}

	/** The keys of the page showing the remote whose key map is given. */
	private static List<Button> keysOf(Activity pager, ZRRemote remote) {
		ViewGroup pages = (ViewGroup) pager.findViewById(R.id.pager);
		for (int i = 0; i < pages.getChildCount(); i++) {
			List<Button> keys = new ArrayList<Button>();
			// On each page the keys are the children of the frame's second child.
			ViewGroup buttons = (ViewGroup) ((ViewGroup) pages.getChildAt(i).findViewById(R.id.frame)).getChildAt(1);
			for (int k = 0; k < buttons.getChildCount(); k++) keys.add((Button) buttons.getChildAt(k));
			List<String> tags = new ArrayList<String>();
			for (Button key : keys) tags.add((String) key.getTag());
			// A page is matched by content: its key tags must equal the remote's key map keys both
			// ways. This does not depend on which pages the pager holds or in what order.
			if (remote.getKeyMap().keySet().containsAll(tags) && tags.containsAll(remote.getKeyMap().keySet())) return keys;
		}
		throw new AssertionError("no page for " + remote.getBrand());
	}

	private static Button key(Activity pager, ZRRemote remote, String tag) {
		for (Button key : keysOf(pager, remote))
			if (tag.equals(key.getTag())) return key;
		throw new AssertionError(tag);
	}

	/** The PCM holds the signal times over, one after another. */
	private static void assertRepeated(Signal signal, short[] pcm, int times) {
		Signal all = new Signal();
		// Concatenates the signal times over, so the whole PCM is checked in one pass from offset
		// 0.
		for (int i = 0; i < times; i++) all.then(signal);
		ZRAudioEngineTest.assertPcm(all, pcm, 0);
	}

	private static void touch(View key, int action) {
		long t = SystemClock.uptimeMillis();
		// The touch at (1, 1) is dispatched straight to the key. DOWN and UP are sent separately
		// because held keys keep sending until UP.
		key.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	/** Waits (bounded) until at least this many samples reached AudioTrack. */
	private static void waitForPcm(int samples) throws InterruptedException {
		// At most 250 rounds of 20 ms, about five seconds. Each round runs main-looper work while
		// the playback thread writes.
		for (int i = 0; i < 250 && ZRRecordingAudioTrack.count() < samples; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Waits (bounded) until nothing more reaches AudioTrack, and returns what did. */
	private static short[] waitForSilence() throws InterruptedException {
		// Starting at -1 forces at least one round. The loop stops once a 100 ms sleep adds no
		// samples, or after 50 rounds.
		int last = -1;
		for (int i = 0; i < 50 && ZRRecordingAudioTrack.count() != last; i++) {
			last = ZRRecordingAudioTrack.count();
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		return ZRRecordingAudioTrack.take();
	}

	/** A key's Pronto code in the code database, deciphered as ZRIRDevice does before rendering it. */
	private String prontoOf(String function, String codeSet) throws Exception {
		// The code database stores codes enciphered. The same private key ZRIRDevice holds is read
		// by reflection to turn them back into Pronto.
		Field key = ZRIRDevice.class.getDeclaredField("kPassword");
		key.setAccessible(true);
		ZRIRDevice device = ZRIRDevice.sharedInstance(app);
		String stored = ZRIRCodesModelController.sharedInstance(app).getProntoCode1ForFunctionNameAndSetOfCodesId(function, codeSet);
		return device.XORCipher(stored, (String) key.get(device));
	}

	/** The samples of the signal, less a few for the Pronto cycles rounded down to whole microseconds. */
	private static int samples(Signal signal) {
		// A signal of 100000 µs gives (int)(100000 * 44100 / 1e6) = 4410, doubled to 8820, less
		// 200, which is 8620 samples.
		return (int) (signal.length() * 44100 / 1e6) * 2 - 200;
	}

	@Test
	public void eachKeyOfTwoRemotesSendsItsCodeAsPcm() throws Exception {
		ZRRemote lg = createRemote("LG", "TV", "S0002");          // NEC, raw Pronto with a repeat burst
		ZRRemote sony = createRemote("Sony", "DVD", "S0007");     // SIRC, raw Pronto repeat part only
		int pressed = 0;
		for (ZRRemote remote : new ZRRemote[] {lg, sony}) {
			ZRRemotePagerActivity pager = openPager(room.getRemoteList().indexOf(remote));
			String codeSet = remote == lg ? "S0002" : "S0007";
			// Sony sends its code 3 more times (and, like the volume keys, until released)
			int repeats = remote == sony ? 3 : 0;
			for (Button key : keysOf(pager, remote)) {
				// Each key's tag names its function in the key map, and that function's code from
				// the set is the expected signal.
				Signal expected = ZRAudioEngineTest.pronto(prontoOf(remote.getKeyMap().get(key.getTag()), codeSet), repeats);
				touch(key, MotionEvent.ACTION_DOWN);
				// Waits until the repeats sent while the key is held have reached AudioTrack, so
				// the release does not cut them short.
				waitForPcm(samples(expected));
				touch(key, MotionEvent.ACTION_UP);
				ZRAudioEngineTest.assertPcm(expected, waitForSilence(), 0);
				pressed++;
			}
		}
		// 36 presses in total shows that every key on both pages was reached.
		assertEquals(23 + 13, pressed);
	}

	@Test
	public void afterARotationEachPageShowsAndSendsItsOwnRemote() throws Exception {
		ZRRemote lg = createRemote("LG", "TV", "S0002");
		ZRRemote sony = createRemote("Sony", "DVD", "S0007");
		ActivityController<ZRRemotePagerActivity> controller = Robolectric.buildActivity(ZRRemotePagerActivity.class,
				new Intent(app, ZRRemotePagerActivity.class).putExtra("roomIndex", 0).putExtra("remoteIndex", 0)).setup();
		((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Activity pager = controller.recreate().get();
		ShadowLooper.idleMainLooper();
		// Fails if the LG page was lost in the recreate.
		keysOf(pager, lg);
		Signal expected = ZRAudioEngineTest.pronto(prontoOf(sony.getKeyMap().get("POWER"), "S0007"), 3);
		touch(key(pager, sony, "POWER"), MotionEvent.ACTION_DOWN);
		waitForPcm(samples(expected));
		touch(key(pager, sony, "POWER"), MotionEvent.ACTION_UP);
		ZRAudioEngineTest.assertPcm(expected, waitForSilence(), 0);
	}

	@Test
	public void heldVolumeKeyRepeatsUntilReleasedAndKeyWithoutCodeSaysSo() throws Exception {
		ZRRemote lg = createRemote("LG", "TV", "S0002");
		ZRRemote philips = createRemote("Philips", "TV", "S0004");   // RC5 set without cursor, menu and select codes
		ZRRemotePagerActivity pager = openPager(0);

		Button volumeUp = key(pager, lg, "VOLUME UP");
		Signal frame = ZRAudioEngineTest.pronto(prontoOf("VOLUME UP", "S0002"), 0);
		touch(volumeUp, MotionEvent.ACTION_DOWN);
		// The key is held long enough for six frames to reach AudioTrack.
		waitForPcm(6 * samples(frame));
		assertTrue(ZRRecordingAudioTrack.count() >= 6 * samples(frame));
		touch(volumeUp, MotionEvent.ACTION_UP);
		short[] pcm = waitForSilence();
		assertRepeated(frame, pcm, 5);
		// After 300 ms with the key released, nothing more has been written.
		Thread.sleep(300);
		assertEquals("released: no more sound", 0, ZRRecordingAudioTrack.count());

		pager = openPager(1);
		TextView popup = (TextView) pager.findViewById(R.id.popupMsgView);
		Button cursorUp = key(pager, philips, "CURSOR UP");
		// The Philips set has no code for this key: pressing it shows the popup message and writes
		// no audio.
		assertEquals("", philips.getKeyMap().get("CURSOR UP"));
		touch(cursorUp, MotionEvent.ACTION_DOWN);
		touch(cursorUp, MotionEvent.ACTION_UP);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals(app.getString(R.string.ZRRemotePagerActivity_NoCommandAssigned), popup.getText().toString());
		assertEquals(0, waitForSilence().length);
	}

	@Test
	public void unpluggedEmitterRefusesSendingUntilPluggedIn() throws Exception {
		ZRRemote lg = createRemote("LG", "TV", "S0002");
		// The plug service is created before the broadcasts, so the plug state they carry reaches
		// the app.
		Robolectric.buildService(ZRHeadsetPlugStateService.class).create();
		ZRRemotePagerActivity pager = openPager(0);
		Button power = key(pager, lg, "POWER");

		// State 0 is unplugged. The key press then only shows a toast.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		ShadowLooper.idleMainLooper();
		touch(power, MotionEvent.ACTION_DOWN);
		touch(power, MotionEvent.ACTION_UP);
		assertEquals(app.getString(R.string.ZRRemotePagerActivity_PlugInZmartRemote), ShadowToast.getTextOfLatestToast());
		assertEquals(0, waitForSilence().length);

		// State 1 is plugged in, and the same key now sends its code.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		ShadowLooper.idleMainLooper();
		Signal expected = ZRAudioEngineTest.pronto(prontoOf("POWER", "S0002"), 0);
		touch(power, MotionEvent.ACTION_DOWN);
		touch(power, MotionEvent.ACTION_UP);
		waitForPcm(samples(expected));
		ZRAudioEngineTest.assertPcm(expected, waitForSilence(), 0);
	}

	@Test
	public void quickTestSendsTheSwitchTestCodeUntilStopped() throws Exception {
		Activity info = Robolectric.buildActivity(ZRInfoActivity.class).setup().get();
		info.findViewById(R.id.button_quicktest).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		Dialog stop = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.ZRInfoActivity_StopTest), ((Button) stop.findViewById(R.id.confirm)).getText().toString());
		stop.onBackPressed(); // only the stop button ends the test
		assertTrue(stop.isShowing());

		// Z001's TEST code 0x5500FF00: header, 32 pulse-distance bits, trail, in frames of 108 ms, 9 to a pass
		Signal frame = ZRAudioEngineTest.spaceEnc(new Signal().p(9000).s(4500), 0x5500FF00L, 32, 560, 1680, 560, 560)
				.p(560).padTo(108000);
		// Waits for 19 frames' worth before pressing stop. The recording is then compared with 18
		// copies of the frame.
		waitForPcm(19 * samples(frame));
		stop.findViewById(R.id.confirm).performClick();
		assertRepeated(frame, waitForSilence(), 18);
		Thread.sleep(300);
		assertEquals("stopped: no more sound", 0, ZRRecordingAudioTrack.count());
	}

	@Test
	public void aSwitchKeyMissingFromTheKeyMapFailsWithoutACrash() {
		ZRRemote zmart = createRemote("Zmart Switch", "Zmart Switch", "Z001D");
		// MUTE is not in the Z001D key map. sendIR reports false instead of throwing.
		assertFalse(zmart.sendIR("MUTE"));
	}

	/** A player of its own, as each new ZRIRDevice makes one. */
	private static ZRAudioPlayer newPlayer() throws Exception {
		// The constructor is private, so reflection opens it to get separate players.
		Constructor<ZRAudioPlayer> c = ZRAudioPlayer.class.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	private static Thread playbackThread() throws Exception {
		Field thread = ZRAudioPlayer.class.getDeclaredField("playPCMThread");
		thread.setAccessible(true);
		// The field is static, read with a null receiver, so one playback thread is shared by all
		// players.
		return (Thread) thread.get(null);
	}

	@Test
	public void aNewPlayerPlaysAndEndsTheThreadOfTheOldOne() throws Exception {
		ZRAudioPlayer first = newPlayer();
		first.play(first.bufferFromData(new short[] {1, 1}, 0));
		waitForPcm(2);
		Thread old = playbackThread();
		ZRAudioPlayer second = newPlayer();
		second.play(second.bufferFromData(new short[] {2, 2}, 0));
		waitForPcm(4);
		// The old player's samples come first, then the new player's, in one recording.
		assertArrayEquals(new short[] {1, 1, 2, 2}, waitForSilence());
		// Up to two seconds for the replaced thread to end.
		old.join(2000);
		assertFalse(old.isAlive());
	}

	@Test
	public void queuedBuffersPlayInTurnOnceOrLooping() throws Exception {
		ZRAudioPlayer player = newPlayer();
		player.play(player.bufferFromData(new short[] {1, 1}, 0));
		waitForPcm(2);
		player.play(player.bufferFromData(new short[] {2, 2}, 0));
		// The second buffer waits in the queue. This drains whatever was written, so only the
		// replay below is compared.
		waitForSilence();
		player.playQueuedBuffers();
		// playQueuedBuffers plays the queue once, in the order the buffers were queued.
		assertArrayEquals(new short[] {1, 1, 2, 2}, waitForSilence());
		player.playQueuedBuffers(true);
		// Looping is given time for at least three passes of four samples. Only the first two
		// passes are compared after stop.
		waitForPcm(12);
		player.stop();
		assertArrayEquals(new short[] {1, 1, 2, 2, 1, 1, 2, 2}, Arrays.copyOf(waitForSilence(), 8));
	}

	/** An AudioTrack whose audio server has died: every write fails. */
	@Implements(AudioTrack.class)
	public static class DeadAudioTrack extends ZRRecordingAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Every write reports a dead audio server, which the playback thread must survive by
			// ending.
			return AudioTrack.ERROR_DEAD_OBJECT;
		}
	}

	@Test
	@Config(shadows = DeadAudioTrack.class)
	public void aFailingWriteEndsThePlaybackThread() throws Exception {
		ZRAudioPlayer player = newPlayer();
		player.play(player.bufferFromData(new short[] {1, 1}, 0));
		Thread thread = playbackThread();
		// The thread has two seconds to end after its first failed write.
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}
