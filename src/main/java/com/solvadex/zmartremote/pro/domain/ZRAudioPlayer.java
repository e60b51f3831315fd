/*
 * Plays 16-bit stereo PCM held in short arrays through a streaming AudioTrack on a background
 * thread. Callers wrap arrays with bufferFromData, then play one buffer or the whole queue. The
 * player appends the buffer to its list, starts the shared thread if needed and hands the buffer
 * to the runnable, which writes it in chunks and repeats it as counted. At the end of each pass
 * the runnable calls back into its enclosing player, which replays a looping single buffer or
 * moves along the queue. The runnable's volatile state is the only signal between caller threads
 * and the playback thread.
 */
package com.solvadex.zmartremote.pro.domain;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

public class ZRAudioPlayer {

    private static final String TAG = "ZRAudioPlayer";

    /**
     * A special Runnable that plays back a buffer of 16-bit PCM data placed in a short array
     * through a streaming AudioTrack object (44100Hz sample rate, 16-bit depth).
     * loopsCounter keeps count of how many passes over the data were already played;
     * maxLoops caps that count.
     */
    class PlayPCMRunnable implements Runnable {

        public String tag = "";  // allows thread to be tagged to track threads activity
        private int loopsCounter = 0;
        /**
         * Because loopsCounter is reset only in setAudioBuffer, the 31st end of data stops the
         * pass whatever playLoops holds, so even a negative playLoops gives at most 31 passes per
         * buffer.
         */
        private final int maxLoops = 30;

        private ZRAudioBuffer audioBuffer = null;
        private short[] data = null;
        /**
         * A positive value restarts the data and counts down, a negative one restarts without
         * counting, and zero makes the current pass the last.
         */
        protected int playLoops;
        private AudioTrack audioTrack = null;
        private int bufferSize = 0;
        /**
         * Written by caller threads and read by the playback thread on every inner-loop turn, so
         * it must stay volatile.
         */
        private volatile PlayPCMRunnableState state = PlayPCMRunnableState.INIT;
        private int dataPtr = 0;

