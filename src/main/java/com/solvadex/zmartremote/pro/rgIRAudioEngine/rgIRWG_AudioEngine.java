/*
 * Turns IR remote codes into audio: LIRC configs and Pronto codes are rendered as pulse and space
 * durations into one shared send buffer, which is then converted to 16-bit PCM and either written
 * as a WAV file or handed to the delegate as samples. The public genIrWav* methods find a config
 * by name or decode a Pronto string, call a renderBufferWith* method to fill the buffer frame by
 * frame, then call convertBufferToWave, which reads whatever the buffer currently holds. Rendering
 * must therefore come before conversion. bufferLock, bufferInUse and bufferCondition make
 * concurrent renders wait for each other. Results and errors reach the caller through the return
 * value and through the delegate callbacks.
 */
package com.solvadex.zmartremote.pro.rgIRAudioEngine;

import static com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_lirc_types.*;

import android.os.Environment;

import com.crashlytics.android.Crashlytics;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.util.EncodingUtils;

public class rgIRWG_AudioEngine {
    /**
     * Used both as the PCM conversion rate and as the sample rate written into the WAV header, so
     * the two always agree.
     */
    public	static final double	SAMPLE_FREQUENCY	= 44100.0;
    /**
     * Converts Pronto counts to microseconds as count * (1e6 / carrierFrequency). With a 38000 Hz
     * carrier, a count of 22 gives 22 * 26.3158 = 578.9, truncated to 578.
     */
    public 	static final double MICROSECOND_PER_SECOND = 1000000.0;
    public  static final String PACKAGE_NAME = "com.solvadex.zmartremote";
    private static final String TAG = "rgIRWG_AudioEngine";
    /**
     * When true, convert also writes a second copy of the result to a temp.wav file.
     */
    private boolean rgIRWG_DEBUG = false;

    /**
     * Receives the finished, data-ready and failed callbacks; when null, callers only see the
     * boolean results.
     */
    public rgIRWG_AudioEngineDelegate delegate;

    /**
     * Shared by every render and by convert; each render clears it first, and convert reads its
     * data, write pointer and total duration.
     */
    rgIRWG_SendBuffer sendBuffer = new rgIRWG_SendBuffer();
    /**
     * Claim flag checked under bufferLock: a render waits on bufferCondition while it is true and
     * signals the condition after clearing it.
     */
    boolean bufferInUse = false;
    Lock bufferLock = new ReentrantLock();
    Condition bufferCondition = bufferLock.newCondition();

    /**
     * Searched by name in genIrWav only when no LIRC config matches.
     */
    ArrayList<rgIRWG_ProntoConfig> prontoConfigs = new ArrayList<rgIRWG_ProntoConfig>();
    /**
     * Filled by the load methods and searched before prontoConfigs, so a LIRC config shadows a
     * Pronto config that has the same name.
     */
    ArrayList<rgIRWG_LIRCConfig> lircConfigs = new ArrayList<rgIRWG_LIRCConfig>();

    /**
     * Load IR code structure
     */
    public boolean loadLircConfig(rgIRWG_LIRCConfig lircConfig, boolean purgeFirst)
    {
        // The purge happens before the null check, so passing null with purgeFirst empties the
        // list and still returns false.
        if (purgeFirst) lircConfigs.clear();
        if (lircConfig != null) {
            lircConfigs.add(lircConfig);
            return true;
        } else return false;
    }

    /**
     * Read IR codes file (lircConf)
     */
    public boolean loadLircConfigsFromStringFilePath(String fileName, boolean purgeFirst)
    {
        try{
            boolean loaded_ok = false;
            File dataFile = new File(fileName);
            // File.length() is 0 for a missing file as well as an empty one, so both return false
            // without opening a stream.
            if (dataFile.length() > 0) {
                byte[] bytes = new byte[(int) dataFile.length()];
                FileInputStream fis = new FileInputStream(dataFile);
                // Reads in a single call into an array sized from the file length cast to int.
                fis.read(bytes);
                String str = EncodingUtils.getString(bytes, "UTF-8");
                fis.close();
                // The purge, if asked for, happens inside this call, after the file has been read
                // successfully.
                loaded_ok = loadLircConfigsFromStringContent(str, purgeFirst);
            }
            return loaded_ok;
        } catch(Exception e) {}
        // Reached after any exception, for example an open failure; the exception is swallowed.
        return false;
    }

    boolean loadLircConfigsFromStringContent(String strContent, boolean purgeFirst)
    {
        // Purging comes before parsing, so content that yields no configs still leaves the list
        // empty when purgeFirst is set.
        if (purgeFirst) lircConfigs.clear();
        ArrayList<rgIRWG_LIRCConfig> newConfigs = rgIRWG_LIRCConfig.loadLircConfigsFromStringContent(strContent);
        if (newConfigs != null && newConfigs.size() > 0) {
            lircConfigs.addAll(newConfigs);
            return true;
        } else
            return false;
    }

