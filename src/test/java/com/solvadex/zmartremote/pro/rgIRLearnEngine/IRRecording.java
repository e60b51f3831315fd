package com.solvadex.zmartremote.pro.rgIRLearnEngine;

import java.io.ByteArrayOutputStream;

/**
 * Test recordings: 16-bit little-endian mono PCM at 44100 Hz as the learning receiver delivers a held remote key to
 * the microphone input: the demodulated burst, the level while the IR carrier is on, 0 while it is off, repeated
 * frame after frame, with quiet before and after. Durations are in samples (22.676 us each). The level is positive:
 * rgIRL_IRLearnEngine takes a rising edge as the start of a pulse (the isInverted flag it is handed is not read).
 */
public final class IRRecording {
	/**
	 * 39 samples at 22.676 us is 884 us.
	 */
	public static final int RC5_HALF_BIT = 39;	// 889 us
	/**
	 * 20 samples at 22.676 us is 454 us.
	 */
	public static final int RC6_UNIT = 20;		// 444 us

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final int level;

	public IRRecording(int level) {
		this.level = level;
	}

	public IRRecording add(boolean on, int samples) {
		for (int i = 0; i < samples; i++) {
			int v = on ? level : 0;
			// Little-endian, so the low byte is written first.
			out.write(v & 0xFF);
			out.write((v >> 8) & 0xFF);
		}
		return this;
	}

	/** Marks and spaces alternating, starting with a mark. */
	public IRRecording burst(int... durations) {
		for (int i = 0; i < durations.length; i++)
			add(i % 2 == 0, durations[i]);
		return this;
	}

	/** One RC5 frame: start bits 1 1, toggle bit, 5 system bits, 6 command bits; a 1 is off-on, a 0 on-off. */
	public IRRecording rc5(int toggle, int system, int command) {
		// Bits 13 and 12 are the two start bits, so 14 bits in all.
		int bits = (0x3 << 12) | (toggle << 11) | ((system & 0x1F) << 6) | (command & 0x3F);
		for (int b = 13; b >= 0; b--) {
			boolean one = ((bits >> b) & 1) == 1;
			// A 1 is off then on, and a 0 is on then off.
			add(!one, RC5_HALF_BIT).add(one, RC5_HALF_BIT);
		}
		return this;
	}

	/** One RC6 mode-0 frame: leader, start bit 1, mode 000, double-length toggle 0, 8 system and 8 command bits. */
	public IRRecording rc6(int system, int command) {
		add(true, 6 * RC6_UNIT).add(false, 2 * RC6_UNIT);
		// Bit 20 is the start bit. Mode bits 19 to 17 and the toggle, bit 16, stay 0.
		int bits = (1 << 20) | ((system & 0xFF) << 8) | (command & 0xFF);
		for (int b = 20; b >= 0; b--) {
			boolean one = ((bits >> b) & 1) == 1;
			// The toggle lasts twice as long as the other bits.
			int len = b == 16 ? 2 * RC6_UNIT : RC6_UNIT;
			add(one, len).add(!one, len);
		}
		return this;
	}

	public byte[] bytes() {
		return out.toByteArray();
	}
}
