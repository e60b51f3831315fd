package com.solvadex.zmartremote.pro.rgIRAudioEngine;

import com.solvadex.zmartremote.pro.ZRTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * rgIRWG_AudioEngine renders Pronto strings (raw, RC5, RC6) and LIRC configs read from lircd.conf text
 * into PCM, called as ZRIRDevice calls it. The expected signals are built here from the protocols' own rules
 * and compared with the sound / silence runs decoded from the PCM.
 */
@RunWith(RobolectricTestRunner.class)
public class ZRAudioEngineTest {

	private rgIRWG_AudioEngine engine;
	private short[] pcm;
	private String failure;

	@Before
	public void setUp() {
		ZRTestSupport.resetApp();
		engine = new rgIRWG_AudioEngine();
		engine.delegate = new rgIRWG_AudioEngineDelegate() {
			public void irWavGenFinished(String wavFileURL) { }
			// Each render helper sets pcm to null first, so a send that delivers no data leaves it
			// null rather than the last result.
			public void irWavDataReady(short[] data) { pcm = data; }
			public void irWavGenFailed(String whyStr) { failure = whyStr; }
		};
	}

	/** Pulse (+) and space (-) lengths in microseconds, as an emitter sends them: a leading space is idle time and
	 * is dropped, and neighbours of one kind are one run. */
	public static final class Signal {
		public final List<Double> runs = new ArrayList<Double>();

		public Signal p(double us) { return add(us); }

		public Signal s(double us) { return add(-us); }

		private Signal add(double v) {
			int last = runs.size() - 1;
			// A space before any pulse is idle time and is dropped.
			if (last < 0 && v < 0) return this;
			// Runs of the same sign merge: p(889).p(889) is one pulse run of 1778.
			if (last >= 0 && (runs.get(last) > 0) == (v > 0)) runs.set(last, runs.get(last) + v);
			else runs.add(v);
			return this;
		}

		public Signal then(Signal frame) {
			for (double v : frame.runs) add(v);
			return this;
		}

		public double length() {
			double sum = 0;
			for (double v : runs) sum += Math.abs(v);
			return sum;
		}

		/** A constant-length frame: silence up to the given total. */
		public Signal padTo(double total) { return s(total - length()); }
	}

	/** The runs of sound (left sample not 0) and silence in 16-bit stereo PCM, counted in sample frames. */
	public static List<Integer> runs(short[] pcm, int frames) {
		List<Integer> runs = new ArrayList<Integer>();
		// Counting starts in sound, so PCM that opens with silence gives a first run of 0.
		boolean sound = true;
		int n = 0;
		for (int i = 0; i < frames; i++) {
			// Samples interleave left and right, and only the left one is read.
			boolean s = pcm[2 * i] != 0;
			if (s != sound) {
				runs.add(n);
				n = 0;
				sound = s;
			}
			n++;
		}
		runs.add(n);
		return runs;
	}

	/** Each run lasts its time to within one sample (plus the under-a-microsecond rounding of Pronto cycles). */
	public static void assertPcm(Signal expected, short[] pcm, int offsetFrames) {
		List<Integer> got = runs(Arrays.copyOfRange(pcm, 2 * offsetFrames, pcm.length), pcm.length / 2 - offsetFrames);
		List<Integer> want = new ArrayList<Integer>();
		// Microseconds are converted to sample frames at 44100 Hz: 889 us is 39.2, so 39.
		for (double v : expected.runs) want.add((int) Math.round(Math.abs(v) * 44100 / 1e6));
		// Extra runs after the expected ones pass here. assertFrames checks the count.
		assertTrue("runs " + got + " expected " + want, got.size() >= want.size());
		for (int i = 0; i < want.size(); i++)
			assertEquals("run " + i + " of " + got + " expected " + want, Math.abs(expected.runs.get(i)) * 44100 / 1e6, got.get(i), 1.05);
	}

