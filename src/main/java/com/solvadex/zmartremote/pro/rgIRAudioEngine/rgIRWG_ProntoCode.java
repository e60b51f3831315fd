package com.solvadex.zmartremote.pro.rgIRAudioEngine;

import java.util.ArrayList;

/**
 * A Pronto code parsed from its hex string, words split by white space:
 * - "0000" learned/raw: frequency word N (carrier 4145146 / N Hz), once and repeat burst-pair
 *   counts, then the once and the repeat bursts in carrier cycles (pulse, space, pulse, ...).
 * - "5000" RC5 and "6000" RC6: frequency, 0000, 0001, then the system and the command words;
 *   lircIRCode is the code as predefinedLircConfig_RC5 / predefinedLircConfig_RC6 send it.
 * Any other text (such as the "FUNCTION###SETID" link of a code in the database) parses to a code
 * with none of isRaw, isRC5, isRC6 set; originalProntoString keeps the text as given.
 */
public class rgIRWG_ProntoCode {

    private static final double PRONTO_CLOCK = 4145146.0;

    public String originalProntoString;
    public String prontoCommandName;

    public boolean isRaw;
    public boolean isRC5;
    public boolean isRC6;

    public double carrierFrequency;
    public ArrayList<Integer> onceSequence = new ArrayList<Integer>();
    public ArrayList<Integer> repeatSequence = new ArrayList<Integer>();

    public long lircIRCode;

    /**
     * Which of the two stored codes of a database-linked command is sent next (see ZRIRDevice).
     */
    public boolean toggleBit;

    public rgIRWG_ProntoCode(String pronto) {
        this(pronto, null);
    }

    public rgIRWG_ProntoCode(String pronto, String name) {
        originalProntoString = pronto;
        prontoCommandName = name;

        try {
            // Trimming and splitting on runs of white space keep leading or doubled spaces from
            // making empty words.
            String[] words = pronto.trim().split("\\s+");
            int[] w = new int[words.length];
            // A word that is not hex throws and leaves a code with no flag set.
            for (int i = 0; i < words.length; i++) w[i] = Integer.parseInt(words[i], 16);

            if (w[0] == 0x0000) {
                // Example: word 006D = 109 gives 4145146 / 109 ≈ 38029 Hz. A word of 0 gives
                // Infinity, not an exception.
                carrierFrequency = PRONTO_CLOCK / w[1];
                // Counts are burst pairs, so each pair is two timings.
                int once = w[2] * 2;
                int repeat = w[3] * 2;
                ArrayList<Integer> onceList = new ArrayList<Integer>();
                ArrayList<Integer> repeatList = new ArrayList<Integer>();
                for (int i = 0; i < once; i++) onceList.add(w[4 + i]);
                // Too few words throw here, before the lists and isRaw are set.
                for (int i = 0; i < repeat; i++) repeatList.add(w[4 + once + i]);
                onceSequence = onceList;
                repeatSequence = repeatList;
                isRaw = true;
            } else if (w[0] == 0x5000) {
                // Example: system 0, command 12 gives 0x100C; command 76 gives 0x000C (field bit
                // clear, 76 & 0x3F = 12).
                int system = w[4];
                int command = w[5];
                // 13 bits after the start bit: field bit (1 unless the command is 64 or more),
                // toggle bit (set by the config's toggle state), 5 system bits, 6 command bits.
                lircIRCode = ((command & 0x40) == 0 ? 0x1000 : 0)
                        | ((system & 0x1F) << 6)
                        | (command & 0x3F);
                isRC5 = true;
            } else if (w[0] == 0x6000) {
                // Example: system 0, command 12 gives ~0x000C & 0xFFFF = 0xFFF3.
                int system = w[4];
                int command = w[5];
                // 17 bits after the start and mode bits: the double-length toggle bit (set by the
                // config's toggle state), then 8 system and 8 command bits. The config sends a 1
                // as space-pulse, but RC6 sends a 1 as pulse-space, so the bits go inverted.
                lircIRCode = ~(((system & 0xFF) << 8) | (command & 0xFF)) & 0xFFFFL;
                isRC6 = true;
            }
        } catch (Exception e) {
            // not a Pronto string
        }
    }
}