        PlayPCMRunnable(String pcmTag){
            state = PlayPCMRunnableState.INIT;
            bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize counts bytes; for example a minimum of 4000 bytes becomes 8000, and
            // run then writes 4000 shorts per chunk.
            bufferSize *= 2;

            // Each runnable owns one native track, released when run exits on interrupt or by the
            // player constructor.
            audioTrack = new AudioTrack (AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

            tag = pcmTag;
        }

        /**
         * A playing runnable is held in PAUSE while data, dataPtr and the counters are swapped, so
         * the playback thread never mixes the old array with the new index; PLAY is then restored.
         */
        private synchronized void setAudioBuffer(ZRAudioBuffer anAudioBuffer){

            boolean shouldResumePlaying = false;
            if (state == PlayPCMRunnableState.PLAY){
                shouldResumePlaying = true;
                state = PlayPCMRunnableState.PAUSE;
            }

            this.audioBuffer = anAudioBuffer;
            dataPtr = 0;
            this.data = this.audioBuffer.bufferData;
            playLoops = this.audioBuffer.repeats;
            loopsCounter = 0;

            if (shouldResumePlaying == true){
                this.state = PlayPCMRunnableState.PLAY;
            }
        }

        public void setTag(String theTag){
            this.tag = theTag;
        }

        /**
         * Forcing PLAY after the swap lets an IDLE runnable start a fresh pass on the next
         * outer-loop turn.
         */
        public void play(ZRAudioBuffer anAudioBuffer){
            this.setAudioBuffer(anAudioBuffer);
            this.state = PlayPCMRunnableState.PLAY;
        }

        /**
         * Discards audio already queued in the track, then CANCEL makes run flush again and go
         * IDLE without the finish callback.
         */
        public void flush(){
            this.state = PlayPCMRunnableState.PAUSE;
            this.audioTrack.pause();
            this.audioTrack.flush();
            this.state = PlayPCMRunnableState.CANCEL;
        }

        public void cancel(){
            // Only PLAY and PAUSE move to CANCEL; END, IDLE and INIT are kept.
            if ((this.state != PlayPCMRunnableState.END) && (this.state != PlayPCMRunnableState.IDLE) && (this.state != PlayPCMRunnableState.CANCEL) && (this.state != PlayPCMRunnableState.INIT))
                this.state = PlayPCMRunnableState.CANCEL;
        }

        public void pause(){
            this.state = PlayPCMRunnableState.PAUSE;
        }

        /**
         * Zero makes the current pass the last one; stop relies on this.
         */
        public void setLoops(int numLoops){
            this.playLoops = numLoops;
        }

        /**
         * The outer loop exits only by exception or when a newer player interrupts the thread,
         * which then releases the track; while the state is not PLAY it spins without sleeping.
         */
        public void run(){
            try {

                while (!Thread.currentThread().isInterrupted()){
                    if (this.state == PlayPCMRunnableState.PLAY){

                        // Each pass resets full volume and restarts the track that the previous
                        // pass stopped.
                        this.audioTrack.setStereoVolume(1.0f, 1.0f);

                        this.audioTrack.play();

                        while(true) {
                            // Holds position at dataPtr without writing, so queued audio drains
                            // and playback resumes where it left off.
                            if (this.state == PlayPCMRunnableState.PAUSE) {
                                continue;
                            }
                            else if (this.state == PlayPCMRunnableState.CANCEL) {
                                break;
                            }
                            int writtenPerLoop = 0;

                            writtenPerLoop = bufferSize / 2; // counted in 16-bit samples
                            // For example, with 10000 shorts and 4000-short chunks, writes are
                            // 4000, 4000 and 2000, then the count is 0 and the end-of-data branch
                            // runs.
                            if ((data.length - dataPtr) < (bufferSize / 2)){
                                writtenPerLoop = (data.length - dataPtr);
                            }

                            // A dataPtr past the end would give a negative count, so it is forced
                            // to 0.
                            if (dataPtr >= data.length){
                                writtenPerLoop = 0;
                            }

                            if (writtenPerLoop > 0){

                                int subBufferShortsWritten = 0;
                                // A blocking streaming write may accept fewer shorts than asked,
                                // so write again until the whole chunk is queued; a negative error
                                // code ends the thread through the catch below.
                                while (subBufferShortsWritten < writtenPerLoop) {

                                    int shortsWrittenResponse = audioTrack.write(data, dataPtr + subBufferShortsWritten, writtenPerLoop - subBufferShortsWritten);
                                    if (shortsWrittenResponse < 0)
                                        throw new IllegalStateException("AudioTrack write error " + shortsWrittenResponse);
                                    subBufferShortsWritten += shortsWrittenResponse;
                                }

                                dataPtr += subBufferShortsWritten;
                            } else {
                                loopsCounter++;

                                if (loopsCounter > this.maxLoops){
                                    break;
                                }

                                // A buffer with repeats 2 plays three passes: playLoops goes 2 to
                                // 1, 1 to 0, then 0 breaks.
                                if (this.playLoops > 0){
                                    dataPtr = 0;
                                    playLoops--;
                                }
                                else if (this.playLoops < 0) {
                                    dataPtr = 0;
                                }
                                else {
                                    break;
                                }

                            }
                        }

                        // A cancelled pass is flushed and ends silently; a finished pass stops the
                        // track, which plays out what is queued, and becomes IDLE before the
                        // callback, so a play from the callback sets PLAY for the next turn.
                        if (this.state == PlayPCMRunnableState.CANCEL) {
                            this.audioTrack.pause();
                            this.audioTrack.flush();
                            this.audioTrack.stop();
                            this.state = PlayPCMRunnableState.IDLE;
                        } else {
                            this.audioTrack.stop();
                            this.state = PlayPCMRunnableState.IDLE;
                            playPCMRunnableDidFinishPlaying(this, this.audioBuffer);
                        }
                    }
                }
                this.audioTrack.release();
            } catch (Exception e) {
                e.printStackTrace();
                // The thread ends here without releasing its track; END marks it dead for cancel.
                playPCMRunnableDidEncounterException(this, this.audioBuffer, e);
                this.state = PlayPCMRunnableState.END;
            }
        }
    }

    private enum PlayPCMRunnableState {

        /**
         * INIT before the first play, IDLE between passes, END after an exception.
         */
        PLAY, PAUSE, CANCEL, END, INIT, IDLE
    }

    public class ZRAudioBuffer {

        short[] bufferData;
        int repeats;

        ZRAudioBuffer(short[] aBufferData, int numberOfRepeats){
            // A non-empty array is kept with repeats clamped to at least 0; an empty array leaves
            // bufferData null, and a null array throws, which bufferFromData turns into a null
            // result.
            if ((aBufferData != null) & (aBufferData.length > 0)){
                this.bufferData = aBufferData;
                this.repeats = Math.max(0, numberOfRepeats);
            }
        }

    }

    public static enum ZRAudioPlayerPlayState {

        PLAY, STOP, PAUSE
    }

    /**
     * Static, so all player instances share one thread and one runnable, and each new player
     * replaces the runnable and ends the thread of the one it replaces.
     */
    private static Thread playPCMThread = null;
    private static PlayPCMRunnable playPCMRunnable = null;
    /**
     * Only PLAY lets the finish callback start another buffer, so STOP lets the current pass end
     * without a follow-up.
     */
    ZRAudioPlayerPlayState playState = ZRAudioPlayerPlayState.STOP;

    /**
     * Play order for the queue; play of a single buffer also appends it if it is not already
     * present.
     */
    private ArrayList<ZRAudioBuffer> audioBuffers = null;
    private ZRAudioBuffer bufferInPlay = null;
    private boolean shouldLoop = false;
    /**
     * Chooses the finish-callback branch: true replays one buffer, false walks the queue.
     */
    private boolean playSingleBuffer = false;
    /**
     * Per instance; tags each started thread with the next number.
     */
    private int pcmRunnableCounter = 0;

