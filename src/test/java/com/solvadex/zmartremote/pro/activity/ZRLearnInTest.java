/*
 * Robolectric tests for learning IR keys: PCM built with IRRecording is served to the app's
 * AudioRecord reads through a ShadowAudioRecord source, the learn screen runs the engine on it,
 * and the PCM the app writes is captured by the ZRRecordingAudioTrack shadow. Each test creates a
 * room and a remote, opens the learn screen, touches Learn, and waits for the success or failure
 * text. Successful tests then check that Test sends the recorded timings, save, and check the
 * remote pager's key sends the same timings before and after resetApp reloads stored state. Sent
 * and recorded audio are both turned into lists of on and off run lengths and compared within one
 * sample.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.ZRRecordingAudioTrack;
import com.solvadex.zmartremote.pro.ZRTestSupport;
import com.solvadex.zmartremote.pro.domain.ZRIRCode;
import com.solvadex.zmartremote.pro.domain.ZRRemote;
import com.solvadex.zmartremote.pro.domain.ZRRoom;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;
import com.solvadex.zmartremote.pro.rgIRLearnEngine.IRRecording;
import com.solvadex.zmartremote.pro.rgIRLearnEngine.rgIRL_IRLearnEngine;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers the AudioTrack shadow so the audio the app writes can be read back with take and peek.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZRRecordingAudioTrack.class)
public class ZRLearnInTest {

	/**
	 * Alternating on and off run lengths, starting and ending with an on run. They are compared
	 * with runs() output, so they count samples of the sent audio.
	 */
	private static final int[] RAW_BURST = {120, 60, 22, 22, 22, 66, 22, 22, 22, 66, 22};

	private Context context;

	@Before
	public void setUp() {
		ZRTestSupport.resetApp();
		context = RuntimeEnvironment.getApplication();
		// the learn engine records into /data/data/<package>/, which a device has and the host lacks
		new File("/data/data/" + rgIRL_IRLearnEngine.PACKAGE_NAME).mkdirs();
	}

	/**
	 * Clears the fed audio so no later test reads this test's recording.
	 */
	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void learnInMarksKeysAndLearnsARawBurstThatThePagerSendsAfterARestart() throws Exception {
		ZRRoomRemoteController.getAllRooms(context);
		ZRRoom room = ZRRoomRemoteController.addRoom(context, context.getString(R.string.title_livingroom));
		ZRRemote remote = ZRRoomRemoteController.createNewRemoteForRoom(context, "Philips", "Philips", "tv", "Philips", "TV", "S0004", room, 0);
		// The setting screen is opened for room 0, remote 0, and its Learn In button is found by
		// its text and clicked.
		Intent toSetting = new Intent(context, ZRRemoteSettingActivity.class).putExtra("roomIndex", 0).putExtra("remoteIndex", 0);
		Activity setting = Robolectric.buildActivity(ZRRemoteSettingActivity.class, toSetting).setup().get();
		ZRTestSupport.viewWithText(setting.getWindow().getDecorView(), context.getString(R.string.ZRRemoteSettingActivity_Learn_In)).performClick();
		ZRLearnInActivity learnIn = Robolectric.buildActivity(ZRLearnInActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		// Keys are found by tag inside the frame. POWER starts with the orange border and SELECT
		// with the blue one, and SELECT turns orange once it has been learned.
		View power = learnIn.findViewById(R.id.frame).findViewWithTag("POWER");
		View select = learnIn.findViewById(R.id.frame).findViewWithTag("SELECT");
		assertEquals(R.drawable.rect_orange_border, shadowOf(power.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.rect_blue_border, shadowOf(select.getBackground()).getCreatedFromResId());

		// SELECT is started for a result, with the key name passed as an extra.
		select.performClick();
		Intent toLearnTwo = shadowOf(learnIn).getNextStartedActivityForResult().intent;
		assertEquals("SELECT", toLearnTwo.getStringExtra("keyName"));
		// 0.3 s of quiet, eight bursts each followed by 2000 quiet samples, then 8820 quiet
		// samples (0.2 s at the 44100 Hz rate that held() implies).
		IRRecording recording = held();
		for (int f = 0; f < 8; f++)
			recording.burst(RAW_BURST).add(false, 2000);
		Activity learnTwo = learnAndSave(toLearnTwo, recording.add(false, 8820), RAW_BURST);
		// Hands the learn screen's result back to the learn-in screen, as the framework would on
		// return.
		shadowOf(learnIn).receiveResult(toLearnTwo, shadowOf(learnTwo).getResultCode(), shadowOf(learnTwo).getResultIntent());
		assertEquals(R.drawable.rect_orange_border, shadowOf(select.getBackground()).getCreatedFromResId());
		// The learned key is written into the remote's Pronto config file as a learn-SELECT entry.
		assertTrue(FileUtils.readFileToString(new File(remote.getProntoConfigURL()), "UTF-8").contains(",learn-SELECT,learn-SELECT,0000 005e "));

		assertPagerSends("SELECT", RAW_BURST);
		// resetApp makes the second pager read the key back from storage instead of from the
		// objects already loaded.
		ZRTestSupport.resetApp();
		assertPagerSends("SELECT", RAW_BURST);
	}

	@Test
	public void learnOnlyRemoteLearnsAnRC5CodeThatThePagerSendsAfterARestart() throws Exception {
		ZRRoomRemoteController.getAllRooms(context);
		ZRRoom room = ZRRoomRemoteController.addRoom(context, context.getString(R.string.title_livingroom));
		// An empty code set gives a remote whose keys can only be learned.
		ZRRoomRemoteController.createNewRemoteForRoom(context, "Others", "Others", "others", "Others", "Others", "", room, 0);
		// the frame up to its last mark; sending flips the toggle bit from press to press, as RC5 does
		int[][] rc5 = {runs(new IRRecording(20000).rc5(0, 0, 12).bytes(), 1), runs(new IRRecording(20000).rc5(1, 0, 12).bytes(), 1)};
		IRRecording recording = held();
		for (int f = 0; f < 8; f++)
			recording.rc5(0, 0, 12).add(false, 3925);
		Intent toLearnTwo = new Intent(context, ZRLearnInTwoActivity.class).putExtra("roomIndex", 0).putExtra("remoteIndex", 0).putExtra("keyName", "POWER");
		// Both toggle forms are passed, so the Test send and the pager sends each pass whichever
		// toggle bit they carry.
		ZRLearnInTwoActivity learnTwo = learnAndSave(toLearnTwo, recording.add(false, 8820), rc5[0], rc5[1]);
		// The engine recognises the frames, so a short RC5 code is stored instead of the raw
		// timings.
		assertEquals("5000 0000 0000 0001 0000 000c ", learnTwo.learnedIRCode.ircode);
		assertEquals(Activity.RESULT_OK, shadowOf(learnTwo).getResultCode());

		assertPagerSends("POWER", rc5[0], rc5[1]);
		ZRTestSupport.resetApp();
		assertPagerSends("POWER", rc5[0], rc5[1]);
	}

	@Test
	public void aSilentRecordingFailsAndLearningAgainWorks() throws Exception {
		ZRRoomRemoteController.getAllRooms(context);
		ZRRoom room = ZRRoomRemoteController.addRoom(context, context.getString(R.string.title_livingroom));
		ZRRoomRemoteController.createNewRemoteForRoom(context, "Others", "Others", "others", "Others", "Others", "", room, 0);
		// One second of silence (44100 samples), so there is nothing to learn.
		record(new IRRecording(0).add(false, 44100).bytes());
		Intent toLearnTwo = new Intent(context, ZRLearnInTwoActivity.class).putExtra("roomIndex", 0).putExtra("remoteIndex", 0).putExtra("keyName", "POWER");
		ZRLearnInTwoActivity learnTwo = Robolectric.buildActivity(ZRLearnInTwoActivity.class, toLearnTwo).setup().get();
		TextView left = (TextView) learnTwo.findViewById(R.id.button_bottom_left);
		TextView popup = (TextView) learnTwo.findViewById(R.id.popup_down);
		touch(left);
		waitFor(popup, R.string.ZRLearnInTwoActivity_LearnFailed);
		// After a failure, the left button changes to Learn Again.
		assertEquals(context.getString(R.string.ZRLearnInTwoActivity_LearnAgain), left.getText().toString());

		// Learn Again resets the prompt and label. The new source is set before the next touch, so
		// that learning run reads the RC6 frames.
		touch(left);
		assertEquals(context.getString(R.string.ZRLearnInTwoActivity_PointExistingRemoteDirectlyAcross), popup.getText().toString());
		assertEquals(context.getString(R.string.ZRLearnInTwoActivity_LearnIn), left.getText().toString());
		IRRecording recording = held();
		for (int f = 0; f < 8; f++)
			recording.rc6(0, 12).add(false, 3925);
		record(recording.bytes());
		touch(left);
		waitFor(popup, R.string.ZRLearnInTwoActivity_SuccessfulLearned);
		assertEquals("6000 0000 0000 0001 0000 000c ", learnTwo.learnedIRCode.ircode);

		// tested and rejected: after Learn Again the right button cancels and stores nothing
		touch(left);
		touch(learnTwo.findViewById(R.id.button_bottom_center));
		TextView right = (TextView) learnTwo.findViewById(R.id.button_bottom_right);
		assertEquals(context.getString(R.string.ZRLearnInTwoActivity_Cancel), right.getText().toString());
		right.performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(learnTwo).getResultCode());
		ZRTestSupport.resetApp();
		// The empty string marks an unlearned key in the key map, even after a reload.
		assertEquals("the key is still unlearned", "", ZRRoomRemoteController.getAllRooms(context).get(0).getRemoteList().get(0).getKeyMap().get("POWER"));
	}

	@Test
	public void aLearnedCodeThatTheProfileCannotTakeIsNotAssigned() {
		ZRRoomRemoteController.getAllRooms(context);
		ZRRoom room = ZRRoomRemoteController.addRoom(context, context.getString(R.string.title_livingroom));
		ZRRemote remote = ZRRoomRemoteController.createNewRemoteForRoom(context, "Others", "Others", "others", "Others", "Others", "", room, 0);
		// Without its config file the remote cannot take the code, so the key stays empty in
		// memory and after a restart.
		new File(remote.getProntoConfigURL()).delete();
		remote.assignLearnedIRCodeToButton(context, "POWER", new ZRIRCode("5000 0000 0000 0001 0000 000c "));
		assertEquals("", remote.getKeyMap().get("POWER"));
		ZRTestSupport.resetApp();
		assertEquals("", ZRRoomRemoteController.getAllRooms(context).get(0).getRemoteList().get(0).getKeyMap().get("POWER"));
	}

	/** Learns the recording on the learn screen, checks that Test sends the recorded timings, then saves. */
	private ZRLearnInTwoActivity learnAndSave(Intent toLearnTwo, IRRecording recording, int[]... recorded) throws Exception {
		// The source is set before the activity is built, so it is ready by the time the engine
		// starts reading.
		record(recording.bytes());
		ZRLearnInTwoActivity learnTwo = Robolectric.buildActivity(ZRLearnInTwoActivity.class, toLearnTwo).setup().get();
		View left = learnTwo.findViewById(R.id.button_bottom_left);
		touch(left);
		waitFor((TextView) learnTwo.findViewById(R.id.popup_down), R.string.ZRLearnInTwoActivity_SuccessfulLearned);
		// After a success, touching the left button sends the learned code.
		assertSends(left, recorded);
		View save = learnTwo.findViewById(R.id.button_bottom_right);
		assertEquals(context.getString(R.string.ZRLearnInTwoActivity_Save), ((TextView) save).getText().toString());
		save.performClick();
		return learnTwo;
	}

	private void assertPagerSends(String key, int[]... recorded) throws Exception {
		Intent toPager = new Intent(context, ZRRemotePagerActivity.class).putExtra("roomIndex", 0).putExtra("remoteIndex", 0);
		Activity pager = Robolectric.buildActivity(ZRRemotePagerActivity.class, toPager).setup().get();
		// Idling lets the pager lay out its pages, so the key can be found by its tag.
		ShadowLooper.idleMainLooper();
		assertSends(pager.findViewById(R.id.pager).findViewWithTag(key), recorded);
	}

	/**
	 * Touches the key and checks that the marks and spaces of the PCM it writes are one of the recorded ones, to a
	 * sample (RC5 goes out in its own 889 us units, 39.2 samples).
	 */
	private static void assertSends(View key, int[]... recorded) throws Exception {
		// The pause lets earlier output finish, and take() then drops it, so only this key's audio
		// is compared.
		Thread.sleep(500);
		ZRRecordingAudioTrack.take();
		touch(key);
		int[] sent = new int[0];
		// Polls for up to 10 s (100 tries of 100 ms) until the sent audio has at least as many
		// runs as the first recorded set. The output is stereo, so only every second sample is
		// read.
		for (int i = 0; i < 100 && sent.length < recorded[0].length; i++) {
			Thread.sleep(100);
			sent = runs(ZRRecordingAudioTrack.peek(), 2);
		}
		String sentRuns = java.util.Arrays.toString(sent);
		for (int[] runs : recorded)
			if (sameTimings(sent, runs))
				return;
		throw new AssertionError("sent " + sentRuns + ", recorded " + java.util.Arrays.toString(recorded[0]));
	}

	/**
	 * Sent runs are compared as a prefix, so repeated frames after the recorded ones do not
	 * matter. A difference of one sample per run is allowed: 121 passes against 120, but 122
	 * fails.
	 */
	private static boolean sameTimings(int[] sent, int[] recorded) {
		if (sent.length < recorded.length)
			return false;
		for (int i = 0; i < recorded.length; i++)
			if (Math.abs(sent[i] - recorded[i]) > 1)
				return false;
		return true;
	}

	/** Lengths of the on and off runs (in samples of the first channel), from the first on sample to the last change. */
	private static int[] runs(short[] pcm, int channels) {
		List<Integer> runs = new ArrayList<Integer>();
		boolean on = true;
		int run = 0;
		int start = 0;
		while (start < pcm.length && pcm[start] == 0)
			start += channels;
		for (int i = start; i < pcm.length; i += channels) {
			if ((pcm[i] != 0) == on) {
				run++;
			} else {
				runs.add(run);
				on = !on;
				run = 1;
			}
		}
		int[] result = new int[runs.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = runs.get(i);
		return result;
	}

	/**
	 * Joins byte pairs into shorts with the engine's own bytesToShort, so the byte order matches
	 * what the engine reads. A trailing odd byte is ignored.
	 */
	private static int[] runs(byte[] mono, int channels) {
		short[] pcm = new short[mono.length / 2];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = rgIRL_IRLearnEngine.bytesToShort(mono[2 * i], mono[2 * i + 1]);
		return runs(pcm, channels);
	}

	/** Quiet before the key is pressed: 0.3 s. */
	private static IRRecording held() {
		// 13230 quiet samples, which is 0.3 s at 44100 samples per second.
		return new IRRecording(20000).add(false, 13230);
	}

	/** Serves the recording to the app's AudioRecord reads, then nothing. */
	private static void record(final byte[] pcm) {
		// The position persists across reads, so the recording is served once in order. When it
		// runs out, a read returns 0 after a 5 ms pause rather than an error.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos = 0;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				int n = Math.min(size, pcm.length - pos);
				if (n <= 0) {
					SystemClock.sleep(5);
					return 0;
				}
				System.arraycopy(pcm, pos, buffer, offset, n);
				pos += n;
				return n;
			}
		});
	}

	/**
	 * A bare down and up through dispatchTouchEvent, so touch listeners on the view get the events
	 * as well as click handling.
	 */
	private static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Runs the main looper (the 6 s learn countdown at ten times speed, the engine's callbacks) until the view shows the text, up to 20 s. */
	private void waitFor(TextView view, int text) throws InterruptedException {
		String expected = context.getString(text);
		// Each of the 1000 tries sleeps 20 ms of real time, letting the engine's threads progress,
		// then advances the looper by 200 ms.
		for (int i = 0; i < 1000 && !view.getText().toString().equals(expected); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		}
		assertEquals(expected, view.getText().toString());
	}
}