    /**
     * Claims the shared buffer, looks up the command in the config and renders it. The claim is
     * released whether rendering succeeds or fails.
     */
    private boolean renderBufferWithCommand(rgIRWG_LIRCConfig it,
                                            String command,
                                            int repeats) {
        bufferLock.lock();
        // An interrupt is only printed, and the loop goes back to waiting until the flag is clear.
        while (bufferInUse) {
            try {
                bufferCondition.await();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        bufferInUse = true;

        boolean successful = false;
        // The code is either a numeric code or a raw list of durations; renderBufferWithCode tells
        // the two apart.
        Object code = it.getCommandWithName(command);
        if (code != null) {
            if(	renderBufferWithCode(it, code, repeats) )
                successful = true;
        }

        bufferInUse = false;
        bufferCondition.signal();
        bufferLock.unlock();

        return successful;
    }

    /**
     * Pronto entries alternate pulse and space, starting with a pulse. The once sequence is sent
     * one time, then the repeat sequence is sent reps times. A null code leaves busted true, so
     * the method returns false.
     */
    boolean renderBufferWithPronto(rgIRWG_ProntoCode prontoCode, int repeats) {
        bufferLock.lock();
        while (bufferInUse) {
            try {
                bufferCondition.await();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        bufferInUse = true;

        sendBuffer.clearBuffer();
        boolean busted = true;

        // Render Pronto Code
        if (prontoCode != null) {
            boolean inPulse = true;
            int reps = repeats;

            for (int code_once : prontoCode.onceSequence) {
                if (inPulse) {
                    sendBuffer.sendPulse((int)(code_once * (MICROSECOND_PER_SECOND/prontoCode.carrierFrequency)));
                } else {
                    sendBuffer.sendSpace((int)(code_once * (MICROSECOND_PER_SECOND/prontoCode.carrierFrequency)));
                }

                if (inPulse) inPulse = false;
                else inPulse = true;
            }
            // With no once sequence, the repeat sequence carries the first transmission as well,
            // so it gets one extra pass: repeats = 2 gives 3 passes.
            if (prontoCode.onceSequence.size() == 0) reps++;

            // inPulse carries over from the once sequence, so an odd-length once sequence makes
            // the repeat sequence start with a space.
            for (int r=0; r<reps; r++ ){
                for (int code_repeat : prontoCode.repeatSequence) {
                    if ( inPulse ) {
                        sendBuffer.sendPulse((int)(code_repeat * (MICROSECOND_PER_SECOND/prontoCode.carrierFrequency)));
                    } else {
                        sendBuffer.sendSpace((int)(code_repeat * (MICROSECOND_PER_SECOND/prontoCode.carrierFrequency)));
                    }

                    if (inPulse) inPulse = false;
                    else inPulse = true;
                }
            }

            sendBuffer.flushBuffer();
            // Success is decided only by checkBuffer after the final flush.
            if (sendBuffer.checkBuffer()) {
                busted = false;
            }
        }

        bufferInUse = false;
        bufferCondition.signal();
        bufferLock.unlock();

        return !busted;
    }


    /**
     * Counts the set bits using an unsigned shift, so negative masks still end the loop; 0x0A
     * gives 2. bufferAppend_Data uses the count to tell a single-bit toggle mask from a multi-bit
     * one.
     */
    int numOfSetBits(int data)
    {
        int ret = 0, rest = 0;
        for (rest = data; rest != 0; rest >>>= 1)
            if ((rest & 1) != 0) ret++;
        return ret;
    }

    /**
     * Mirrors the lowest numofbits_wanted bits and drops any higher bits. For data 0b0011 with 4
     * bits the result is 0b1100.
     */
    int reverseCode(long data, int numofbits_wanted)
    {
        int i, c = 0;
        for (i=0; i<numofbits_wanted; i++)
        {
            // Reverses n-bit number
            c |= (((data & (1<<i)) != 0 ? 1 : 0) << (numofbits_wanted-1-i));
        }
        return c;
    }

    /**
     * Appends one field of a frame. The field is bit-reversed first, so the loops can send the
     * lowest bit of data and shift right while still putting the most significant code bit on air
     * first. first_data_bits is the field's offset within the whole frame.
     */
    void bufferAppend_Data(rgIRWG_LIRCConfig lirc_config,
                           long data_t, // LIRC input data
                           int data_bits, // # of bits from LIRC to transmit
                           int first_data_bits
    ) {
        int bit, mask;
        int all_bits = lirc_config.bitsCount();
        // A single set bit means the toggle bit is forced to the state; more than one means the
        // masked bits are inverted.
        int toggle_bit_mask_bits = numOfSetBits((int)lirc_config.toggle_bit_mask);
        long data = data_t;

        // Example: 4 bits of 0b1000 reverse to 0b0001, so the first bit sent is the original top
        // bit, 1.
        data = reverseCode(data, data_bits);

        if (lirc_config.isProtocol_RCMM()) {
            // Additive operators bind tighter than the shift, so this is 1 << (all_bits - 1 -
            // first_data_bits). It marks this field's first bit within the frame: all_bits 32 and
            // offset 16 give 1 << 15.
            mask = (1 << (all_bits - 1) - first_data_bits);
            if ((data_bits % 2 == 1) || (first_data_bits % 2 == 1)) {
                // odd bit counts cannot be sent as RCMM pairs, nothing is sent
            } else {
                for (bit = 0; bit < data_bits; bit += 2) {
                    // Each two-bit symbol arrives with its bits swapped by the reversal, so the
                    // case labels undo the swap. Original 0b01 becomes 2 and picks pone, and
                    // original 0b10 becomes 1 and picks ptwo.
                    switch ((int)(data & 3)) {
                        case 0:
                            sendBuffer.sendPulse(lirc_config.pzero);
                            sendBuffer.sendSpace(lirc_config.szero);
                            break;
                        case 1:
                            sendBuffer.sendPulse(lirc_config.ptwo);
                            sendBuffer.sendSpace(lirc_config.stwo);
                            break;
                        case 2:
                            sendBuffer.sendPulse(lirc_config.pone);
                            sendBuffer.sendSpace(lirc_config.sone);
                            break;
                        case 3:
                            sendBuffer.sendPulse(lirc_config.pthree);
                            sendBuffer.sendSpace(lirc_config.sthree);
                            break;
                    }
                    data >>= 2;
                    mask >>= 2;
                }
            }
        } else if (lirc_config.isProtocol_XMP()) {
            long bits;
            // at this point we should have an even number of nibbles
            if (data_bits % 4 == 0 && first_data_bits % 4 == 0) {
                // Each nibble is reversed back to its original order and encoded as a fixed pulse
                // plus a space of szero + nibble * sone. A nibble of 5 gives a space of szero + 5
                // * sone.
                for (bit = 0; bit < data_bits; bit += 4) {
                    bits = data & 0xF;
                    bits = reverseCode(bits, 4);
                    sendBuffer.sendPulse(lirc_config.pzero);
                    sendBuffer.sendSpace(lirc_config.szero + lirc_config.sone * (int) bits);
                    data >>= 4;
                }
            }
        } else {
            mask = (1 << (all_bits - 1) - first_data_bits);
            for (bit = 0; bit < data_bits; bit++) {
                // Prior state gets passed down to next round in repeat mode
                if (lirc_config.hasToggleBitMask() && (mask & lirc_config.toggle_bit_mask) != 0) {
                    // single bit toggle mask
                    if (toggle_bit_mask_bits == 1) {
                        data &= ~1;
                        if ((lirc_config.toggle_bit_mask_state & mask) != 0) //set only
                            data |= 1;
                    }
                    // multiple bit toggle mask
                    else {
                        if ((lirc_config.toggle_bit_mask_state & mask) != 0) //toggle
                            data ^= 1;
                    }
                }

                if (lirc_config.hasToggleMask() && ((mask & lirc_config.toggle_mask) != 0)) {
                    // toggle_mask_state runs 0, 1, 2, 3, 2, 3 across frames, so the bits under
                    // toggle_mask are inverted on every second frame.
                    if ((lirc_config.toggle_mask_state % 2) != 0)
                        data ^= 1;
                }

                if ((data & 1) != 0) {
                    /* 1 bit - biphase and space-first codes send space then pulse,
                       otherwise pulse then space */
                    if (lirc_config.isBiphase() ) {
                        // Within biphase codes, bits covered by rc6_mask use doubled durations.
                        if ((mask & lirc_config.rc6_mask) != 0) {
                            sendBuffer.sendSpace(lirc_config.sone * 2);
                            sendBuffer.sendPulse(lirc_config.pone * 2);
                        } else {
                            sendBuffer.sendSpace(lirc_config.sone);
                            sendBuffer.sendPulse(lirc_config.pone);
                        }
                    } else if (lirc_config.isSpaceFirst()) {
                        sendBuffer.sendSpace(lirc_config.sone);
                        sendBuffer.sendPulse(lirc_config.pone);
                    } else {
                        sendBuffer.sendPulse(lirc_config.pone);
                        sendBuffer.sendSpace(lirc_config.sone);
                    }
                } else {
                    /* 0 bit - RC6 mask bits are sent at double length,
                       space-first codes send space then pulse */
                    if ((mask & lirc_config.rc6_mask) != 0) {
                        sendBuffer.sendPulse(lirc_config.pzero * 2);
                        sendBuffer.sendSpace(lirc_config.szero * 2);
                    } else if ( lirc_config.isSpaceFirst() ) {
                        sendBuffer.sendSpace(lirc_config.szero);
                        sendBuffer.sendPulse(lirc_config.pzero);
                    } else {
                        sendBuffer.sendPulse(lirc_config.pzero);
                        sendBuffer.sendSpace(lirc_config.szero);
                    }
                }
                data >>= 1;
                // Unsigned shift keeps the mask tracking frame positions even when it began in the
                // sign bit.
                mask >>>= 1;
            } // for
        } // if
    }

    void bufferAppend_Header(rgIRWG_LIRCConfig lirc_config)
    {
        // Header pulse and space are sent only when the config defines a header.
        if (lirc_config.hasHeader()) {
            sendBuffer.sendPulse(lirc_config.phead);
            sendBuffer.sendSpace(lirc_config.shead);
        }
    }

    void bufferAppend_Lead(rgIRWG_LIRCConfig lirc_config)
    {
        // Lead is a single pulse with no space after it, and it is skipped when zero.
        if (lirc_config.plead != 0) {
            sendBuffer.sendPulse(lirc_config.plead);
        }
    }

    void bufferAppend_Pre(rgIRWG_LIRCConfig lirc_config)
    {
        if (lirc_config.hasPre()) {
            // Pre data sits at frame offset 0. The ppre and spre gap after it is sent only when
            // both values are positive.
            bufferAppend_Data(lirc_config,
                    lirc_config.pre_data,
                    lirc_config.pre_data_bits,
                    0);
            if (lirc_config.ppre > 0 && lirc_config.spre > 0) {
                sendBuffer.sendPulse(lirc_config.ppre);
                sendBuffer.sendSpace(lirc_config.spre);
            }
        }
    }

    void bufferAppend_Post(rgIRWG_LIRCConfig lirc_config)
    {
        if (lirc_config.hasPost()) {
            // The gap goes before the post data. The offset pre_data_bits + bits places the post
            // field's mask positions after the main data.
            if (lirc_config.ppost > 0 && lirc_config.spost > 0) {
                sendBuffer.sendPulse(lirc_config.ppost);
                sendBuffer.sendSpace(lirc_config.spost);
            }
            bufferAppend_Data(lirc_config,
                    lirc_config.post_data,
                    lirc_config.post_data_bits,
                    lirc_config.pre_data_bits + lirc_config.bits);
        }
    }

    void bufferAppend_Trail(rgIRWG_LIRCConfig lirc_config)
    {
        if (lirc_config.ptrail != 0) {
            sendBuffer.sendPulse(lirc_config.ptrail);
        }
    }

    void bufferAppend_Foot(rgIRWG_LIRCConfig lirc_config)
    {
        if (lirc_config.hasFoot()) {
            // Foot is sent space first, then pulse, the reverse of the header order.
            sendBuffer.sendSpace(lirc_config.sfoot);
            sendBuffer.sendPulse(lirc_config.pfoot);
        }
    }

    void bufferAppend_Repeat(rgIRWG_LIRCConfig lirc_config)
    {
        // A repeat frame carries no data bits: only lead, the repeat pulse and space, and trail.
        bufferAppend_Lead(lirc_config);
        sendBuffer.sendPulse(lirc_config.prepeat);
        sendBuffer.sendSpace(lirc_config.srepeat);
        bufferAppend_Trail(lirc_config);
    }

    void bufferAppend_Code(rgIRWG_LIRCConfig lirc_config, long data, boolean isRepeat )
    {
        // On repeat frames, NO_HEAD_REP leaves the header out and NO_FOOT_REP leaves the foot out.
        if (!isRepeat ||
                0 == (lirc_config.flags & NO_HEAD_REP))
            bufferAppend_Header(lirc_config);
        // The frame order is header, lead, pre, data, post, trail, foot. The main data starts at
        // offset pre_data_bits.
        bufferAppend_Lead(lirc_config);
        bufferAppend_Pre(lirc_config);
        bufferAppend_Data(lirc_config,
                data,
                lirc_config.bits,
                lirc_config.pre_data_bits);
        bufferAppend_Post(lirc_config);
        bufferAppend_Trail(lirc_config);
        if (!isRepeat ||
                0 == (lirc_config.flags & NO_FOOT_REP))
            bufferAppend_Foot(lirc_config);

        // Allow repeated transmissions to share header

        if (!isRepeat &&
                (lirc_config.flags & NO_HEAD_REP) != 0 &&
                (lirc_config.flags & CONST_LENGTH) != 0) {
            // When the header is sent only once and CONST_LENGTH is set, the header time is removed
            // from codeSum. The constant-length gap is then worked out from the frame without its
            // header.
            sendBuffer.codeSum -= (lirc_config.phead + lirc_config.shead);
        }
    }

    /**
     * Renders the whole transmission: a first frame, then repeat frames, each followed by its gap.
     * A list code requires a raw config and a numeric code requires a non-raw config; a mismatch,
     * or one of the listed protocols, returns false before anything is rendered.
     */
    boolean renderBufferWithCode(rgIRWG_LIRCConfig it,
                                 Object code,
                                 int repeats)
    {
        if (code == null) return false;
        long lircIRcode = 0;
        ArrayList<Object> rawCode = null;
        boolean isRawIR = false;

        // Only an exact ArrayList counts as raw; anything else is unboxed as a long.
        if (code.getClass() == ArrayList.class)
        {
            rawCode = (ArrayList<Object>)code;
            if (it.isRaw()) {
                isRawIR = true;
            } else return false;
        } else {
            lircIRcode = (long)code;
            if (it.isRaw()) return false;
        }

        bufferInUse = true;

        /* Don't bother... Grundig and Goldstar are too complicated and weird */
        if ( it.isProtocol_GRUNDIG()
                || it.isProtocol_GOLDSTAR()
                || it.isProtocol_SERIAL()
                || it.isProtocol_BO()
                ) return false;

        sendBuffer.clearBuffer();

        // Marks the buffer as biphase before anything is sent.
        if ( it.isBiphase() ) sendBuffer.is_biphase = true;

        // Example: min_repeat 0 and repeats 0 give one frame; repeats 2 gives 3 frames; min_repeat
        // 2 with repeats 1 still gives 3 frames.
        it.repeat_countdown = it.min_repeat + 1;
        // Sends the first frame plus at least min_repeat repeats; asking for more sends repeats + 1
        // frames. repeat_countdown counts the frames the do-while sends.
        if (repeats > it.min_repeat) it.repeat_countdown = repeats + 1;
        /* Send optional header the first go... */
        boolean isRepeat = false;
        // Every render restarts the toggle sequence at state 0, so the first frame is never
        // inverted.
        if (it.hasToggleMask()) it.toggle_mask_state = 0;
        if (it.hasToggleBitMask())
        {
            it.toggle_bit_mask_state ^= it.toggle_bit_mask;
        }

        do {
            // Configs with a dedicated repeat code send it on repeat frames. Otherwise the full
            // code is sent again with isRepeat true, so the NO_HEAD_REP and NO_FOOT_REP rules
            // apply.
            if (isRepeat && it.hasRepeat())
            {
                if ( (it.flags & REPEAT_HEADER) != 0 &&
                        it.hasHeader() ) bufferAppend_Header(it);
                bufferAppend_Repeat(it);
            } else {
                if (!isRawIR) {
                    bufferAppend_Code(it, lircIRcode, isRepeat);
                    if (it.hasToggleMask()) {
                        /* signal toggle: */
                        it.toggle_mask_state++;
                        /* wrap back to state 2 */
                        if (4 == it.toggle_mask_state) it.toggle_mask_state = 2;
                    }
                } else {
                    // Now render its contents...
                    for (int i=0; i<rawCode.size(); i++)
                    {
                        // Raw entries alternate: even indexes are pulses and odd indexes are
                        // spaces.
                        Integer nsnum = (Integer)rawCode.get(i);
                        if ( i%2 != 0 ) sendBuffer.sendSpace(nsnum);
                        else sendBuffer.sendPulse(nsnum);
                    }
                }
            }
            sendBuffer.syncBuffer();
            // A bad buffer after syncing ends the render with false, skipping the gap and the
            // remaining frames.
            if (sendBuffer.isBadBuffer())
                return false;
			/* messy math for the gap */
            if (it.hasRepeatGap() && isRepeat && it.hasRepeat()) {
                it.min_remaining_gap = it.repeat_gap;
                it.max_remaining_gap = it.repeat_gap;
            } else  if (!it.isConstLength()) {
                it.min_remaining_gap = it.minGap();
                it.max_remaining_gap = it.maxGap();
            } else if (it.minGap() <= sendBuffer.codeSum) {
                /* code is already longer than the constant length allows */
                it.min_remaining_gap = it.minGap();
                it.max_remaining_gap = it.maxGap();
                return false;
            } else {
                // With CONST_LENGTH, the gap fills the frame up to the gap length. A minGap of
                // 108000 with codeSum 67500 leaves 40500.
                it.min_remaining_gap =
                        (int)(it.minGap() - sendBuffer.codeSum);
                it.max_remaining_gap =
                        (int)(it.maxGap() - sendBuffer.codeSum);
            }

            if (it.repeat_countdown > 0) it.repeat_countdown--;

            // Only the minimum gap is actually sent; the maximum is just stored on the config.
            sendBuffer.sendSpace( it.min_remaining_gap );
            sendBuffer.flushBuffer();
            // codeSum is reset for each frame, so the constant-length gap is worked out per frame.
            sendBuffer.codeSum = 0;

            isRepeat = true;

        } while (it.repeat_countdown > 0);

        return sendBuffer.checkBuffer();
    }

    /**
     * arrAttr holds the output path, the data-only flag and the ring-buffer size, in that order.
     * The buffer lock is held only while the send buffer is converted to PCM and is released
     * before any file or delegate work.
     */
    boolean convert( ArrayList<Object> arrAttr )
    {
        boolean fileSucceed = false;

        bufferLock.lock();
        bufferInUse = true;
        boolean converted = false;
        if (arrAttr.size() == 3)
        {
            String myPath = (String)arrAttr.get(0);
            boolean dataOnly = (Boolean)arrAttr.get(1);
            int ringBufferForPCM = (Integer)arrAttr.get(2);

            // Save IR wav Data & File
            short outBuf[][] = new short[1][];
            int outNum[] = new int[1];
            int outFrames[] = new int[1];
            // sendBuffer.sum, the total duration, is cast to int for the converter.
            converted = rgIRWG_BufferToWav.convertBufferToRawPCM(sendBuffer._data(),
                    sendBuffer.wptr,
                    (int) sendBuffer.sum,
                    false,
                    outBuf,
                    outNum,
                    outFrames,
                    SAMPLE_FREQUENCY,
                    ringBufferForPCM);


            bufferInUse = false;
            bufferCondition.signal();
            bufferLock.unlock();

            if (converted) {
                byte []data = null;
                // In data-only mode the samples go to the delegate; the byte copy is only used for
                // the debug file.
                if (dataOnly) // Data only
                {

                    if (outBuf[0] != null && outNum[0] > 0) {
                        try{
                            // Data Chunk
                            data = new byte[outNum[0] * 2];
                            for (int i=0; i<outNum[0]; i++) {
                                // Each 16-bit sample is stored as two little-endian bytes.
                                byte []t = shortToByteArray( outBuf[0][i]  );
                                data[i*2] = t[0];
                                data[i*2+1] = t[1];
                            }

                            if (rgIRWG_DEBUG) {
                                String myPath_TEST = Environment.getExternalStorageDirectory() + "/temp.wav";
                                saveAsWavFile(data, outNum[0] * 2, myPath_TEST);
                            }
                        } catch (OutOfMemoryError e) {
                            Crashlytics.log( "outNum[0] = " + Integer.toString(outNum[0]) );
                            Crashlytics.logException(e);
                        }

                    }

                    // file data generated delegate!
                    if (outBuf[0] != null && outNum[0] > 0)
                    {
                        short []shortArr = new short[outNum[0]];
                        for (int i=0; i<outNum[0]; i++)
                        {
                            shortArr[i] = outBuf[0][i];
                        }
                        irWavGenDataFinished( shortArr );
                    }
                } else
                {
                    if (outBuf[0] != null && outNum[0] > 0) {
                        // Data Chunk
                        data = new byte[outNum[0] * 2];
                        for (int i=0; i<outNum[0]; i++) {
                            byte []t = shortToByteArray( outBuf[0][i]  );
                            data[i*2] = t[0];
                            data[i*2+1] = t[1];
                        }

                        // A failed write returns false without any delegate callback.
                        if (!saveAsWavFile(data, outNum[0]*2, myPath)) return false;

                        if (rgIRWG_DEBUG) {
                            String myPath_TEST = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/com.solvadex.zmartremote/temp.wav";
                            saveAsWavFile(data, outNum[0] * 2, myPath_TEST);
                        }

                        // file generation finished delegate!
                        irWavGenFinished( myPath );
                    }
                }
                // Also reached when conversion produced no samples, in which case no callback is
                // made.
                fileSucceed = true;
            } else
            {
                String msg = "wav conversion failed!";
                // The error is reported to the delegate as well as through the false result.
                irWavGenError( msg );
            }
        }

        return fileSucceed;
    }

    boolean convertBufferToWave( String wavFileName, boolean inTmp,
                                 boolean dataOnly, int ringBufferForPCM )
    {
        String myPath;

        // Data-only calls pass a null file name, which string concatenation turns into "null".
        // That path is never written because dataOnly skips the file.
        myPath = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/com.solvadex.zmartremote/" + wavFileName;

        // Save IR Data & File
        ArrayList<Object> arrAttr = new ArrayList<Object>();
        arrAttr.add(myPath);
        arrAttr.add( Boolean.valueOf(dataOnly) );
        arrAttr.add(Integer.valueOf(ringBufferForPCM));
        return convert( arrAttr );
    }

    ArrayList<rgIRWG_LIRCConfig> lircConfigExists(String name)
    {
        // Returns null rather than an empty list when nothing matches, which is why callers check
        // for both.
        ArrayList<rgIRWG_LIRCConfig> lircConfigArray = null;
        try {
            for(rgIRWG_LIRCConfig it: lircConfigs) {
                if (it.name.equals(name)) {
                    if (lircConfigArray == null) lircConfigArray = new ArrayList<rgIRWG_LIRCConfig>();
                    lircConfigArray.add(it);
                }
            }
            return lircConfigArray;
        }catch (Exception e) {}
        return lircConfigArray;
    }

    ArrayList<rgIRWG_ProntoConfig> prontoConfigExists(String name)
    {
        ArrayList<rgIRWG_ProntoConfig> prontoConfigArray = null;
        try {
            for(rgIRWG_ProntoConfig it: prontoConfigs) {
                if (it.prontoConfigName.equals(name)) {
                    if (prontoConfigArray == null) prontoConfigArray = new ArrayList<rgIRWG_ProntoConfig>();
                    prontoConfigArray.add(it);
                }
            }
            return prontoConfigArray;
        } catch (Exception e) {}

        return prontoConfigArray;
    }

    /**
     * Configs that share a name are tried in order, and the first one that renders the command is
     * converted. A conversion failure ends the call at once without trying the remaining configs.
     * Every failure path also notifies the delegate.
     */
    boolean genIrWav(String configName,
                     String commandName,
                     int repeats,
                     String wavFileName,
                     boolean returnDataOnly,
                     int ringBufferForPCM) {
        ArrayList<rgIRWG_LIRCConfig> it_array = null;
        ArrayList<rgIRWG_ProntoConfig> pronto_array = null;
        if ((it_array = lircConfigExists(configName)) != null && it_array.size() > 0) {
            for (rgIRWG_LIRCConfig it : it_array) {
                if (renderBufferWithCommand(it, commandName, repeats)) {
                    if (convertBufferToWave(wavFileName, false, returnDataOnly, ringBufferForPCM)) {
                        return true;
                    } else {
                        String msg = String.format("Failed to convert Buffer To Wave \"%s\" for \"%s\".", commandName, configName);
                        irWavGenError(msg);
                        return false;
                    }
                }
            }
            String msg = String.format("Failed to render Command \"%s\" for \"%s\".", commandName, configName);
            irWavGenError(msg);
            return false;
        } else if ((pronto_array = prontoConfigExists(configName)) != null && pronto_array.size() > 0) {
            for (rgIRWG_ProntoConfig it : pronto_array) {
                rgIRWG_ProntoCode prontoCode = it.getProntoCodeWithName(commandName);
                if (prontoCode != null) {
                    if (renderBufferWithPronto(prontoCode, repeats)) {
                        if (convertBufferToWave(wavFileName, false, returnDataOnly, ringBufferForPCM)) {
                            return true;
                        } else {
                            String msg = String.format("Failed to convert Buffer To Wave \"%s\" for \"%s\".", commandName, configName);
                            irWavGenError(msg);
                            return false;
                        }
                    }
                }
            }
            String msg = String.format("Failed to render Pronto Command \"%s\".", commandName);
            irWavGenError(msg);
            return false;
        } else {
            String msg = String.format("Failed to get Config \"%s\"", configName);
            irWavGenError(msg);
            return false;
        }
    }

    boolean genIrWavWithProntoString(String prontoCode,
                                     int repeats,
                                     String wavFileName,
                                     boolean returnDataOnly,
                                     int ringBufferForPCM) {
        // The Pronto string is parsed into either raw sequences or an RC5 or RC6 numeric code.
        rgIRWG_ProntoCode prontoCode_t = new rgIRWG_ProntoCode(prontoCode);
        if (prontoCode_t != null) {
            boolean rendered  = false;
            // RC5 and RC6 render straight into the shared buffer, so the buffer is claimed here for
            // every kind; renderBufferWithPronto's own claim nests inside this one.
            bufferLock.lock();
            // Raw Pronto codes are rendered as pulse and space durations; RC5 and RC6 codes go
            // through predefined LIRC configs. A code of none of these kinds leaves rendered
            // false.
            if (prontoCode_t.isRaw) {
                rendered = renderBufferWithPronto(prontoCode_t, repeats);
            } else if (prontoCode_t.isRC5) {
                rgIRWG_LIRCConfig rc5Config = rgIRWG_LIRCConfig.predefinedLircConfig_RC5();
                rendered = renderBufferWithCode(rc5Config, prontoCode_t.lircIRCode, repeats);
            } else if (prontoCode_t.isRC6) {
                rgIRWG_LIRCConfig rc6Config = rgIRWG_LIRCConfig.predefinedLircConfig_RC6();
                rendered = renderBufferWithCode(rc6Config, prontoCode_t.lircIRCode, repeats);
            }
            // renderBufferWithCode sets the claim flag without clearing it, so it is cleared here
            // before the lock is released.
            bufferInUse = false;
            bufferCondition.signal();
            bufferLock.unlock();
            if (rendered) {
                if (convertBufferToWave(wavFileName, false, returnDataOnly, ringBufferForPCM)) {
                    return true;
                } else {
                    String msg = String.format("Failed to convert Buffer To Wave \"%s\".", prontoCode);
                    irWavGenError( msg );
                    return false;
                }
            }
        }
        String msg = String.format("Failed to render Pronto Code \"%s\".", prontoCode);
        irWavGenError( msg );
        return false;
    }

    void writeToFile(byte[] data, String fileName) {
        try {
            // The file is written under the app data directory; an IOException is only printed.
            String myPath = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/com.solvadex.zmartremote/" + fileName;

            File file = new File(myPath);

            FileOutputStream fos = new FileOutputStream(file);


            fos.write(data);
            fos.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Writes a RIFF/WAVE header for 16-bit PCM followed by the sample data
    boolean saveAsWavFile(byte[] displayBytes, long displayBytesSize, String myPath) {
        // Builds a 44-byte header. With the stereo values, byteRate = 2 * 44100 * 2 = 176400 and
        // blockAlign is 4.
        DataOutputStream outFile = null;
        try {
            outFile = new DataOutputStream(new FileOutputStream(myPath));
            long subchunk1Size = 16;
            long audioFormat = 1;
            int numChannels = 2;
            double sampleRate = SAMPLE_FREQUENCY;
            int bitsPerSample = 16;
            double byteRate = numChannels * sampleRate * 2;
            short blockAlign = 4;

            outFile.writeBytes("RIFF");
            // The RIFF chunk size counts the 36 header bytes after it as well as the data.
            outFile.write(intToByteArray((int) displayBytesSize + 36), 0, 4);
            outFile.writeBytes("WAVE");
            outFile.writeBytes("fmt ");
            outFile.write(intToByteArray((int) subchunk1Size), 0, 4);
            outFile.write(shortToByteArray((short) audioFormat), 0, 2);
            outFile.write(shortToByteArray((short) numChannels), 0, 2);
            outFile.write(intToByteArray((int) sampleRate), 0, 4);
            outFile.write(intToByteArray((int) byteRate), 0, 4);
            outFile.write(shortToByteArray(blockAlign), 0, 2);
            outFile.write(shortToByteArray((short) bitsPerSample), 0, 2);
            outFile.writeBytes("data");
            outFile.write(intToByteArray((int) displayBytesSize), 0, 4);
            outFile.write(displayBytes);
            outFile.close();
        } catch (Exception e) {
            // Any failure closes the stream if it was opened and returns false; a partial file may
            // remain.
            if (outFile != null) try { outFile.close(); } catch (IOException c) { }
            return false;
        }
        return true;
    }

    /**
     * Little-endian: 44100 (0xAC44) becomes 0x44, 0xAC, 0x00, 0x00.
     */
    private static byte[] intToByteArray(int input){
        byte[] buffer = new byte[4];

        buffer[0] = (byte)(input & 0x000000FF);
        buffer[1] = (byte)((input & 0x0000FF00) >> 8);
        buffer[2] = (byte)((input & 0x00FF0000) >> 16);
        buffer[3] = (byte)((input & 0xFF000000) >> 24);

        return buffer;
    }

    public static byte[] shortToByteArray(short data)
    {
        // Little-endian: 0x1234 becomes 0x34, 0x12.
        return new byte[]{(byte)(data & 0xff),(byte)((data >>> 8) & 0xff)};
    }


        void irWavGenFinished(String wavFileURL)
        {
            // With no delegate, the notification is dropped.
            if (delegate != null)
            {
                delegate.irWavGenFinished(wavFileURL);
            }
        }
        void irWavGenDataFinished(short [] data)
        {
            if (delegate != null)
            {
                delegate.irWavDataReady(data);
            }
        }

        void irWavGenError(String whyStr) {
            if (delegate != null)
            {
                delegate.irWavGenFailed(whyStr);
            }
        }


    /**
     * Writes a WAV file for a named config and command.
     */
    public boolean genIrWavFileForDevice(String configName, String commandName, int repeats, String wavFileName, int ringBufferForPCM) {
        return genIrWav(configName, commandName, repeats, wavFileName, false, ringBufferForPCM);
    }

    public boolean genIrWavDataForDevice(String configName, String commandName, int repeats, int ringBufferForPCM) {
        // Hands the samples to the delegate instead of writing a file, so no file name is needed.
        return genIrWav(configName, commandName, repeats, null, true, ringBufferForPCM);
    }

    public boolean genIrWavFileWithProntoCodeString(String prontoCode, int repeats, String wavFileName, int ringBufferForPCM) {
        // Same as the file variant but for a Pronto hex string rather than a named config.
        return genIrWavWithProntoString(prontoCode, repeats, wavFileName, false, ringBufferForPCM);
    }

    public boolean genIrWavDataWithProntoCodeString(String prontoCode, int repeats, int ringBufferForPCM) {
        return genIrWavWithProntoString(prontoCode, repeats, null, true, ringBufferForPCM);
    }
}
