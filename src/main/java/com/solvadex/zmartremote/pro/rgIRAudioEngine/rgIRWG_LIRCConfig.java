/*
 * Holds the timing, bit layout and protocol flags of one infrared remote in LIRC configuration
 * format, and builds such objects from text or from built-in presets.
 * loadLircConfigsFromStringContent reads text line by line and gathers each "begin remote" … "end
 * remote" block into a Hashtable of strings. It passes that table to the dictionary constructor,
 * which first zeroes every field through this() and then parses decimal and hex numbers, flag
 * names, the serial mode and the command and raw-code tables. The predicate methods test the
 * masked flags and the burst fields, and getCommandWithName picks the table that matches the
 * protocol. Each preset is a lazily built static instance shared by every caller.
 */
package com.solvadex.zmartremote.pro.rgIRAudioEngine;

import static com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_lirc_types.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

/**
 * One remote's settings; instances come from the dictionary constructor, from the no-argument
 * constructor plus direct field writes in the presets, or from the text loaders.
 */
public class rgIRWG_LIRCConfig{

    private static final String TAG = "rgIRWG_LIRCConfig";

    /**
     * None of these limit and state fields is read from configuration text; resetAllParameters
     * sets them to 0, and in the code shown only the RC5 preset gives toggle_bit_mask_state a
     * value.
     */
    int max_pulse_length;
    int max_space_length;
    int min_pulse_length;
    int min_space_length;
    int min_gap_length;
    int max_gap_length;
    int min_total_signal_length;
    int max_total_signal_length;
    int max_remaining_gap;
    int min_remaining_gap;
    long toggle_bit_mask_state;
    int toggle_mask_state;
    int repeat_countdown;

    /**
     * Caches for the predefined configs, each built on the first call to its factory method and
     * returned unchanged afterwards.
     */
    private static rgIRWG_LIRCConfig lircConfig_RC5 = null;
    private static rgIRWG_LIRCConfig lircConfig_RC6 = null;
    private static rgIRWG_LIRCConfig lircConfig_Z001 = null;
    private static rgIRWG_LIRCConfig lircConfig_Z001_EFGH = null;
    private static rgIRWG_LIRCConfig lircConfig_Z001_IJKL = null;


    String name ;
    int bits ; /* Number of bits */
    int eps ;
    int aeps ;

    int phead, shead ; /* Header bursts */
    int pthree , sthree ; /* Three bursts */
    int ptwo , stwo ; /* Two bursts */
    int pone , sone ; /* One Bursts */
    int pzero , szero ; /* Zero Bursts */
    int plead ; /* Leading biphase burst */
    int ptrail ; /* Trailing biphase burst */
    int pfoot , sfoot ; /* Footer burst */
    int prepeat , srepeat ; /* Repeat Bursts */
    int pre_data_bits ; /* The number of leading 'data' bits. */
    long pre_data ; /* The data bits sent before the code */
    int post_data_bits ;
    long post_data ;
    int ppre , spre ; /* Prefix */
    int ppost , spost ; /* Postfix */
    int gap , gap2 ; /* Gap between signals */
    int repeat_gap ; /* Length of gap between repeats */
    int toggle_bit ; /* Toggle bit position */
    long toggle_bit_mask ; /* Toggle bit mask */
    int suppress_repeat ; /* Numbers of repeat frames not to send */
    int min_repeat ;
    int min_code_repeat ;
    int freq ; /* Transmitter frequency in Hertz. */
    int duty_cycle ; /* Percentage of time that the LED is on
                                  compared to the period of the frequency. */
    long toggle_mask ;
    long rc6_mask ;
    int baud ; /* used for serial protocol */
    long ignore_mask ;

    /**
     * Command name mapped to its code as a Long parsed from hex; stays null when the source had no
     * non-empty codes block.
     */
    Dictionary<String,Long> commandsDict ;
    /**
     * Raw-code name mapped to an ArrayList of Integer durations; stays null when the source had no
     * non-empty raw_codes block.
     */
    Dictionary<Object,Object> rawCodesDict ;

    /* Protocol and option bits; the lower 11 bits select the protocol. */
    long flags ;

    int bits_in_byte ; /* 5-9 */
    long parity ; /* none=0,even=1,odd=2 */
    int stop_bits ; /* stop bits times two */


    /**
     * 构造方法
     */
    public rgIRWG_LIRCConfig(){
        // After this call name is the empty string rather than null, and every numeric field
        // starts at 0.
        resetAllParameters();
    }

