package com.solvadex.zmartremote.pro.rgIRLearnEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class rgIRL_IRLearnEngineTest {

	private static String decode(IRRecording recording) {
		byte[] pcm = recording.bytes();
		return new rgIRL_IRLearnEngine().decodeData(pcm, pcm.length, true);
	}

	private static IRRecording held(int level, int frames, int gap, Frame frame) {
		IRRecording r = new IRRecording(level).add(false, 13230);
		for (int i = 0; i < frames; i++) {
			frame.add(r);
			r.add(false, gap);
		}
		return r.add(false, 8820);
	}

	interface Frame { void add(IRRecording r); }

	@Test
	public void try1() { org.robolectric.shadows.ShadowLog.stream = System.out;
		if (false) System.out.println("RC5: " + decode(held(20000, 8, 3925, r -> r.rc5(0, 0, 12))));
		if (false) System.out.println("RC6: " + decode(held(20000, 8, 3925, r -> r.rc6(0, 12))));
		System.out.println("RAW: " + decode(held(20000, 8, 2000, r -> r.burst(120, 60, 22, 22, 22, 66, 22, 22, 22, 66, 22))));
		System.out.println("WEAK: " + decode(held(3000, 8, 2000, r -> r.burst(120, 60, 22, 22, 22, 66, 22, 22, 22, 66, 22))));
	}
}
