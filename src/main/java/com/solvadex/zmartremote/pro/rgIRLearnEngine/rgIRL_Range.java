package com.solvadex.zmartremote.pro.rgIRLearnEngine;

/**
 * A NSRange like structure that specify location and length
 */
public class rgIRL_Range {
    public int location, length;

    @SuppressWarnings("unused")
	private rgIRL_Range()
    {
        this.location = 0;
        this.length = 0;
    }

    /**
     * A negative loc or len leaves both fields at 0, e.g. (5, -1) gives (0, 0), never a half-set
     * range.
     */
    public rgIRL_Range(int loc, int len)
    {
        this();
        if (loc >= 0 && len >= 0) {
            this.location = loc;
            this.length = len;
        }
    }

}