    /**
     * Sets name to "" and every number field to 0; commandsDict and rawCodesDict are left as they
     * are.
     */
    void resetAllParameters(){
        name = "";
        bits = 0;
        flags = 0;
        eps = 0;
        aeps = 0;

        phead = 0 ;
        shead = 0 ; /* Header bursts */
        pthree = 0 ;
        sthree = 0 ; /* Three bursts */
        ptwo = 0 ;
        stwo = 0 ; /* Two bursts */
        pone = 0 ;
        sone = 0 ; /* One Bursts */
        pzero = 0 ;
        szero = 0 ; /* Zero Bursts */
        plead = 0 ; /* Leading biphase burst */
        ptrail = 0 ; /* Trailing biphase burst */
        pfoot = 0 ;
        sfoot = 0 ; /* Footer burst */
        prepeat = 0 ;
        srepeat = 0 ; /* Repeat Bursts */
        pre_data_bits = 0 ; /* The number of leading 'data' bits. */
        pre_data = 0 ; /* The data bits sent before the code */
        post_data_bits = 0 ;
        post_data = 0 ;
        ppre = 0 ;
        spre = 0 ; /* Prefix */
        ppost = 0 ;
        spost = 0 ; /* Postfix */
        gap = 0 ;
        gap2 = 0 ; /* Gap between signals */
        repeat_gap = 0 ; /* Length of gap between repeats */
        toggle_bit = 0 ; /* Toggle bit position */
        toggle_bit_mask = 0 ; /* Toggle bit mask */
        suppress_repeat = 0 ; /* Numbers of repeat frames not to send */
        min_repeat = 0 ;
        min_code_repeat = 0 ;
        freq = 0 ; /* Transmitter frequency in Hertz. */
        duty_cycle = 0 ; /* Percentage of time that the LED is on
                                  compared to the period of the frequency. */
        toggle_mask = 0 ;
        rc6_mask = 0 ;
        baud = 0 ; /* used for serial protocol */


        bits_in_byte = 0 ; /* 5-9 */
        parity = 0 ; /* none=0,even=1,odd=2 */
        stop_bits = 0 ; /* stop bits times two */

        ignore_mask = 0 ;

        toggle_bit_mask_state = 0;
        toggle_mask_state = 0;
        repeat_countdown = 0;
    }