    ZRAudioPlayer() {
        audioBuffers = new ArrayList<ZRAudioBuffer>();
        // The old thread is cancelled and interrupted, so its run releases its own track; a
        // runnable that never got a thread has its track released here.
        if (playPCMThread != null) {
            playPCMRunnable.cancel();
            playPCMThread.interrupt();
            playPCMThread = null;
        } else if (playPCMRunnable != null) {
            playPCMRunnable.audioTrack.release();
        }
        playPCMRunnable = new PlayPCMRunnable("-1");
    }

    public ZRAudioBuffer bufferFromData(short[] bufferData, int numOfRepeats){
        ZRAudioBuffer retval = null;
        try{
            retval = new ZRAudioBuffer(bufferData, numOfRepeats);
        } catch (Exception e) {}
        return retval;
    }

    private boolean queueBuffer(ZRAudioBuffer aBuffer){
        boolean retval = false;
        try {
            audioBuffers.add(aBuffer);
            retval = true;
        } catch (Exception e){
        }
        return retval;
    }

    /**
     * Cancels the active pass, empties the queue and sets STOP so no callback starts another
     * buffer.
     */
    public void clear(){
        playPCMRunnable.cancel();
        audioBuffers.clear();
        playState = ZRAudioPlayerPlayState.STOP;
    }

    public void play(ZRAudioBuffer bufferForPlayback) {
        this.play(bufferForPlayback, false);
    }

    public void play(ZRAudioBuffer bufferForPlayback, boolean loop){
        this.shouldLoop = loop;

        if ((audioBuffers.indexOf(bufferForPlayback) >= 0) || ( queueBuffer(bufferForPlayback) == true)){
            this.playSingleBuffer = true;
            this.bufferInPlay = bufferForPlayback;

            // startup:
            if ((playPCMThread == null) || (playPCMThread.getState() != Thread.State.RUNNABLE)){
                playPCMThread = new Thread(playPCMRunnable);
                playPCMRunnable.setTag(String.valueOf(pcmRunnableCounter++));
                playPCMThread.start();
            }

           playPCMRunnable.play(this.bufferInPlay);

            this.playState = ZRAudioPlayerPlayState.PLAY;
        }
    }

    public void play(){
        this.playQueuedBuffers();
    }

    public synchronized void playQueuedBuffers(boolean loop){
        try {
            // An empty queue throws from get(0), which is swallowed, so nothing plays.
            ZRAudioBuffer firstEventBuffer = this.audioBuffers.get(0);
            this.play(firstEventBuffer, loop);
            // Cleared after play, which sets it true, so later callbacks walk the queue.
            this.playSingleBuffer = false;
        } catch (Exception e) {}
    }

    public void playQueuedBuffers(){
        this.playQueuedBuffers(false);
    }

    public void stop(){
        // The current pass plays to its end, then the callback sees STOP and starts nothing.
        this.shouldLoop = false;
        playPCMRunnable.setLoops(0);
        this.playState = ZRAudioPlayerPlayState.STOP;
    }

    public void flush(){
        // Unlike stop, cuts audio at once.
        playPCMRunnable.flush();
        this.playState = ZRAudioPlayerPlayState.STOP;
    }

    public void pause(){
        playPCMRunnable.pause();
        this.playState = ZRAudioPlayerPlayState.PAUSE;
    }

    public void setLooping(boolean shouldLoop) {
        this.shouldLoop = shouldLoop;
    }

    /**
     * Runs on the playback thread. With queue [A, B, C], finishing C goes to A when looping, else
     * stop is called.
     */
    private synchronized void playPCMRunnableDidFinishPlaying (PlayPCMRunnable sender, ZRAudioBuffer buffer){

        if (this.playState == ZRAudioPlayerPlayState.PLAY){
            if (playSingleBuffer == true) {
                if (this.shouldLoop == true){
                    sender.play(buffer);
                }
            } else {
                // indexOf matches by identity, since ZRAudioBuffer has no equals of its own.
                int index = this.audioBuffers.indexOf(buffer);
                int nextIndex = index + 1;
                // Past the last buffer the queue starts again when looping, else it stops.
                if (nextIndex >= this.audioBuffers.size()) {
                    if (this.shouldLoop == true){
                        nextIndex = 0;
                    } else {
                        stop();
                        return;
                    }

                }
                ZRAudioBuffer nextBuffer = this.audioBuffers.get(nextIndex);
                this.bufferInPlay = nextBuffer;
                sender.play(nextBuffer);
            }
        }
    }

    private void  playPCMRunnableDidEncounterException (PlayPCMRunnable sender, ZRAudioBuffer bufferForPlayback, Exception e){

    }

}