	/** A raw Pronto code: bursts in carrier cycles, the once part, then the repeat part repeats times (once more
	 * when there is no once part). */
	public static Signal pronto(String code, int repeats) {
		String[] w = code.trim().split("\\s+");
		// Word 1 divides the Pronto clock of 4145146 Hz. For example 0x5e is 94, so a cycle is
		// 22.677 us, about one sample.
		double us = Integer.parseInt(w[1], 16) * 1e6 / 4145146.0;
		// Words 2 and 3 count burst pairs, so each is doubled.
		int once = Integer.parseInt(w[2], 16) * 2, repeat = Integer.parseInt(w[3], 16) * 2;
		Signal s = new Signal();
		for (int i = 0; i < once; i++) s.add((i % 2 == 0 ? 1 : -1) * Integer.parseInt(w[4 + i], 16) * us);
		for (int r = 0; r < (once == 0 ? repeats + 1 : repeats); r++)
			for (int i = 0; i < repeat; i++) s.add((i % 2 == 0 ? 1 : -1) * Integer.parseInt(w[4 + once + i], 16) * us);
		return s;
	}

	/** RC5: start bit, field bit (command bit 6 inverted), toggle, 5 system and 6 command bits, each 1778 us with 1 as
	 * space-pulse; frames repeat every 113780 us. */
	static Signal rc5(int system, int command, int toggle) {
		// The field bit is 1 when command bit 6 is 0. Command 0x4C has bit 6 set, so its field bit
		// is 0.
		int code = ((command & 0x40) == 0 ? 1 << 12 : 0) | toggle << 11 | (system & 0x1F) << 6 | (command & 0x3F);
		// The first start bit is always 1. Its leading space is dropped by Signal.
		Signal s = new Signal().s(889).p(889);
		for (int b = 12; b >= 0; b--) {
			if ((code >> b & 1) == 1) s.s(889).p(889);
			else s.p(889).s(889);
		}
		return s.padTo(113780);
	}

	/** RC6 mode 0: leader 2666 / 889, start bit 1, mode 000, the double-length toggle, 8 system and 8 command bits,
	 * 1 as pulse-space of 444 us. */
	static Signal rc6(int system, int command, int toggle) {
		Signal s = new Signal().p(2666).s(889);
		rc6Bit(s, 1, 444);
		for (int i = 0; i < 3; i++) rc6Bit(s, 0, 444);
		// The toggle bit's halves are 889 us, twice those of the other bits.
		rc6Bit(s, toggle, 889);
		for (int b = 15; b >= 0; b--) rc6Bit(s, (system << 8 | command) >> b & 1, 444);
		return s.padTo(25800);
	}

	private static void rc6Bit(Signal s, int bit, int t) {
		if (bit == 1) s.p(t).s(t);
		else s.s(t).p(t);
	}

	/** Pulse-distance bits, most significant first. */
	public static Signal spaceEnc(Signal s, long value, int bits, int pOne, int sOne, int pZero, int sZero) {
		for (int b = bits - 1; b >= 0; b--) {
			if ((value >> b & 1) == 1) s.p(pOne).s(sOne);
			else s.p(pZero).s(sZero);
		}
		return s;
	}

	private short[] renderPronto(String code, int repeats) {
		pcm = null;
		assertTrue(code, engine.genIrWavDataWithProntoCodeString(code, repeats, 4));
		return pcm;
	}

	@Test
	public void rawProntoPlaysOncePartThenRepeatsAtItsCarrier() {
		// learn-engine form (lower case, trailing space): carrier 4145146 / 0x5e Hz, once 2 pairs, repeat 1 pair
		String learned = "0000 005e 0002 0001 0010 0020 0030 0040 0050 0060 ";
		assertPcm(pronto(learned, 2), renderPronto(learned, 2), 0);
		// Total length is the once part plus twice the repeat part, in cycles of 94 / 4145146 s.
		// Times 44100 this gives sample frames, within one.
		assertEquals((0x10 + 0x20 + 0x30 + 0x40 + 2 * (0x50 + 0x60)) * 94 * 44100 / 4145146.0, pcm.length / 2, 1);

		// no once part: the repeat part goes out repeats + 1 times
		String sony = "0000 0068 0000 0003 0060 0018 0030 0018 0018 020A";
		assertPcm(pronto(sony, 1), renderPronto(sony, 1), 0);
		// The same run count means no sound or silence beyond the signal.
		assertEquals(pronto(sony, 1).runs.size(), runs(pcm, pcm.length / 2).size());

		// a key's database link or a learn name is no Pronto code: it fails and says so
		assertFalse(engine.genIrWavDataWithProntoCodeString("POWER###S0002", 0, 4));
		assertEquals("Failed to render Pronto Code \"POWER###S0002\".", failure);
	}

