package com.solvadex.zmartremote.pro.rgIRLearnEngine;

import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_ProntoCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class rgIRL_IRLearnEngineTest {

	/**
	 * Marks and spaces in samples, starting and ending on a mark.
	 */
	private static final int[] BURST = {120, 60, 22, 22, 22, 66, 22, 22, 22, 66, 22};

	private interface Frame {
		void add(IRRecording r);
	}

	/** A key held for 8 frames at the given level, with 0.3 s quiet before and 0.2 s after. */
	private static String decodeHeld(int level, int gap, Frame frame) {
		// 13230 samples is 0.3 s at 44100 Hz, and 8820 is 0.2 s.
		IRRecording r = new IRRecording(level).add(false, 13230);
		for (int i = 0; i < 8; i++) {
			frame.add(r);
			r.add(false, gap);
		}
		byte[] pcm = r.add(false, 8820).bytes();
		// The true is the isInverted flag, which the engine does not read.
		return new rgIRL_IRLearnEngine().decodeData(pcm, pcm.length, true);
	}

	@Test
	public void recognizesRC5AndRC6Codes() {
		// 3925 samples, about 89 ms, lie between frames. RC5 and RC6 come back as protocol Pronto
		// codes, system then command.
		assertEquals("5000 0000 0000 0001 0005 002a ", decodeHeld(20000, 3925, r -> r.rc5(0, 5, 0x2a)));
		assertEquals("6000 0000 0000 0001 0011 003c ", decodeHeld(20000, 3925, r -> r.rc6(0x11, 0x3c)));
	}

	@Test
	public void writesAnotherBurstAsRawProntoInSamples() {
		assertRawPronto(BURST);
		// a last pulse so short that its falling edge is no peak of its own is found in the segment's tail
		assertRawPronto(new int[] {120, 60, 22, 22, 22, 66, 4});
	}

	private static void assertRawPronto(int[] burst) {
		rgIRWG_ProntoCode code = new rgIRWG_ProntoCode(decodeHeld(20000, 2000, r -> r.burst(burst)));

		assertTrue(code.isRaw);
		assertEquals(44100, code.carrierFrequency, 100);	// one Pronto unit per sample
		assertBurst(burst, code.onceSequence);
		assertBurst(burst, code.repeatSequence);
	}

	private static void assertBurst(int[] burst, List<Integer> units) {
		// There is one unit more than the burst: the closing space after the last mark, whose
		// length is not checked.
		assertEquals(units.toString(), burst.length + 1, units.size());
		for (int i = 0; i < burst.length; i++)
			assertEquals(units.toString(), burst[i], (int) units.get(i));
	}

	@Test
	public void silentAndTooWeakRecordingsGiveNoCode() {
		assertNull(decodeHeld(0, 2000, r -> r.burst(BURST)));
		// Level 3000 is too weak for the engine to take it as a signal.
		assertNull(decodeHeld(3000, 2000, r -> r.burst(BURST)));
	}
}
