package com.solvadex.zmartremote.pro.rgIRAudioEngine;

/**
 * Turns the pulse/space timings of the send buffer into 16-bit stereo PCM for the emitter in the
 * headset jack: a full-scale tone during each pulse, silence during each space.
 */
public class rgIRWG_BufferToWav {

    private static final double MICROSECOND_PER_SECOND = 1000000.0;

    /**
     * data holds count timings in microseconds, pulse first, that add up to sum. The tone repeats
     * a cycle of ringBufferForPCM samples (4 at 44100 Hz gives 11025 Hz), restarted at each pulse,
     * on the left channel and in opposite phase on the right one, unless inPhase asks for the same
     * wave on both. Each timing ends on the sample nearest to where it ends in time, so every pulse
     * and space lasts its time to within one sample and the error does not add up. On success
     * outBuf[0] holds outNum[0] interleaved samples (left, right, ...) making outFrames[0] frames.
     */
    public static boolean convertBufferToRawPCM(int[] data,
                                                int count,
                                                int sum,
                                                boolean inPhase,
                                                short[][] outBuf,
                                                int[] outNum,
                                                int[] outFrames,
                                                double sampleRate,
                                                int ringBufferForPCM) {
        // sum 100000 µs at 44100 Hz gives 100000 * 44100 / 1000000 = 4410 frames.
        int frames = (int) Math.round(sum * sampleRate / MICROSECOND_PER_SECOND);
        // On false nothing is written to the out arrays.
        if (count <= 0 || frames <= 0) return false;

        short[] cycle = new short[ringBufferForPCM];
        for (int k = 0; k < ringBufferForPCM; k++) {
            // The half-step offset keeps every sample off zero. With 4 samples the cycle is 23170,
            // 23170, -23170, -23170.
            cycle[k] = (short) Math.round(Short.MAX_VALUE * Math.sin(2 * Math.PI * (k + 0.5) / ringBufferForPCM));
        }

        short[] pcm = new short[frames * 2];
        long elapsed = 0;
        int start = 0;
        for (int i = 0; i < count; i++) {
            elapsed += data[i];
            // Ends come from the running total. Example: 560 µs ends at 24.696, rounded to 25; a
            // following 560 µs space ends at 49.392, rounded to 49, so it gets 24. The cap keeps
            // rounding from running past the array.
            int end = (int) Math.min(frames, Math.round(elapsed * sampleRate / MICROSECOND_PER_SECOND));
            if (i % 2 == 0) {
                // pulse: the tone; a space leaves the zeros the array starts with
                for (int s = start; s < end; s++) {
                    // Indexing from start restarts the cycle at each pulse.
                    short v = cycle[(s - start) % ringBufferForPCM];
                    pcm[s * 2] = v;
                    // -v cannot overflow, because no cycle value is larger in size than
                    // Short.MAX_VALUE.
                    pcm[s * 2 + 1] = inPhase ? v : (short) -v;
                }
            }
            start = end;
        }

        outBuf[0] = pcm;
        // Two samples per frame, one for each channel.
        outNum[0] = frames * 2;
        outFrames[0] = frames;
        return true;
    }
}