	@Test
	public void rc5AndRc6FollowTheirBitLayoutAndToggleOnEachSend() {
		// the toggle state belongs to the built-in configs, so the first toggle value is whatever the last send left;
		// both configs ask for at least one repeat, so a send is two frames of one toggle value
		String rc5 = "5000 0000 0000 0001 0005 0035 ";
		short[] first = renderPronto(rc5, 0);
		// The first toggle value is unknown, so it is read from the first render.
		int t = matches(rc5(5, 0x35, 0), first) ? 0 : 1;
		assertFrames(rc5(5, 0x35, t), 2, first);
		assertFrames(rc5(5, 0x35, 1 - t), 2, renderPronto(rc5, 0));
		// The third send is back on the first toggle value. One repeat asked still gives two
		// frames.
		assertFrames(rc5(0, 0x4C, t), 2, renderPronto("5000 0073 0000 0001 0000 004C", 1));

		String rc6 = "6000 0000 0000 0001 0004 000C";
		first = renderPronto(rc6, 0);
		t = matches(rc6(4, 0x0C, 0), first) ? 0 : 1;
		assertFrames(rc6(4, 0x0C, t), 2, first);
		assertFrames(rc6(4, 0x0C, 1 - t), 2, renderPronto(rc6, 0));
		// more repeats than the least: repeats + 1 frames, each in its constant length
		assertFrames(rc6(4, 0x0C, t), 3, renderPronto(rc6, 2));
	}

	@Test
	public void rc5AndRc6RenderOnlyWhileTheyHoldTheSharedBuffer() throws Exception {
		// while another render or convert holds the buffer, an RC6 render leaves it alone
		engine.bufferLock.lock();
		Thread rc6 = new Thread(() -> engine.genIrWavDataWithProntoCodeString("6000 0000 0000 0001 0004 000C", 0, 4));
		rc6.setDaemon(true);
		rc6.start();
		// The RC6 thread gets one second. wptr still 0 shows it wrote nothing while the lock was
		// held.
		rc6.join(1000);
		assertEquals(0, engine.sendBuffer.wptr);
		engine.bufferLock.unlock();
		// Once the lock is free, the waiting render may finish.
		rc6.join();
		// too many repeats for the buffer: the RC5 render fails, and the buffer is free for the next send
		assertFalse(engine.genIrWavDataWithProntoCodeString("5000 0073 0000 0001 0005 0035", 1000, 4));
		engine.loadLircConfig(rgIRWG_LIRCConfig.predefinedLircConfig_Z001_IJKL(), true);
		pcm = null;
		endsWithin(() -> engine.genIrWavDataForDevice("Z001", "J", 0, 4));
		assertNotNull(pcm);
	}

	/** Runs a send on another thread, which must end within 10 s. */
	private static void endsWithin(Runnable send) throws InterruptedException {
		Thread t = new Thread(send);
		t.setDaemon(true);
		t.start();
		t.join(10000);
		// Daemon threads, so a hung send cannot keep the test JVM alive; the assertion reports it
		// instead.
		assertFalse("the send hangs", t.isAlive());
	}

	/** The PCM is the frame the given number of times, and nothing more. */
	private static void assertFrames(Signal frame, int times, short[] pcm) {
		Signal all = new Signal();
		for (int i = 0; i < times; i++) all.then(frame);
		assertPcm(all, pcm, 0);
		// An equal run count means the frame repeated exactly, with nothing after it.
		assertEquals(all.runs.size(), runs(pcm, pcm.length / 2).size());
	}