    /**
     * Parses base 10 only and turns any failure into 0, so a missing key (null), an empty string
     * or a hex text such as "0x10" all give 0.
     */
    Integer scanInteger(String str){
        Integer result = 0;
        try {
            result = Integer.parseInt(str); //十进制
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * An optional 0x or 0X prefix is dropped before parsing base 16, so "0x1F" and "1F" both give
     * 31. A null argument, bad digits or a value above the signed long range all give 0 instead of
     * an exception.
     */
    Long scanHex(String str){
        Long result = 0L;

        try {
            result = Long.parseLong(str.startsWith("0x") || str.startsWith("0X") ? str.substring(2) : str, 16); //十六进制
        }
        catch (Exception e)
        {
        }
        return result;
    }


    /**
     * 从dict获取各种配置特征值
     */
    rgIRWG_LIRCConfig(Hashtable<String,Object> lircConfigDict){

        // Running the reset first means any key missing from the table leaves its field at 0,
        // because scanInteger and scanHex both return 0 for null.
        this();

        // Maps the flag names found in a "flags" value to their bit values; it is rebuilt on every
        // construction.
        rgIRWG_Dictionary<Integer,String> FLAGS_DICT = new rgIRWG_Dictionary<Integer,String>();
        FLAGS_DICT.setObjectForKey(0x0001,"RAW_CODES");
        FLAGS_DICT.setObjectForKey(0x0002,"RC5");
        FLAGS_DICT.setObjectForKey(0x0002,"SHIFT_ENC");
        FLAGS_DICT.setObjectForKey(0x0004,"RC6");
        FLAGS_DICT.setObjectForKey(0x0008,"RCMM");
        FLAGS_DICT.setObjectForKey(0x0010,"SPACE_ENC");
        FLAGS_DICT.setObjectForKey(0x0020,"SPACE_FIRST");
        FLAGS_DICT.setObjectForKey(0x0040,"GOLDSTAR");
        FLAGS_DICT.setObjectForKey(0x0080,"GRUNDIG");
        FLAGS_DICT.setObjectForKey(0x0100,"BO");
        FLAGS_DICT.setObjectForKey(0x0200,"SERIAL");
        FLAGS_DICT.setObjectForKey(0x0400,"XMP");
        FLAGS_DICT.setObjectForKey(0x0800,"REVERSE");
        FLAGS_DICT.setObjectForKey(0x1000,"NO_HEAD_REP");
        FLAGS_DICT.setObjectForKey(0x2000,"NO_FOOT_REP");
        FLAGS_DICT.setObjectForKey(0x4000,"CONST_LENGTH");
        FLAGS_DICT.setObjectForKey(0x8000,"REPEAT_HEADER");

        String strObj = "";

        /* name */
        name = (String)lircConfigDict.get("name");
        /* bits */
        bits = scanInteger((String) lircConfigDict.get("bits"));

        /* flags: 解析各种协议名称，组合到一个flags中， 每一位表示一个开关标识，*/
        String[] flagsArray = lircConfigDict.containsKey("flags") ? lircConfigDict.get("flags").toString().split("\\|") : new String[0];
        // Each name separated by "|" is ORed into flags, so protocol bits and option bits end up
        // in one value.
        for (int i = 0 ; i < flagsArray.length; i++){
            String flag = flagsArray[i];
            // An unknown flag name makes get return null and this line throws; a missing "flags"
            // entry leaves the flags 0. Names combine by OR, so "RC5|CONST_LENGTH" gives
            // 0x0002 | 0x4000 = 0x4002.
            flags |= FLAGS_DICT.get(flag).intValue();
        }
        /* eps */
        eps = scanInteger((String) lircConfigDict.get("eps"));
        /* aeps */
        aeps = scanInteger((String) lircConfigDict.get("aeps"));

        /* phead */
        phead = scanInteger((String) lircConfigDict.get("pheader"));
        /* shead */
        shead = scanInteger((String) lircConfigDict.get("sheader"));
        /* pthree */
        pthree = scanInteger((String) lircConfigDict.get("pthree"));
        /* sthree */
        sthree = scanInteger((String) lircConfigDict.get("sthree"));
        /* ptwo */
        ptwo = scanInteger((String) lircConfigDict.get("ptwo"));
        /* stwo */
        stwo = scanInteger((String) lircConfigDict.get("stwo"));
        /* pone */
        pone = scanInteger((String) lircConfigDict.get("pone"));
        /* sone */
        sone = scanInteger((String) lircConfigDict.get("sone"));
        /* pzero */
        pzero = scanInteger((String) lircConfigDict.get("pzero"));
        /* szero */
        szero = scanInteger((String) lircConfigDict.get("szero"));
        /* plead */
        plead = scanInteger((String) lircConfigDict.get("plead"));
        /* ptrail */
        ptrail = scanInteger((String) lircConfigDict.get("ptrail"));
        /* pfoot */
        pfoot = scanInteger((String) lircConfigDict.get("pfoot"));
        /* sfoot */
        sfoot = scanInteger((String) lircConfigDict.get("sfoot"));
        /* prepeat */
        prepeat = scanInteger((String) lircConfigDict.get("prepeat"));
        /* srepeat */
        srepeat = scanInteger((String) lircConfigDict.get("srepeat"));
        /* pre_data_bits */
        pre_data_bits = scanInteger((String) lircConfigDict.get("pre_data_bits"));
        /* pre_data */
		pre_data = scanHex((String) lircConfigDict.get("pre_data"));
        /* post_data_bits */
        post_data_bits = scanInteger((String) lircConfigDict.get("post_data_bits"));
        /* post_data */
        post_data = scanHex((String) lircConfigDict.get("post_data"));

        /* ppre */
        ppre = scanInteger((String) lircConfigDict.get("ppre"));
        /* spre */
        spre = scanInteger((String) lircConfigDict.get("spre"));
        /* ppost */
        ppost = scanInteger((String) lircConfigDict.get("ppost"));
        /* spost */
        spost = scanInteger((String) lircConfigDict.get("spost"));
        /* gap */
        gap = scanInteger((String) lircConfigDict.get("gap"));
        // The loader stores a two-value line such as "gap 40000 30000" as pgap and sgap, so no
        // plain "gap" key exists and gap and gap2 are filled from those keys instead.
        if(gap == 0){
            gap = scanInteger((String) lircConfigDict.get("pgap"));
            gap2 = scanInteger((String) lircConfigDict.get("sgap"));}
        /* repeat_gap */
        repeat_gap = scanInteger((String) lircConfigDict.get("repeat_gap"));
        /* toggle_bit */
        toggle_bit = scanInteger((String) lircConfigDict.get("toggle_bit"));
        /* toggle_bit_mask */

        toggle_bit_mask = scanHex((String) lircConfigDict.get("toggle_bit_mask"));

        /* suppress_repeat */
        suppress_repeat = scanInteger((String) lircConfigDict.get("suppress_repeat"));
        /* min_repeat */
        min_repeat = scanInteger((String) lircConfigDict.get("min_repeat"));
        /* min_code_repeat */
        min_code_repeat = scanInteger((String) lircConfigDict.get("min_code_repeat"));
        /* frequency */
        freq = scanInteger((String) lircConfigDict.get("frequency"));
        /* duty_cycle */
        duty_cycle = scanInteger((String) lircConfigDict.get("duty_cycle"));
        /* toggle_mask */
        toggle_mask = scanHex((String) lircConfigDict.get("toggle_mask"));
        /* rc6_mask */
        rc6_mask = scanHex((String) lircConfigDict.get("rc6_mask"));
        /* baud */
        baud = scanInteger((String) lircConfigDict.get("baud"));

        /* serial_mode "7e1"  */
        strObj = (String) lircConfigDict.get("serial_mode");
        // The mode is read as data bits, a parity letter, then stop bits from the third character
        // on: "7e1" gives bits_in_byte 7, parity even and stop_bits 2, while "8N1.5" gives 8, none
        // and 3.
        if (strObj != null && strObj.length() > 0){
            char dataBitsChar = strObj.charAt(0);

            // A first character outside '5' to '9' leaves bits_in_byte, parity and stop_bits all
            // at 0, and parsing goes on with ignore_mask.
            if (dataBitsChar >= '5' && dataBitsChar <='9'){
                bits_in_byte = (dataBitsChar - '0');  //unicode: 48 = "0"

                {

                    // Uppercasing lets the lowercase letters n, e and o be used too.
                    char parityChar = strObj.toUpperCase(Locale.US).charAt(1);  //parity character
                    switch (parityChar){
                        case 'N':  //  unicode 78
                            parity = IR_PARITY_NONE;
                            break;

                        case 'E':  //  unicode 69
                            parity = IR_PARITY_EVEN;
                            break;

                        case 'O':  //  unicode 79
                            parity = IR_PARITY_ODD;
                            break;

                        default:
                            // Any other letter returns from the constructor at once, so
                            // ignore_mask, the commands and the raw codes are not read for this
                            // config.
                            return;
                    }
                }

                {
                    // The value is kept as twice the stop-bit count, and the half step 1.5 is
                    // mapped to 3 directly.
                    String stopBitStr = strObj.substring(2);
                    if (stopBitStr.equals("1.5")){
                        stop_bits = 0x3;
                    } else{
                        // Text that is not a whole number here, including an empty rest such as in
                        // "8N", makes parseInt throw NumberFormatException out of the constructor.
                        stop_bits = Integer.parseInt(strObj.substring(2)) * 2;
                    }
                }
            }

        }

        /* ignore_mask */
        ignore_mask = scanHex((String) lircConfigDict.get("ignore_mask"));

        {
            Hashtable<String,String> inputDict;
            // The loader stores command values as strings, so each one is parsed as hex here:
            // "0x10EF" becomes 4335, and a value that does not parse becomes 0. This builds a new
            // table, so later clearing of the loader's shared table does not touch this config.
            inputDict = (Hashtable<String, String>) lircConfigDict.get("commands");
            if ((inputDict != null) && (inputDict.size() > 0) ){
                commandsDict = new Hashtable<String, Long>();
                Iterator<String> i = inputDict.keySet().iterator();
                while(i.hasNext())
                {
                    String key = i.next();
                    Long nsnumCode = scanHex(inputDict.get(key));
                    commandsDict.put(key,nsnumCode);
                }
            }
        }

        {
            Hashtable<Object,Object> inputRawCodesDict;
            inputRawCodesDict = (Hashtable<Object, Object>) lircConfigDict.get("raw_codes");
            // Each raw code becomes a new list of Integers made with scanInteger, so
            // ["9000","4500","560"] becomes [9000, 4500, 560]; a token that is not a decimal
            // number is stored as 0.
            if ((inputRawCodesDict != null) && (inputRawCodesDict.size() > 0) ){
                rawCodesDict = new Hashtable<Object, Object>();
                Iterator<Object> i = inputRawCodesDict.keySet().iterator();
                while(i.hasNext())
                {
                    String key = (String)i.next();
                    ArrayList<Object> inputArray = (ArrayList) inputRawCodesDict.get(key);
                    ArrayList<Object> newRawCodesArray = new ArrayList<Object>();
                    Iterator<Object> j = inputArray.iterator();
                    while(j.hasNext())
                    {
                        Object obj = j.next();
                        Integer signalTime = scanInteger((String) obj);
                        newRawCodesArray.add(signalTime);
                    }

                    rawCodesDict.put(key,newRawCodesArray);
                }
            }
        }
    }




    /**
     * Clears only the protocol field before setting the new protocol, so option bits such as
     * CONST_LENGTH are kept.
     */
    void set_protocol(int protocol_flag){
        flags &= ~IR_PROTOCOL_MASK;
        flags |= protocol_flag;
    }

    /**
     * Compares the masked protocol field for equality, so flags that combine two protocol bits
     * match neither protocol test.
     */
    boolean is_raw(){
        return (flags & IR_PROTOCOL_MASK) == RAW_CODES;
    }
    boolean is_space_enc(){
        return (flags & IR_PROTOCOL_MASK) == SPACE_ENC;
    }

    /**
     * Gives the same result as isSpaceFirst.
     */
    boolean is_space_first(){
        return (flags & IR_PROTOCOL_MASK) == SPACE_FIRST;
    }

    boolean isProtocol_RCMM(){
        return (flags & IR_PROTOCOL_MASK) == RCMM;
    }
    boolean isProtocol_XMP(){
        return (flags & IR_PROTOCOL_MASK) == XMP;
    }

    boolean isProtocol_RC5(){
        return (flags & IR_PROTOCOL_MASK) == RC5;
    }

    boolean isProtocol_RC6(){
        // A non-zero rc6_mask makes this true even when the protocol bits name another protocol.
        return (flags & IR_PROTOCOL_MASK) == RC6 || rc6_mask != 0;
    }

    /**
     * Covers the RC6 case from rc6_mask as well, through isProtocol_RC6.
     */
    boolean isBiphase(){
        return isProtocol_RC5() || isProtocol_RC6();
    }

    boolean isProtocol_GOLDSTAR(){
        return (flags & IR_PROTOCOL_MASK) == GOLDSTAR;
    }

    boolean isProtocol_GRUNDIG(){
        return (flags & IR_PROTOCOL_MASK) == GRUNDIG;
    }

    boolean isProtocol_BO(){
        return (flags & IR_PROTOCOL_MASK) == BO;
    }

    boolean isProtocol_SERIAL(){
        return (flags & IR_PROTOCOL_MASK) == SERIAL;
    }

    /**
     * CONST_LENGTH is an option bit tested on its own, so it can sit alongside any protocol.
     */
    boolean isConstLength(){
        return (flags & CONST_LENGTH) != 0;
    }

    boolean isSpaceFirst(){
        return (flags & IR_PROTOCOL_MASK) == SPACE_FIRST;
    }

    /**
     * Gives the same result as is_raw.
     */
    boolean isRaw(){
    return (flags & IR_PROTOCOL_MASK) == RAW_CODES;
    }

    /**
     * These presence tests need strictly positive values, so 0, the value for a missing key,
     * counts as absent.
     */
    boolean hasRepeatGap(){
        return repeat_gap > 0;
    }

    boolean hasPre(){
        return pre_data_bits > 0 ;
    }

    boolean hasPost(){
        return post_data_bits > 0 ;
    }

    /**
     * Both halves must be set; a header pulse without a header space counts as no header.
     */
    boolean hasHeader(){
        return phead > 0 && shead > 0;
    }

    boolean hasFoot(){
        return pfoot > 0 && sfoot > 0;
    }

    boolean hasToggleBitMask(){
        return toggle_bit_mask > 0;
    }

    boolean hasIgnoreMask(){
        return ignore_mask > 0;
    }

    boolean hasToggleMask(){
        return toggle_mask > 0;
    }

    boolean hasRepeat(){
        return prepeat > 0 && srepeat > 0;
    }

    /**
     * gap2 is used only when it is non-zero and shorter: gap 40000 with gap2 30000 gives 30000,
     * and gap 108000 with gap2 0 gives 108000.
     */
    Integer minGap(){
        return (gap2 != 0) && (gap2 < gap) ? gap2: gap;
    }

    /**
     * With gap2 unset (0) this is just gap, so minGap and maxGap agree for a single-value gap.
     */
    Integer maxGap(){
        return (gap2 > gap) ? gap2: gap;
    }

    /**
     * Total bits of a frame; for the RC6 preset this is 4 + 17 + 0 = 21.
     */
    Integer bitsCount(){
        return pre_data_bits + bits + post_data_bits;
    }

    /**
     * A raw config returns a List of Integer durations, and any other config returns a Long code;
     * a name that is not in the table returns null. The chosen table must have been filled,
     * because a null table makes the call throw NullPointerException.
     */
    Object getCommandWithName(String cmdname){
        return isRaw() ? rawCodesDict.get(cmdname) : commandsDict.get(cmdname);
    }


    /**
     * An empty keyReg adds nothing. A later line with the same key overwrites the earlier value,
     * because Hashtable.put replaces it.
     */
    static void addParameterPairsToDict(Hashtable<String,Object> dict,String keyReg,String valReg, String keyDev, String valDev){
        if (keyReg.equals("")){
            return;
        }
        dict.put(keyReg, valReg);

        /* second value of a pulse/space pair */
        if (!keyDev.equals("")){
            dict.put(keyDev, valDev);
        }
    }

    /**
     * 从字符串加载rgIRWG_LIRCConfig
     */
    public static ArrayList<rgIRWG_LIRCConfig> loadLircConfigsFromStringContent(String  strContent){
        // Returns every remote block parsed in file order, an empty list when the text has no
        // remote block, or null when codes and raw_codes blocks are opened or closed out of order.
        ArrayList<rgIRWG_LIRCConfig> lircConfigs = new ArrayList<rgIRWG_LIRCConfig>();

        // A lone \r or \n splits the text, so a CRLF pair leaves an empty line between the two,
        // and the blank-line pattern below skips it.
        Pattern p = Pattern.compile("\r|\n");

        String[] contentLines = p.split(strContent);
        // Matches a line whose first non-blank character is #, or a line that is empty or all
        // whitespace.
        String commentLineRegEx = "(^\\s*\\#.*)|(^\\s*$)";

        boolean in_remote = false;
        boolean in_codes = false;
        boolean in_rawcodes = false;

        // This one table collects every remote in turn and is cleared at each "begin remote"; the
        // constructor reads its values at "end remote" before that happens again.
        Hashtable<String,Object> lircConfigDict = new Hashtable<String,Object>();

        Hashtable<String,Object> codesDict = new Hashtable<String,Object>();

        ArrayList<Object> rawcodesArray = new ArrayList<Object>();
        Hashtable<Object,Object> rawcodesDict = new Hashtable<Object,Object>();
        String rawCodeName = "";

        // Markers are found with contains, so "begin remote" anywhere in a line counts, and the
        // remote markers are checked before the in_remote filter.
        for (int i = 0 ; i < contentLines.length; i ++){
            String line = contentLines[i];
            if (line.matches(commentLineRegEx)){
                continue;
            }
            if ( line.contains("begin remote")){
                in_remote = true;
                lircConfigDict.clear();
                continue;
            }else
            if (line.contains("end remote")){
                in_remote = false;
                // The config is built straight from the collected table, so a remote that set no
                // fields still yields an all-zero config.
                rgIRWG_LIRCConfig newConf = new rgIRWG_LIRCConfig(lircConfigDict);
                lircConfigs.add(newConf);
                continue;
            }
            // Lines outside a remote block, apart from its markers, are ignored.
            if (!in_remote){
                continue;
            }

            if (line.contains("begin codes")){
                if (in_rawcodes){ //分析失败
                    // An error returns null for the whole text, so remotes already parsed are
                    // dropped as well.
                    return null;
                }
                in_codes = true;
                // codesDict is one object reused for every remote; clearing it here leaves earlier
                // configs unchanged because their constructors already copied the codes into their
                // own tables.
                codesDict.clear();
                continue;
            }else
            if (line.contains("end codes")){
                if (!in_codes){ //分析失败
                    return null;
                }
                in_codes = false;
                // Stores a reference to the shared table; its contents are copied when the
                // remote's constructor runs at "end remote".
                lircConfigDict.put("commands",codesDict);
                continue;
            }

            if (line.contains("begin raw_codes")){
                if (in_codes){ //分析失败
                    return null;
                }
                in_rawcodes = true;
                // The same sharing applies to rawcodesDict; rawcodesArray starts empty, so the
                // last list of a previous block is not stored again.
                rawcodesDict.clear();
                rawcodesArray = new ArrayList<Object>();
                continue;
            }else
            if (line.contains("end raw_codes")){
                if (!in_rawcodes){ //分析失败
                    return null;
                }
                in_rawcodes = false;
                // Saves the last named raw code, which no later "name" line would flush.
                if (rawcodesArray.size() > 0){
                    rawcodesDict.put(rawCodeName,rawcodesArray);
                }
                lircConfigDict.put("raw_codes",rawcodesDict);
                continue;
            }

            // Trimming stops leading indentation from giving an empty first token in the split
            // below.
            line = line.trim();
            // "SPACE_ENC | CONST_LENGTH" is read as "SPACE_ENC|CONST_LENGTH".
            line = line.replaceAll("\\s*\\|\\s*", "|");
            // With tokens split on whitespace, "one 560 1680" gives three tokens and "bits 32"
            // gives two.
            String[] filteredArray = line.split("\\s+");

            int count = filteredArray.length;
            String keyString;

            // Outside raw codes, only lines of two or three tokens are used, and any other line is
            // dropped without error; inside raw codes every line is used.
            if ((count >= 2 && count <= 3) || in_rawcodes){

                if (in_rawcodes) {
                    // A two-token "name X" line saves the list of the previous name, if it is
                    // non-empty, and starts a new list for X.
                    if (filteredArray[0].equals("name") && count == 2) {
                        if (rawcodesArray.size() > 0) {
                            rawcodesDict.put(rawCodeName, rawcodesArray);
                        }
                        rawcodesArray = new ArrayList<Object>();
                        rawCodeName = filteredArray[1];
                    } else {
                        // Appends every token as a string, so the durations of one raw code may
                        // run over several lines.
                        rawcodesArray.addAll(Arrays.asList(filteredArray));
                    }
                    continue;
                }


                keyString = filteredArray[0];

                String keyReg = keyString;
                String valReg = filteredArray[1];
                String keyDev = "";
                String valDev = "";
                /* pulse and space given: store as "p<key>" and "s<key>" */
                if (count == 3){
                    // "header 9000 4500" becomes pheader 9000 and sheader 4500, which are the keys
                    // the constructor reads; a three-token command line is stored the same way
                    // under p and s plus the command name.
                    keyReg = "p".concat(keyString);
                    keyDev = "s".concat(keyString) ;
                    valDev = filteredArray[2];
                }

                // Inside a codes block pairs go to the command table, and outside it they go to
                // the remote's own settings.
                if (in_codes)
                    addParameterPairsToDict(codesDict, keyReg, valReg, keyDev, valDev );
                else
                    addParameterPairsToDict(lircConfigDict, keyReg, valReg, keyDev, valDev );
            }
        }
        // A block whose "end remote" never appears adds no config.
        return lircConfigs;
    }

    /**
     * Reads the whole file as UTF-8 and parses it with loadLircConfigsFromStringContent, returning
     * null when the file is missing or empty or when reading fails.
     */
    public static ArrayList<rgIRWG_LIRCConfig> loadLircConfigsFromStringFilePath(String filePath){
        File file = new File(filePath);

        // File.length returns 0 for a file that does not exist, so such a path returns null
        // without an exception.
        if (file.length() > 0){
            // The buffer size is the file length cast to int.
            byte[] buffer = new byte[(int)file.length() ];
            FileInputStream fis;
            try {
                fis = new FileInputStream(file);
                // A single read call may fill less than the whole buffer.
                fis.read(buffer);
                fis.close();
                // Decodes the bytes as UTF-8 with the Apache HttpCore helper.
                String fileContent = EncodingUtils.getString(buffer, "UTF-8");
                return rgIRWG_LIRCConfig.loadLircConfigsFromStringContent(fileContent);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached for an empty or missing file, or after an exception has been printed.
        return null;
    }


    /**
     * Parses like loadLircConfigsFromStringContent but returns the table of strings for the first
     * remote as it stands at its "end remote", without building a config. It returns null when no
     * "end remote" is found or the block markers are out of order.
     */
    static Hashtable<String,Object> lircDictFromStringContent(String  strContent){

        Pattern p = Pattern.compile("\r|\n");

        String[] contentLines = p.split(strContent);
        String commentLineRegEx = "(^\\s*\\#.*)|(^\\s*$)";

        boolean in_remote = false;
        boolean in_codes = false;
        boolean in_rawcodes = false;

        Hashtable<String,Object> lircConfigDict = new Hashtable<String,Object>();

        Hashtable<String,Object> codesDict = new Hashtable<String,Object>();

        ArrayList<Object> rawcodesArray = new ArrayList<Object>();
        Hashtable<Object,Object> rawcodesDict = new Hashtable<Object,Object>();
        String rawCodeName = "";

        for (int i = 0 ; i < contentLines.length; i ++){
            String line = contentLines[i];
            if (line.matches(commentLineRegEx)){
                continue;
            }
            // A later "begin remote" would clear the table again, but the method returns at the
            // first "end remote" before reaching one.
            if ( line.contains("begin remote")){
                in_remote = true;
                lircConfigDict.clear();
                continue;
            }
            else if (line.contains("end remote")){
                // Returns the loader's own table, which includes the "commands" and "raw_codes"
                // tables put into it.
                return lircConfigDict;
            }
            if (!in_remote){
                continue;
            }

            if (line.contains("begin codes")){
                if (in_rawcodes){ //分析失败
                    return null;
                }
                in_codes = true;
                codesDict.clear();
                continue;
            }
            else if (line.contains("end codes")){
                if (!in_codes){ //分析失败
                    return null;
                }
                in_codes = false;
                lircConfigDict.put("commands",codesDict);
                continue;
            }
            else if (line.contains("begin raw_codes")){
                if (in_codes){ //分析失败
                    return null;
                }
                in_rawcodes = true;
                // Unlike the list loader, rawcodesArray is not replaced here, so the list of
                // raw-code values kept in it carries on into the next raw_codes block.
                rawcodesDict.clear();
                continue;
            }
            else if (line.contains("end raw_codes")){
                if (!in_rawcodes){ //分析失败
                    return null;
                }
                in_rawcodes = false;
                if (rawcodesArray.size() > 0){
                    rawcodesDict.put(rawCodeName,rawcodesArray);
                }
                lircConfigDict.put("raw_codes",rawcodesDict);
                continue;
            }
            else {
                line = line.trim();
                line = line.replaceAll("\\s*\\|\\s*", "|");
                String[] filteredArray = line.split("\\s+");

                int count = filteredArray.length;
                String keyString;

                // Same filter as in the list loader: two or three tokens outside raw codes, and
                // any line inside them.
                if ((count >= 2 && count <= 3) || in_rawcodes) {

                    if (in_rawcodes) {
                        if (filteredArray[0].equals("name") && count == 2) {
                            if (rawcodesArray.size() > 0) {
                                rawcodesDict.put(rawCodeName, rawcodesArray);
                            }
                            rawcodesArray = new ArrayList<Object>();
                            rawCodeName = filteredArray[1];
                        } else {
                            rawcodesArray.addAll(Arrays.asList(filteredArray));
                        }
                        continue;
                    }


                    keyString = filteredArray[0];

                    String keyReg = keyString;
                    String valReg = filteredArray[1];
                    String keyDev = "";
                    String valDev = "";
                    /* pulse and space given: store as "p<key>" and "s<key>" */
                    if (count == 3) {
                        keyReg = "p".concat(keyString);
                        keyDev = "s".concat(keyString);
                        valDev = filteredArray[2];
                    }

                    if (in_codes)
                        addParameterPairsToDict(codesDict, keyReg, valReg, keyDev, valDev);
                    else
                        addParameterPairsToDict(lircConfigDict, keyReg, valReg, keyDev, valDev);
                }
            }
        }
        // The text ended without an "end remote" line.
        return null;
    }

    /**
     * Same file handling as loadLircConfigsFromStringFilePath, but hands the text to
     * lircDictFromStringContent and returns its table.
     */
    static Hashtable<String,Object> lircDictFromStringFilePath(String filePath){
        File file = new File(filePath);

        if (file.length() > 0){
            byte[] buffer = new byte[(int)file.length() ];
            FileInputStream fis;
            try {
                fis = new FileInputStream(file);
                fis.read(buffer);
                fis.close();
                String fileContent = EncodingUtils.getString(buffer, "UTF-8");
                return lircDictFromStringContent(fileContent);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Every call returns the same instance, so any field a caller changes, including the state
     * fields, is seen by every later caller.
     */
    public static rgIRWG_LIRCConfig predefinedLircConfig_RC5(){
        if (lircConfig_RC5 == null){
            lircConfig_RC5 = new rgIRWG_LIRCConfig();
            lircConfig_RC5.bits = 13;
            // The protocol is RC5 with the CONST_LENGTH option, and there is no header or pre/post
            // data, so bitsCount is 13.
            lircConfig_RC5.flags = RC5 | CONST_LENGTH;
            lircConfig_RC5.eps = 30;
            lircConfig_RC5.aeps = 100;

            lircConfig_RC5.pone = 889;
            lircConfig_RC5.sone = 889;
            lircConfig_RC5.pzero = 889;
            lircConfig_RC5.szero = 889;
            lircConfig_RC5.plead = 889;
            lircConfig_RC5.gap = 113780;

            lircConfig_RC5.min_repeat = 1;
            lircConfig_RC5.toggle_bit_mask = 0x0800;

            lircConfig_RC5.freq = 36000;
            lircConfig_RC5.duty_cycle = 50;
            // The toggle state starts out equal to the mask rather than 0.
            lircConfig_RC5.toggle_bit_mask_state = lircConfig_RC5.toggle_bit_mask;
        }
        return lircConfig_RC5;
    }

    /**
     * Built once and shared like the other presets; toggle_bit_mask_state stays at 0 here.
     */
    public static rgIRWG_LIRCConfig predefinedLircConfig_RC6(){
        if (lircConfig_RC6 == null){
            lircConfig_RC6 = new rgIRWG_LIRCConfig();
            lircConfig_RC6.flags = RC6 | CONST_LENGTH;
            lircConfig_RC6.eps = 30;
            lircConfig_RC6.aeps = 100;

            lircConfig_RC6.phead = 2666;
            lircConfig_RC6.shead = 889;
            lircConfig_RC6.pone = 444;
            lircConfig_RC6.sone = 444;
            lircConfig_RC6.pzero = 444;
            lircConfig_RC6.szero = 444;

            // pre_data 0x07 is sent in a 4-bit field ahead of the 17 code bits.
            lircConfig_RC6.pre_data_bits = 4;
            lircConfig_RC6.pre_data = 0x07;

            lircConfig_RC6.bits = 17;
            lircConfig_RC6.gap = 25800;

            lircConfig_RC6.min_repeat = 1;
            lircConfig_RC6.toggle_bit_mask = 0x00010000;

            // A non-zero rc6_mask also makes isProtocol_RC6 true; it has the same value as
            // toggle_bit_mask.
            lircConfig_RC6.rc6_mask = 0x00010000;

            lircConfig_RC6.freq = 36000;
            lircConfig_RC6.duty_cycle = 50;
        }
        return lircConfig_RC6;
    }

    /** Built-in SPACE_ENC | CONST_LENGTH config with commands A-D and TEST */
    public static rgIRWG_LIRCConfig predefinedLircConfig_Z001(){
        // Built once and shared; the command values are stored directly as Longs, not parsed from
        // strings.
        if (lircConfig_Z001 == null){
            lircConfig_Z001 = new rgIRWG_LIRCConfig();
            lircConfig_Z001.name = "Z001";
            lircConfig_Z001.flags = SPACE_ENC | CONST_LENGTH;
            lircConfig_Z001.eps = 30;
            lircConfig_Z001.aeps = 100;

            lircConfig_Z001.phead = 9000;   //Header pulse in microseconds
            lircConfig_Z001.shead = 4500;   //Header space in microseconds
            lircConfig_Z001.pone = 560;     //Pulselength for "one" bit
            lircConfig_Z001.sone = 1680;  //Spacelength for "one" bit
            lircConfig_Z001.pzero = 560;  //Pulselength for "zero" bit
            lircConfig_Z001.szero = 560;  //Spacelength for "zero" bit
            lircConfig_Z001.ptrail = 560;

            lircConfig_Z001.bits = 32;
            lircConfig_Z001.gap = 108000;

            // The config is not raw, so getCommandWithName looks names up in this table.
            lircConfig_Z001.commandsDict = new Hashtable<String,Long> ();
            lircConfig_Z001.commandsDict.put("A", new Long(0x55AA0CF3l)) ;
            lircConfig_Z001.commandsDict.put("B", new Long(0x55AA08F7l)) ;
            lircConfig_Z001.commandsDict.put("C", new Long(0x55AA04FBl)) ;
            lircConfig_Z001.commandsDict.put("D", new Long(0x55AA00FFl)) ;
            lircConfig_Z001.commandsDict.put("TEST", new Long(0x5500FF00l));
        }
        return lircConfig_Z001;
    }

    /** Built-in SPACE_ENC | CONST_LENGTH config with commands E-H */
    public static rgIRWG_LIRCConfig predefinedLircConfig_Z001_EFGH(){
        // Same shape as the Z001 preset with different timing and its own command table; it uses
        // its own cache field, so the two presets never share an instance.
        if (lircConfig_Z001_EFGH == null){
            lircConfig_Z001_EFGH = new rgIRWG_LIRCConfig();
            lircConfig_Z001_EFGH.name = "Z001";
            lircConfig_Z001_EFGH.flags = SPACE_ENC | CONST_LENGTH;
            lircConfig_Z001_EFGH.eps = 30;
            lircConfig_Z001_EFGH.aeps = 100;

            lircConfig_Z001_EFGH.phead = 5000;   //Header pulse in microseconds
            lircConfig_Z001_EFGH.shead = 3000;   //Header space in microseconds
            lircConfig_Z001_EFGH.pone = 1000;     //Pulselength for "one" bit
            lircConfig_Z001_EFGH.sone = 2000;  //Spacelength for "one" bit
            lircConfig_Z001_EFGH.pzero = 1000;  //Pulselength for "zero" bit
            lircConfig_Z001_EFGH.szero = 1000;  //Spacelength for "zero" bit
            lircConfig_Z001_EFGH.ptrail = 1000;

            lircConfig_Z001_EFGH.bits = 32;
            lircConfig_Z001_EFGH.gap = 108000;

            lircConfig_Z001_EFGH.commandsDict = new Hashtable<String,Long>() ;
            // These codes are written as negative decimal long literals rather than hex.
            lircConfig_Z001_EFGH.commandsDict.put("E", new Long(-1437269761l)) ;
            lircConfig_Z001_EFGH.commandsDict.put("F", new Long(-1437265681l)) ;
            lircConfig_Z001_EFGH.commandsDict.put("G", new Long(-1437261601l)) ;
            lircConfig_Z001_EFGH.commandsDict.put("H", new Long(-1437257521l)) ;
        }
        return lircConfig_Z001_EFGH;
    }

    /** Built-in SPACE_ENC config with 6-bit commands I-L */
    public static rgIRWG_LIRCConfig predefinedLircConfig_Z001_IJKL(){
        // Unlike the other Z001 presets, this one has no CONST_LENGTH option and uses a 6-bit
        // code.
        if (lircConfig_Z001_IJKL == null){
            lircConfig_Z001_IJKL = new rgIRWG_LIRCConfig();
            lircConfig_Z001_IJKL.name = "Z001";
            lircConfig_Z001_IJKL.flags = SPACE_ENC;
            lircConfig_Z001_IJKL.eps = 30;
            lircConfig_Z001_IJKL.aeps = 100;

            lircConfig_Z001_IJKL.phead = 3000;   //Header pulse in microseconds
            lircConfig_Z001_IJKL.shead = 500;   //Header space in microseconds
            lircConfig_Z001_IJKL.pone = 500;     //Pulselength for "one" bit
            lircConfig_Z001_IJKL.sone = 1500;  //Spacelength for "one" bit
            lircConfig_Z001_IJKL.pzero = 500;  //Pulselength for "zero" bit
            lircConfig_Z001_IJKL.szero = 500;  //Spacelength for "zero" bit
            lircConfig_Z001_IJKL.ptrail = 500;

            // Six bits hold values 0 to 63, and every command below fits, the largest being 0x3E,
            // which is 62.
            lircConfig_Z001_IJKL.bits = 6;
            lircConfig_Z001_IJKL.gap = 10800;

            lircConfig_Z001_IJKL.commandsDict = new Hashtable<String,Long>() ;
            lircConfig_Z001_IJKL.commandsDict.put("I", new Long(0x000002l)) ;
            lircConfig_Z001_IJKL.commandsDict.put("J", new Long(0x00002Al)) ;
            lircConfig_Z001_IJKL.commandsDict.put("K", new Long(0x000016l)) ;
            lircConfig_Z001_IJKL.commandsDict.put("L", new Long(0x00003El)) ;
        }
        return lircConfig_Z001_IJKL;
    }

}
