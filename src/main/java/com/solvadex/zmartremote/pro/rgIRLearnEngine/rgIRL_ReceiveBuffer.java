package com.solvadex.zmartremote.pro.rgIRLearnEngine;

/**
 * Broke the original work buffer out to a class so that it can be created as actual object.
 * This gets around the problem of creating multiple (in the case of 2 phases receiver)
 * buffers as static, which creates contaminated work area.
 * This also simplifies the design a bit.
 */
public class rgIRL_ReceiveBuffer {
    private static final int rgIRL_WBUF_SIZE = 5000;
    /**
     * Any size of 0 or below given to the constructor falls back to this 5000.
     */
    private int bufferSize = rgIRL_WBUF_SIZE;
    /**
     * Only the first wptr entries are live; slots past wptr may hold stale values unless
     * clearBuffer ran.
     */
    double [] _data;
    int wptr;
    boolean too_long;

    //
    // we accumulate 2 timings each for a pulse and space. these can either be aggregated together (space and pulse are separate
    // chunks of audio) or separate (the spaces and pulses follow each other e.g. RC5, etc).
    //
    // on each pulse, we simply accumulate it on to pendingp - accumulate spaces on pendings
    //
    // if at any time we see a pulse > 0 and pendings > 0, then store pendings and store pendingp as the last item. reset pendingp and pendings
    // similarly if space appears after pulse
    //
    // at the end of waiting (e.g. for hdr_start) flush both.
    //

    double pendingp, pendings;

    /**
     * the sum of all the timings in the work buffer - used in
     * auto-calculation of discard seconds, etc.
     */
    double sum;

    public rgIRL_ReceiveBuffer()
    {
        this(rgIRL_WBUF_SIZE);
    }
    public rgIRL_ReceiveBuffer(int bufSize)
    {
        if (bufSize > 0) {
          bufferSize = bufSize;
        } else {
          bufferSize = rgIRL_WBUF_SIZE;
        }
        _data = new double[bufferSize];
    }

    /**
     * Must be called before reusing a buffer, since add methods only append and never reset
     * pendings, sum or too_long.
     */
    public void clearBuffer()
    {
        wptr = 0;
        too_long = false;
        sum = 0;
        pendingp = 0; // The accumulated pulses
        pendings = 0; // The accumulated spaces
        
        for (int i=0; i<bufferSize; i++) _data[i] = 0;
    }

    //
    // This adds a new value to the buffer, updating the sum and flagging that the buffer is tooo long if it is
    //
    public void addToBuffer(double newData)
    {
        /* once the buffer is full the recording is not likely to be a convex
         * ir recording.
         */
        if(this.wptr < bufferSize) {
            // sum counts only stored timings; a value dropped once the buffer is full adds
            // nothing.
            sum += newData;
            _data[wptr] = newData;
            wptr ++;
        } else {
            // Overflowing values are discarded, not wrapped; the flag stays set until clearBuffer.
            too_long = true;
        }
    }

    /**
     * Consecutive pulses merge: pulses 100 then 50 become one pending pulse of 150, stored only
     * when a space follows or on flush.
     */
    public void addPulse(double newData)
    {
        // drop out for 0 pulses
        if (newData <= 0) {
            // Zero or negative pulses are ignored and do not break a run of accumulated pulses.
            return;
        }
        
        // accumulate the pulse
        if (pendingp > 0) {
            // Add to previously accumulated pulses
            pendingp += newData;
        } else {
            // A pulse ends any run of spaces, so the pending space is stored first, keeping
            // pulse/space order in _data.
            if (pendings > 0) {
                addToBuffer(pendings);
                pendings = 0;
            }
            pendingp = newData;
        }
    }

    /**
     * Mirror of addPulse: consecutive spaces merge, and the pending pulse is stored before a new
     * space starts.
     */
    public void addSpace(double newData)
    {
        // drop out for 0 spaces
        if (newData <= 0) {
            return;
        }

        
        // accumulate the space
        if (pendings > 0) {
            // Add to previously accumulated spaces
            pendings += newData;
        } else {
            if (pendingp > 0) {
                addToBuffer(pendingp);
                pendingp = 0;
            }
            pendings = newData;
        }
    }

    /**
     * True also when exactly full with no overflow, since a full buffer counts as a too-long
     * recording.
     */
    public boolean isBadBuffer()
    {
        return too_long || wptr == bufferSize;
    }

    //
    // This method returns true if the buffer is not empty and holds no 0 length element
    //

    public boolean checkBuffer()
    {
        boolean status = true;
        
        // An empty buffer fails the check, as does any stored zero among the first wptr entries.
        if (wptr != 0)
        {
            for(int i = 0; status && i < wptr; i++)
            {
                if(_data[i] == 0)
                {
                    status = false;
                }
            }
        } else {
            status = false;
        }
        return status;
    }

    /**
     * Stores the pulse before the space; at most one of the two can be pending, since each add
     * stores the other kind first.
     */
    public void flushBuffer()
    {
        if (pendingp > 0) {
            addToBuffer(pendingp);
            pendingp = 0;
        }
        if (pendings > 0) {
            addToBuffer(pendings);
            pendings = 0;
        }
    }

    //
    // This method ensures that the buffer ends with a pulse (odd number of elements)
    //
    void syncBuffer()
    {
        // flush out pending pulses/spaces, etc
        if(pendingp > 0) {
            // Only the pending pulse is flushed; a pending space is left out so the buffer ends on
            // a pulse.
            addToBuffer(pendingp);
            pendingp = 0;
        }
        
        // Check if the buffer we have is of even length
        if(wptr > 0 && ((wptr % 2) == 0)) {
            // drop the trailing space
            wptr --;
            sum -= _data[wptr];
        }
    }

    public double dataAtIndex(int index)
    {
        // Reads past the written count return 0 rather than stale data.
        return (index >= wptr) ? 0 : _data[index];
    }

    public double [] data()
    {
        // Returns the backing array itself, including unused slots past count().
        return _data;
    }

    public int count()
    {
        return wptr;
    }

}
