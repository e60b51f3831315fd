package com.solvadex.zmartremote.pro.rgIRAudioEngine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A named list of Pronto codes: the commands of one remote. Saved as one line per code,
 * "begin pronto NAME,SETOFCODESID,COMMAND,COMMAND,ORIGINAL" (see
 * ZRIRCodesModelController.createFileWithProntoConfig and ZRRemote.assignLearnedIRCodeToButton).
 */
public class rgIRWG_ProntoConfig {

    private static final String LINE_START = "begin pronto ";

    public String prontoConfigName;
    public ArrayList<rgIRWG_ProntoCode> prontoCodes = new ArrayList<rgIRWG_ProntoCode>();

    /**
     * setOfCodesId is not kept: a code from the database already names its set in its original,
     * "FUNCTION###SETOFCODESID".
     */
    public void addCode(String original, String name, String setOfCodesId) {
        addCode(original, name);
    }

    public void addCode(String original, String name) {
        prontoCodes.add(new rgIRWG_ProntoCode(original, name));
    }

    /**
     * The first code with this name, or null for an unknown or null name.
     */
    public rgIRWG_ProntoCode getProntoCodeWithName(String name) {
        if (name == null) return null;
        for (rgIRWG_ProntoCode code : prontoCodes) {
            // Matching is exact and case-sensitive. Codes without a name never match.
            if (name.equals(code.prontoCommandName)) return code;
        }
        return null;
    }

    /**
     * The name of the first code, in list order, whose whole name matches one of the wildcard
     * patterns (regular expressions); "" when none does, since the key maps it goes into are
     * Hashtables, which take no null.
     */
    public String getMatchingCommandWithFunctionName(String buttonName, ArrayList<String> wildcards) {
        for (rgIRWG_ProntoCode code : prontoCodes) {
            if (code.prontoCommandName == null) continue;
            for (String pattern : wildcards) {
                // matches needs the whole name to fit the pattern. Codes are the outer loop, so
                // the earliest code wins over an earlier pattern. A pattern with bad regex syntax
                // throws.
                if (code.prontoCommandName.matches(pattern)) return code.prontoCommandName;
            }
        }
        return "";
    }

    /**
     * Reads a saved file back: one config per NAME, in the order the names first appear, each with
     * its codes in line order. Lines of another form are skipped. Returns null when the file cannot
     * be read.
     */
    public static ArrayList<rgIRWG_ProntoConfig> loadProntoConfigsFromStringFilePath(String filePath) {
        ArrayList<rgIRWG_ProntoConfig> configs = new ArrayList<rgIRWG_ProntoConfig>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Any line of another form, blank lines included, is skipped.
                    if (!line.startsWith(LINE_START)) continue;
                    // The original comes last and is kept as written, trailing space included.
                    String[] parts = line.substring(LINE_START.length()).split(",", 5);
                    // The limit of 5 keeps commas inside the original in parts[4]. Example: "begin
                    // pronto TV,12,POWER,POWER,0000 006D ..." gives config TV and code POWER.
                    if (parts.length < 5) continue;

                    rgIRWG_ProntoConfig config = null;
                    // Names are unique in configs, because a config is added only when none has
                    // the name.
                    for (rgIRWG_ProntoConfig c : configs) {
                        if (c.prontoConfigName.equals(parts[0])) config = c;
                    }
                    if (config == null) {
                        config = new rgIRWG_ProntoConfig();
                        config.prontoConfigName = parts[0];
                        configs.add(config);
                    }
                    // parts[3], the second COMMAND, is not read.
                    config.addCode(parts[4], parts[2], parts[1]);
                }
            } finally {
                // Closed in finally, even when reading fails partway.
                reader.close();
            }
        } catch (Exception e) {
            // Any failure, even after some lines were read, drops everything read so far.
            return null;
        }
        return configs;
    }
}
