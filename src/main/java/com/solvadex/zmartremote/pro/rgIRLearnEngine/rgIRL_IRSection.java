package com.solvadex.zmartremote.pro.rgIRLearnEngine;

import java.util.ArrayList;

/**
 * An IRSection contains a range of IRSegments of the optimum section found.
 *
 * Problem:
 * The pulse decoder :
 *
 * 6342 477 857 167 866 163 867 163 867 461 25047 8776 2138 473 24259 2075 20516 313 3804 3698 477 455 476 3882 458 478 475 469 480 467 468 3885 467 470 3818 1289 527 468 468 473 447 494 478 27782 8441 2064 7528 2140 466 487 447 443 3833 478 450 479 24347 1848 28123 2105
 *
 * decodes to :
 * 6345 482 857 167 868 164 866 164 866 464 25356 8493 2220 558 .. 3949 555 25203
 *
 * We need to find which range we think we found, this problem becomes obvious where the starting code is different :
 * 6228 608 906 80 1012 80 1011 82 1008 82 1011 83 1008 81 1012 271 1049 80 1010 271 1050 272 1048 80 1011 82 1006 86  459 5023 85 516 8751 2188 460 405 505 435 604 47164
 *
 * decodes to :
 * 6229 605 12818 610 442 6802 481 18832 29608 2426 12543 35988 19564
 */
public class rgIRL_IRSection {
    /**
     * Stays false unless a caller sets it.
     */
    public boolean hasClearStart;       // Has clear starting pattern like the LG power button
    public rgIRL_Range sectionRange;
    public ArrayList<rgIRL_IRSegment> segments;
    
    public rgIRL_IRSection()
    {
        hasClearStart = false;
        // Starts empty at location 0 with length 0.
        sectionRange = new rgIRL_Range(0, 0);
        segments = new ArrayList<rgIRL_IRSegment>();
    }

    /**
     * Number of segments held, not the length of sectionRange.
     */
    public int getCount()
    {
        return segments.size();
    }

}
