package com.solvadex.zmartremote.pro.rgIRAudioEngine;

/**
 * The send-side work buffer: the pulse/space timings (microseconds) of the signal being rendered.
 * _data alternates pulse (even index) and space (odd index), starting with a pulse. Runs of the
 * same kind merge: pulses sent one after another become one pulse, and so do spaces. The
 * receive-side twin is rgIRLearnEngine/rgIRL_ReceiveBuffer.
 */
public class rgIRWG_SendBuffer {
    /**
     * Holds at most 5000 timings. Past that, new entries are dropped and too_long is set. Merging
     * into the last entry still works.
     */
    private static final int WBUF_SIZE = 5000;

    int [] _data = new int[WBUF_SIZE];
    int wptr;
    boolean too_long;

    /**
     * Set by the engine while a biphase (RC5 / RC6) code is rendered; cleared by clearBuffer.
     */
    boolean is_biphase;

    // the pulse or space still being accumulated, stored when the other kind follows or on flush
    int pendingp, pendings;

    /**
     * The sum of all the timings stored in _data, so the length of the whole signal.
     */
    long sum;

    /**
     * The length of the frame being rendered, counted as pulses and spaces are sent (pending ones
     * included). The engine resets it after each frame and uses it for constant-length gaps.
     */
    long codeSum;

    public void clearBuffer()
    {
        wptr = 0;
        too_long = false;
        is_biphase = false;
        pendingp = 0;
        pendings = 0;
        sum = 0;
        codeSum = 0;
    }

    //
    // Stores a timing. One of the same kind as the last stored one (e.g. a space stored after a
    // flushed space) is added to it, so pulses and spaces keep alternating.
    //
    private void addToBuffer(int newData, boolean isPulse)
    {
        // An odd wptr means the last stored entry is a pulse, so a pulse here merges with it and a
        // space merges after a space.
        if (wptr > 0 && isPulse == (wptr % 2 == 1)) {
            _data[wptr - 1] += newData;
            sum += newData;
        } else if (wptr < WBUF_SIZE) {
            _data[wptr] = newData;
            wptr++;
            sum += newData;
        } else {
            // A dropped timing is not added to sum.
            too_long = true;
        }
    }

    public void sendPulse(int data)
    {
        // Zero or negative lengths are ignored and counted nowhere.
        if (data <= 0) return;
        // Counted at once, pending or not, so codeSum can run ahead of sum.
        codeSum += data;
        if (pendingp > 0) {
            pendingp += data;
        } else {
            if (pendings > 0) {
                addToBuffer(pendings, false);
                pendings = 0;
            }
            pendingp = data;
        }
    }

    public void sendSpace(int data)
    {
        if (data <= 0) return;
        // A space before the first pulse is only idle time: it is left out.
        if (wptr == 0 && pendingp == 0) return;
        // A leading space is not counted in codeSum either.
        codeSum += data;
        if (pendings > 0) {
            pendings += data;
        } else {
            if (pendingp > 0) {
                addToBuffer(pendingp, true);
                pendingp = 0;
            }
            pendings = data;
        }
    }

    public void flushBuffer()
    {
        // At most one of pendingp and pendings is non-zero at a time, so storing the pulse first
        // never reorders the signal.
        if (pendingp > 0) {
            addToBuffer(pendingp, true);
            pendingp = 0;
        }
        if (pendings > 0) {
            addToBuffer(pendings, false);
            pendings = 0;
        }
    }

    //
    // Makes the stored data end on a pulse. A pending space stays pending, and a stored trailing
    // space goes back to pending, so the gap sent next is added to it and no time is lost.
    //
    public void syncBuffer()
    {
        if (pendingp > 0) {
            addToBuffer(pendingp, true);
            pendingp = 0;
        }
        // A non-zero even wptr means the last stored entry is a space.
        if (wptr > 0 && wptr % 2 == 0) {
            wptr--;
            // sum drops the moved space. codeSum is untouched, since it already counted it.
            sum -= _data[wptr];
            pendings += _data[wptr];
        }
    }

    //
    // True when the buffer is not empty and holds no 0 length element
    //
    public boolean checkBuffer()
    {
        // An empty buffer is not a good one.
        if (wptr == 0) return false;
        for (int i = 0; i < wptr; i++) {
            if (_data[i] == 0) return false;
        }
        return true;
    }

    public boolean isBadBuffer()
    {
        // A buffer filled to the last slot counts as bad even when nothing was dropped.
        return too_long || wptr == WBUF_SIZE;
    }

    /**
     * This returns the array itself. Only the first wptr entries hold data.
     */
    public int [] _data()
    {
        return _data;
    }
}