	@Test
	public void switchCodesRenderFromTheBuiltInZ001Configs() {
		// loaded as ZRIRDevice loads them: three configs named Z001, each holding some of the keys
		engine.loadLircConfig(rgIRWG_LIRCConfig.predefinedLircConfig_Z001(), true);
		engine.loadLircConfig(rgIRWG_LIRCConfig.predefinedLircConfig_Z001_EFGH(), false);
		engine.loadLircConfig(rgIRWG_LIRCConfig.predefinedLircConfig_Z001_IJKL(), false);

		assertTrue(engine.genIrWavDataForDevice("Z001", "E", 1, 4));
		// Header 5000/3000, then 32 bits with one as 1000/2000 and zero as 1000/1000, then a trail
		// of 1000, padded to 108000 us. One repeat gives two frames.
		Signal e = spaceEnc(new Signal().p(5000).s(3000), 0xAA5500FFL, 32, 1000, 2000, 1000, 1000).p(1000).padTo(108000);
		assertFrames(e, 2, pcm);
		// 6 bits and no constant length: the gap follows the trail
		assertTrue(engine.genIrWavDataForDevice("Z001", "J", 0, 4));
		assertFrames(spaceEnc(new Signal().p(3000).s(500), 0x2A, 6, 500, 1500, 500, 500).p(500).s(10800), 1, pcm);
	}

