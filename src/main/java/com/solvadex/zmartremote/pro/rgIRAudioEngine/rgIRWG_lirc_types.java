package com.solvadex.zmartremote.pro.rgIRAudioEngine;

//A class just to replace the lirc_types.h, the #defines for handling bit operations
//become static members of this class.
public class rgIRWG_lirc_types {
    /**
     * Built once at class load, so sharedInstance() always returns the same object; the flags
     * themselves are static and need no instance.
     */
    private static rgIRWG_lirc_types sharedInstance = new rgIRWG_lirc_types();
    public static rgIRWG_lirc_types sharedInstance()
    {
        return sharedInstance;
    }

    /**
     *
     * Buffer and codes flags
     */

    /** custom binary codes */
    static final long IR_PROTOCOL_MASK  = 0x07FF;

    /**
     * The low flags up to 0x0400 sit inside IR_PROTOCOL_MASK (0x07FF); REVERSE at 0x0800 and the
     * higher flags fall outside it, so masking strips them.
     */
    static final long RAW_CODES         = 0x0001;

    /* protocol engines */
    static final long RC5              = 0x0002;
    static final long RC6              = 0x0004;
    static final long RCMM             = 0x0008;
    static final long SPACE_ENC        = 0x0010;
    static final long SPACE_FIRST      = 0x0020;
    static final long BO               = 0x0100;
    static final long SERIAL           = 0x0200;
    static final long XMP              = 0x0400;
    static final long REVERSE          = 0x0800;      /* private flag */

    /* special flags for remotes */
    static final long GOLDSTAR         = 0x0040;
    static final long GRUNDIG          = 0x0080;

    /**
     * Bit 16, above every other flag here, so it never overlaps the mask or the repeat/length
     * flags.
     */
    static final long COMPAT_REVERSE   = 0x00010000; /* reversed codes with bytes swapped */

    static final long CONST_LENGTH     = 0x00004000;
    static final long NO_HEAD_REP      = 0x00001000;
    static final long NO_FOOT_REP      = 0x00002000;
    static final long REPEAT_HEADER    = 0x00008000;
    /**
     * Same bit as RC5, so testing SHIFT_ENC and testing RC5 can never give different answers.
     */
    static final long SHIFT_ENC        = RC5;     /* alias */

    static final long REPEAT_MAX_DEFAULT = 600;

    static final long DEFAULT_FREQ              = 38000;

    /** IR parity */
    static final long IR_PARITY_NONE = 0;
    static final long IR_PARITY_EVEN = 1;
    static final long IR_PARITY_ODD = 2;
}
