package com.solvadex.zmartremote.pro;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

/**
 * Test shadow: keeps the 16-bit PCM the app writes to AudioTrack (up to a bound), which Robolectric's own
 * ShadowAudioTrack drops, so tests can read what was sent.
 */
@Implements(AudioTrack.class)
public class ZRRecordingAudioTrack extends ShadowAudioTrack {
	/**
	 * 1 << 22 is 4,194,304 samples. Past that, samples are dropped, but size is still returned as
	 * written.
	 */
	private static final short[] written = new short[1 << 22];
	private static int count;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		// The playback thread writes while the test thread reads, so every access locks the
		// buffer.
		synchronized (written) {
			int n = Math.min(size, written.length - count);
			System.arraycopy(data, offset, written, count, n);
			count += n;
		}
		return size;
	}

	public static int count() {
		synchronized (written) {
			return count;
		}
	}

	/** What was written since the last take, without forgetting it. */
	public static short[] peek() {
		synchronized (written) {
			return Arrays.copyOf(written, count);
		}
	}

	/** What was written since the last take; forgets it. */
	public static short[] take() {
		synchronized (written) {
			short[] pcm = Arrays.copyOf(written, count);
			count = 0;
			return pcm;
		}
	}
}
