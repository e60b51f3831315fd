package com.solvadex.zmartremote.pro.rgIRLearnEngine;

/**
 * This class is to house a minimum timing array
 */
public class rgIRL_IRSegment {
    public int similarSegmentCounter;
    public int errorCount;              // Error count when we are comparing a signal with this segment
    public boolean isInverted;          // IR signals gets inverted when the carrier frequency estimate is wrong
    /**
     * Never set here; each segment starts with no owning section.
     */
    public rgIRL_IRSection irSection;   // Null if we are in the outside range list
    public rgIRL_Range range;
    public rgIRL_ReceiveBuffer buffer;
    
    public rgIRL_IRSegment()
    {
        similarSegmentCounter = 0;
        irSection = null;
        range = new rgIRL_Range(0, 0);
        // Holds only 2 timings, so a third addToBuffer sets too_long instead of storing it.
        buffer = new rgIRL_ReceiveBuffer(2);        // Segment buffer size of only 2, for the start and end characters
        errorCount = 0;
        isInverted = false;
    }

}