	/**
	 * Swallows the assertion so that a toggle value can be probed.
	 */
	private static boolean matches(Signal expected, short[] pcm) {
		try {
			assertPcm(expected, pcm, 0);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	static final String LIRCD_CONF =
			"# lircd.conf written by hand\n"
			+ "begin remote\n"
			+ "  name  TESTNEC\n"
			+ "  bits           8\n"
			+ "  flags SPACE_ENC|CONST_LENGTH\n"
			+ "  eps            30\n"
			+ "  aeps          100\n"
			+ "  header       9000  4500\n"
			+ "  one           560  1690\n"
			+ "  zero          560   560\n"
			+ "  ptrail        560\n"
			+ "  repeat       9000  2250\n"
			+ "  pre_data_bits   8\n"
			+ "  pre_data       0xA5\n"
			+ "  post_data_bits  2\n"
			+ "  post_data      0x1\n"
			+ "  gap          108000\n"
			+ "  min_repeat      1\n"
			+ "  toggle_bit_mask 0x100\n"
			+ "      begin codes\n"
			+ "          POWER    0x0F\n"
			+ "          MUTE     0x81\n"
			+ "      end codes\n"
			+ "end remote\n"
			+ "\n"
			+ "begin remote\n"
			+ "  name  TESTRAW\n"
			+ "  flags RAW_CODES\n"
			+ "  eps            30\n"
			+ "  aeps          100\n"
			+ "  gap          30000\n"
			+ "      begin raw_codes\n"
			+ "          name PLAY\n"
			+ "             900     450     900     900\n"
			+ "             450\n"
			+ "          name STOP\n"
			+ "             300     600     300\n"
			+ "      end raw_codes\n"
			+ "end remote\n";

	private static Signal necFrame(int code) {
		Signal s = new Signal().p(9000).s(4500);
		// pre_data 0xA5 in 8 bits, then the 8-bit code, then post_data 0x1 in 2 bits.
		spaceEnc(s, 0xA5, 8, 560, 1690, 560, 560);
		spaceEnc(s, code, 8, 560, 1690, 560, 560);
		spaceEnc(s, 0x1, 2, 560, 1690, 560, 560);
		return s.p(560).padTo(108000);
	}

	@Test
	public void lircConfigReadFromTextRendersItsCommands() throws Exception {
		File conf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lircd.conf");
		FileOutputStream out = new FileOutputStream(conf);
		out.write(LIRCD_CONF.getBytes("UTF-8"));
		out.close();
		assertTrue(engine.loadLircConfigsFromStringFilePath(conf.getPath(), true));

		// header, pre data, code, post data and trail in a constant-length frame; then the repeat code
		// (repeat pulse / space and trail); the single-bit toggle mask sets code bit 6 on the first send
		Signal repeat = new Signal().p(9000).s(2250).p(560).padTo(108000);
		assertTrue(engine.genIrWavDataForDevice("TESTNEC", "POWER", 2, 4));
		// Mask 0x100 is bit 8 of the 18-bit word. Post data takes bits 0 and 1, so this is code
		// bit 6, and 0x0F becomes 0x4F.
		assertPcm(necFrame(0x4F).then(repeat).then(repeat), pcm, 0);
		// Three frames of 108000 us make 324000 us, which is 14288 sample frames.
		assertEquals(Math.round(3 * 108000 / 1e6 * 44100), pcm.length / 2);
		// the next send clears it; no repeats asked: the frame and min_repeat repeats
		assertTrue(engine.genIrWavDataForDevice("TESTNEC", "MUTE", 0, 4));
		// 0x81 has bit 6 clear, so the cleared toggle leaves it unchanged.
		assertPcm(necFrame(0x81).then(repeat), pcm, 0);
		assertEquals(Math.round(2 * 108000 / 1e6 * 44100), pcm.length / 2);

		// raw codes, each followed by the gap
		assertTrue(engine.genIrWavDataForDevice("TESTRAW", "PLAY", 1, 4));
		// The gap follows the last pulse of each raw code, and one repeat plays it twice.
		Signal play = new Signal().p(900).s(450).p(900).s(900).p(450).s(30000);
		assertPcm(new Signal().then(play).then(play), pcm, 0);
		assertTrue(engine.genIrWavDataForDevice("TESTRAW", "STOP", 0, 4));
		assertPcm(new Signal().p(300).s(600).p(300).s(30000), pcm, 0);

		// the same text given as content renders alike; an unknown remote fails and says so
		assertTrue(engine.loadLircConfigsFromStringContent(LIRCD_CONF, true));
		assertTrue(engine.genIrWavDataForDevice("TESTRAW", "STOP", 0, 4));
		assertPcm(new Signal().p(300).s(600).p(300).s(30000), pcm, 0);
		failure = null;
		// Z001 is not among the remotes loaded here.
		assertFalse(engine.genIrWavDataForDevice("Z001", "TEST", 0, 4));
		assertNotNull(failure);
	}

	@Test
	public void flagsWithSpacesOrNoneAndATopToggleBitLoad() throws Exception {
		String noFlags = "begin remote\n  name NOFLAGS\n  bits 32\n  one 500 1500\n  zero 500 500\n  ptrail 500\n"
				+ "  gap 20000\n  toggle_bit_mask 0x80000000\n  begin codes\n    OK 0x1\n  end codes\nend remote\n";
		// Flags separated by " | " must parse like "|".
		assertTrue(engine.loadLircConfigsFromStringContent(LIRCD_CONF.replace("|", " | ") + noFlags, true));
		assertTrue(engine.genIrWavDataForDevice("TESTNEC", "POWER", 0, 4));
		assertPcm(necFrame(0x4F).then(new Signal().p(9000).s(2250).p(560).padTo(108000)), pcm, 0);
		assertEquals(Math.round(2 * 108000 / 1e6 * 44100), pcm.length / 2);
		// no flags: pulse then space for each bit, the gap after the trail; the toggle bit is bit 31
		pcm = null;
		endsWithin(() -> engine.genIrWavDataForDevice("NOFLAGS", "OK", 0, 4));
		// Mask 0x80000000 sets bit 31 on code 0x1, giving 0x80000001.
		assertFrames(spaceEnc(new Signal(), 0x80000001L, 32, 500, 1500, 500, 500).p(500).s(20000), 1, pcm);
	}

	@Test
	public void wavFileSizesCountTheHeader() throws Exception {
		File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ir.wav");
		assertTrue(engine.saveAsWavFile(new byte[8], 8, wav.getPath()));
		byte[] b = Files.readAllBytes(wav.toPath());
		// A 44-byte header comes before the 8 data bytes.
		assertEquals(44 + 8, b.length);
		// RIFF size: all that follows it; data size: the samples
		assertEquals(b.length - 8, (b[4] & 0xFF) | (b[5] & 0xFF) << 8);
		// The data size sits at bytes 40 to 43.
		assertEquals(8, (b[40] & 0xFF) | (b[41] & 0xFF) << 8);
	}
}
