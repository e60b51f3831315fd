/*
 * Reads an SQLite catalogue of IR remote devices (tables m_devices and m_codes) to list brands and
 * device types, find pronto IR codes, and write pronto config files. A single shared controller is
 * built through sharedInstance, and each query method opens the database from the helper
 * singleton, reads a cursor, and closes both before it returns.
 * getTestCommandSetForBrandAndRemoteType turns a brand and type into a map of test commands, each
 * matched by a regex against every code set's function names. Most methods catch every exception
 * and return null, false, or a partly filled result instead of throwing. The two database upgrade
 * callbacks are passed on to the optional delegate.
 */
package com.solvadex.zmartremote.pro.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvadex.zmartremote.pro.database.ZRO1RDBOpenHelper;
import com.solvadex.zmartremote.pro.database.ZRO1RDBOpenHelperDelegate;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_ProntoCode;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_ProntoConfig;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The class implements the helper's delegate interface, so it is passed as `this` to the helper in
 * the constructor and can forward the upgrade callbacks further.
 */
public class ZRIRCodesModelController implements ZRO1RDBOpenHelperDelegate {
	/**
	 * When the object is built through sharedInstance this is the application context, so the
	 * singleton does not keep an Activity alive.
	 */
	private Context mContext;
	/**
	 * Created lazily by the sharedInstance overloads, and never reset once set.
	 */
	private static ZRIRCodesModelController _sharedInstance = null;
	/**
	 * Receives the database upgrade callbacks and may be null, for example when the instance comes
	 * from the one-argument sharedInstance.
	 */
	private ZRIRCodesModelControllerDelegate delegate = null;
	private static final String TAG = "ZRIRCodesModelController";

	/**
	 * Brand and type lists get this name appended when the database has no entry starting with
	 * "Zmart", and getTestCommandSetForBrandAndRemoteType treats a type equal to it without
	 * querying the database.
	 */
	public static final String ZmartSwitchRemoteTypeName = "Zmart Switch";
		
	//SQL StringS
	public static final String SQL_GET_ALL_BRANDS						= "SELECT DISTINCT brand as brandname FROM m_devices ORDER BY brandname";
	public static final String SQL_GET_ALL_BRANDS_FOR_A_TYPE			= "SELECT DISTINCT brand AS brandname FROM m_devices WHERE type=? ORDER BY brandname";
	public static final String SQL_GET_ALL_TYPES						= "SELECT DISTINCT type AS typename FROM m_devices ORDER BY typename";
	public static final String SQL_GET_ALL_TYPES_FOR_A_BRAND			= "SELECT DISTINCT type as typename FROM m_devices where brand=? order by typename";
	public static final String SQL_GET_MODELNAME_FOR_SETOFCODEID		= "SELECT model AS ModelName FROM m_devices WHERE setofcodesid=?";			
	/**
	 * The first column joins function and setofcodesid with "###" (for example "MUTE###A1"), which
	 * is the same codelinkid format that SQL_GET_TEST_COMMANDS returns.
	 */
	public static final String SQL_GET_PRONTO_CODE_ARRAY				= 
			"SELECT DISTINCT m_codes.function || '###' || m_devices.setofcodesid as codelinkid, " +
					"m_codes.function, " +
					"m_devices.setofcodesid " +
			"from m_devices, m_codes " +
			"WHERE m_devices.setofcodesid = m_codes.setofcodesid " +
			"AND m_devices.brand = ? " +
			"AND m_devices.type = ? " +
			"AND m_devices.setofcodesid = ?";
	/**
	 * The first placeholder is in the select list and takes the model name, so the bind order is
	 * model, brand, type, setofcodesid, as createProntoConfigFile passes them.
	 */
	public static final String SQL_GET_CREATE_PRONTO_CONFIG				= 
			"SELECT 'begin pronto ' || m_devices.brand || '-' || m_devices.type" +
					" || '-' || ? ||','|| m_devices.setofcodesid" +
					" || ',' ||  m_codes.function || ',' || m_codes.function " +
					"|| ',' || m_codes.function " +
					"|| '###' || m_devices.setofcodesid " +
				"FROM m_devices,m_codes " +
				"WHERE m_devices.brand =? " +
				"AND m_devices.type=? " +
				"AND m_devices.setofcodesid=? " +
				"AND m_devices.setofcodesid = m_codes.setofcodesid " +
				"ORDER BY function";
		
	/**
	 * Only this query reads table m_codelink, and only the deprecated getProntoCodeForCodeLinkID
	 * uses it.
	 */
	public static final String SQL_GET_PRONTOCODE_FOR_CODELINKID		= "select ircode from m_codes,m_codelink where m_codes.codeid=m_codelink.codeid and codelinkid=?";
	/**
	 * In SQLite, `||` with a NULL operand yields NULL, so if ircode1 or ircode2 is NULL the row
	 * comes back null rather than half a pair.
	 */
	public static final String SQL_GET_PRONTOCODES_FOR_FUNCTIONNAME_SETOFCODESID	= "SELECT DISTINCT ircode1 || '###' || ircode2 FROM m_codes WHERE function=? AND setofcodesid=?";
	/**
	 * Returns one row for each distinct (code set, function) pair of a brand and type, and the
	 * column order is setofcodesid, codelinkid, function, which the test-command builder reads by
	 * index 0, 1, 2.
	 */
	public static final String SQL_GET_TEST_COMMANDS = 
			"SELECT DISTINCT m_devices.setofcodesid AS SetOfCodesID, " +
					"m_codes.function || '###' || m_devices.setofcodesid AS CodeLinkID, " +
					"m_codes.function AS FunctionName " +  
			"FROM m_devices, m_codes " + 
			"WHERE m_devices.brand=? AND m_devices.type=? " + 
			"AND m_devices.setofcodesid = m_codes.setofcodesid";
	
	/**
	 * Getting a readable database here makes the helper open, and create or upgrade if needed, at
	 * construction time, while this object is already registered to receive the upgrade callbacks.
	 */
	public ZRIRCodesModelController(ZRIRCodesModelControllerDelegate aDelegate, Context context) {
        super();		
		//set the delegate
		this.delegate = aDelegate;
		this.mContext = context;
        ZRO1RDBOpenHelper.getInstance(this,mContext).getReadableDatabase();
	}

	/**
	 * The first call with a non-null context creates the instance. Later calls return it unchanged
	 * and ignore their delegate, and a call with a null context before any instance exists returns
	 * null.
	 */
	public static synchronized ZRIRCodesModelController sharedInstance(ZRIRCodesModelControllerDelegate aDelegate,
                                                                       Context context) {
        if (_sharedInstance == null && context != null) {
            _sharedInstance = new ZRIRCodesModelController(aDelegate, context.getApplicationContext());
        }
        return _sharedInstance;
	}

    /**
     * Same as the other overload, but an instance created here has no delegate, so upgrade
     * callbacks are dropped.
     */
    public static synchronized ZRIRCodesModelController sharedInstance(Context context) {
        if (_sharedInstance == null && context != null) {
            _sharedInstance = new ZRIRCodesModelController(null, context.getApplicationContext());
        }
        return _sharedInstance;
    }

	/**
	 * Returns a map with keys RemoteType, RemoteBrand, CommandNames (ordered list),
	 * AvailableModels (code-set IDs that matched at least one command) and CommandSet (command
	 * name mapped to a list of {CodeSetID, CodeLinkID} pairs). If anything throws, for example
	 * because brand or type is null, the result is null.
	 */
	public Map<Object, Object> getTestCommandSetForBrandAndRemoteType(ZRRemoteBrand brand, ZRRemoteType remoteType) {
        Hashtable<Object, Object> cmdList;
        try {
            //PART 1 :: Read in the commands to test and also the search criteria 
            cmdList = new Hashtable<>();
            cmdList.put("RemoteType", remoteType.getType());
            cmdList.put("RemoteBrand", brand.getBrand());

            Hashtable<Object, Object> commandSet = new Hashtable<>();
            Hashtable<String, String> searchCriteraDict = new Hashtable<>();
            ArrayList<String> commandNames = new ArrayList<>();

            // Branches are tested in order and the first match wins, so a type such as "DVD
            // Receiver" gets the DVD commands. Only "TV" is compared exactly, and the rest are
            // substring tests.
            if (remoteType.getType().equals("TV") || remoteType.getType().contains("Television")) {
                commandNames.add("MUTE");
                commandNames.add("VOL+");
                commandNames.add("VOL-");
                commandNames.add("CH+");
                commandNames.add("CH-");
                searchCriteraDict.put("MUTE", "MUTE.*");
                // The patterns go through String.matches, which must match the whole function
                // name. So "VOLUME UP" and "VOL +" match this one, but "MASTER VOL UP" does not.
                searchCriteraDict.put("VOL+", "VOL.*(UP|\\+).*");
                searchCriteraDict.put("VOL-", "VOL.*(DOWN|\\-).*");
                // Tracing "CHANNEL DOWN" for CH-: "CHAN" matches, ".*" takes "NEL ", "DO" matches,
                // and the trailing ".*" takes "WN", so the whole name matches.
                searchCriteraDict.put("CH+", "(PRO|CHAN).*(UP|\\+).*");
                searchCriteraDict.put("CH-", "(PRO|CHAN).*(DO|\\-).*");

            } else if (remoteType.getType().contains(ZmartSwitchRemoteTypeName)) {
                // No regex is stored for this command, because switch codes are taken from the
                // fixed ID list below and never matched against function names.
                commandNames.add("On/Off");

            } else if (remoteType.getType().contains("Blu Ray")) {
                commandNames.add("PLAY");
                commandNames.add("PAUSE");
                commandNames.add(">>");
                commandNames.add("<<");
                searchCriteraDict.put("PLAY", "PLAY.*");
                // With no wildcard, only a function named exactly "PAUSE" matches, and likewise
                // "FORWARD" and "REVERSE" below.
                searchCriteraDict.put("PAUSE", "PAUSE");
                searchCriteraDict.put(">>", "FORWARD");
                searchCriteraDict.put("<<", "REVERSE");

            } else if (remoteType.getType().contains("DVD")) {
                commandNames.add("PLAY");
                commandNames.add("PAUSE");
                commandNames.add(">>");
                commandNames.add("<<");
                searchCriteraDict.put("PLAY", "PLAY.*");
                searchCriteraDict.put("PAUSE", "PAUSE");
                searchCriteraDict.put(">>", "FORWARD");
                searchCriteraDict.put("<<", "REVERSE");

            } else if (remoteType.getType().contains("Home Theater")) {
                commandNames.add("VOL+");
                commandNames.add("VOL-");
                commandNames.add("MUTE");
                searchCriteraDict.put("VOL+", "VOL.*(UP|\\+).*");
                searchCriteraDict.put("VOL-", "VOL.*(DOWN|\\-).*");
                searchCriteraDict.put("MUTE", "MUTE.*");

            } else if (remoteType.getType().contains("AV System")) {
                commandNames.add("VOL+");
                commandNames.add("VOL-");
                commandNames.add("MUTE");
                commandNames.add("CH+");
                commandNames.add("CH-");
                searchCriteraDict.put("VOL+", "VOL.*(UP|\\+).*");
                searchCriteraDict.put("VOL-", "VOL.*(DOWN|\\-).*");
                searchCriteraDict.put("MUTE", "MUTE.*");
                searchCriteraDict.put("CH+", "(PRO|CHAN).*(UP|\\+).*");
                searchCriteraDict.put("CH-", "(PRO|CHAN).*(DO|\\-).*");

            } else if (remoteType.getType().contains("Satellite")) {
                commandNames.add("CH+");
                commandNames.add("CH-");
                searchCriteraDict.put("CH+", "(PRO|CHAN).*(UP|\\+).*");
                searchCriteraDict.put("CH-", "(PRO|CHAN).*(DO|\\-).*");

            } else if (remoteType.getType().contains("Set Top Box")) {
                commandNames.add("CH+");
                commandNames.add("CH-");
                searchCriteraDict.put("CH+", "(PRO|CHAN).*(UP|\\+).*");
                searchCriteraDict.put("CH-", "(PRO|CHAN).*(DO|\\-).*");

            } else if (remoteType.getType().contains("Cable")) {
                commandNames.add("CH+");
                commandNames.add("CH-");
                commandNames.add("1");
                commandNames.add("2");
                commandNames.add("3");
                searchCriteraDict.put("CH+", "(PRO|CHAN).*(UP|\\+).*");
                searchCriteraDict.put("CH-", "(PRO|CHAN).*(DO|\\-).*");
                searchCriteraDict.put("1", "DIGIT 1");
                searchCriteraDict.put("2", "DIGIT 2");
                searchCriteraDict.put("3", "DIGIT 3");

            } else if (remoteType.getType().contains("Tuner")) {
                commandNames.add("MUTE");
                commandNames.add("VOL+");
                commandNames.add("VOL-");
                commandNames.add("CH+");
                commandNames.add("CH-");
                searchCriteraDict.put("MUTE", "MUTE.*");
                searchCriteraDict.put("VOL+", "VOL.*(UP|\\+).*");
                searchCriteraDict.put("VOL-", "VOL.*(DOWN|\\-).*");
                searchCriteraDict.put("CH+", "(PRO|CHAN).*(UP|\\+).*");
                searchCriteraDict.put("CH-", "(PRO|CHAN).*(DO|\\-).*");

            } else if (remoteType.getType().contains("Receiver")) {
                commandNames.add("MUTE");
                commandNames.add("VOL+");
                commandNames.add("VOL-");
                commandNames.add("CH+");
                commandNames.add("CH-");
                searchCriteraDict.put("MUTE", "MUTE.*");
                searchCriteraDict.put("VOL+", "VOL.*(UP|\\+).*");
                searchCriteraDict.put("VOL-", "VOL.*(DOWN|\\-).*");
                searchCriteraDict.put("CH+", "(PRO|CHAN).*(UP|\\+).*");
                searchCriteraDict.put("CH-", "(PRO|CHAN).*(DO|\\-).*");

            } else if (remoteType.getType().contains("Media Manager")) {
                commandNames.add("+");
                commandNames.add("-");
                commandNames.add("PLAY");
                commandNames.add("PAUSE");
                // The alternation lets either the exact name "PLUS" or any volume-up name match,
                // for example "VOL UP".
                searchCriteraDict.put("+", "PLUS|VOL.*(UP|\\+).*");
                searchCriteraDict.put("-", "MINUS|VOL.*(DOWN|\\-).*");
                searchCriteraDict.put("PLAY", "PLAY");
                searchCriteraDict.put("PAUSE", "PAUSE");

            } else { //default
                commandNames.add("MUTE");
                commandNames.add("VOL+");
                commandNames.add("VOL-");
                commandNames.add("PROG+");
                searchCriteraDict.put("MUTE", "MUTE.*");
                searchCriteraDict.put("VOL+", "VOL.*(UP|\\+).*");
                searchCriteraDict.put("VOL-", "VOL.*(DOWN|\\-).*");
                searchCriteraDict.put("PROG+", "(PRO|CHAN).*(UP|\\+).*");
            }

            //PART 2 :: Determine the available models
            List<String> devices = new ArrayList<>();
            // A code-set ID is added once per function row, so it repeats here until the Hashtable
            // pass below removes the duplicates.
            List<String> devicesWithDuplicates = new ArrayList<>();
            // Each row keeps SetOfCodesID, CodeLinkID and FunctionName, so the matching loop can
            // check names without going back to the database.
            List<Hashtable<String, String>> originalData = new ArrayList<>();

            // If dealing with a Zmart switch just get the known IR codes.  Otherwise query the database
            if (!remoteType.getType().equals(ZmartSwitchRemoteTypeName)) {
                SQLiteDatabase readDB = ZRO1RDBOpenHelper.getInstance(mContext).getReadableDatabase();
                Cursor cursor = readDB.rawQuery(SQL_GET_TEST_COMMANDS, new String[]{brand.getBrand(), remoteType.getType()});

                while (cursor.moveToNext()) {
                    String setOfCodesID = cursor.getString(0);
                    devicesWithDuplicates.add(setOfCodesID);

                    Hashtable<String, String> map = new Hashtable<>();
                    map.put("SetOfCodesID", cursor.getString(0));
                    map.put("CodeLinkID", cursor.getString(1));
                    map.put("FunctionName", cursor.getString(2));

                    originalData.add(map);
                }

                cursor.close();
                readDB.close();
            } else {
                // These fixed IDs stand for switch codes: each one is the prefix "Z001" plus a
                // suffix that later becomes the CodeLinkID.
                devicesWithDuplicates.add("Z001D");
                devicesWithDuplicates.add("Z001E");
                devicesWithDuplicates.add("Z001F");
                devicesWithDuplicates.add("Z001G");
                devicesWithDuplicates.add("Z001H");
                devicesWithDuplicates.add("Z001I");
                devicesWithDuplicates.add("Z001J");
                devicesWithDuplicates.add("Z001K");
                devicesWithDuplicates.add("Z001L");
            }

            //Only get unique values from setofCodesArray
            Hashtable<String, String> tmpHashtable = new Hashtable<>();

            // Putting each ID in as a Hashtable key removes duplicates. The resulting device order
            // is the key iteration order, not the query order.
            for (String deviceId : devicesWithDuplicates) {
                tmpHashtable.put(deviceId, deviceId);
            }

            for (String key : tmpHashtable.keySet()) {
                devices.add(key);
            }

            cmdList.put("CommandNames", commandNames);

            //For each command
            Hashtable<String, Boolean> modelCounter = new Hashtable<>();

            // The outer loop follows commandNames order, so CommandNames and CommandSet line up by
            // name, and each device is searched once per command.
            for (String key : commandNames) {

                //Build up a list of arrays that correspond to the type of model and the name of the code
                ArrayList<Hashtable<String, String>> models = new ArrayList<>();

                //get the regex pattern for a given device
                for (String aDevice : devices) {
                    String code = null;

                    if (!remoteType.getType().equals(ZmartSwitchRemoteTypeName)) {
                        //Find if we have a match on functionName to the regular expression
                        for (Hashtable<String, String> originalDataRow : originalData) {
                            String setofcodesid = originalDataRow.get("SetOfCodesID");
                            String funcname = originalDataRow.get("FunctionName");
                            String regex = searchCriteraDict.get(key);

                            // The first row of this device whose function name fully matches the
                            // command's regex wins, and later matching rows are ignored. If no row
                            // matches, code stays null and the device is left out for that
                            // command.
                            if (setofcodesid.equals(aDevice) && funcname.matches(regex)) {
                                code = originalDataRow.get("CodeLinkID");
                                break;
                            }
                        }
                    } else { //Since it is a ZmartSwitch, get the code from the string
                        int codeIndex = "Z001".length();
                        // For example, "Z001F".substring(4) gives "F", which becomes the
                        // CodeLinkID for every command of that switch device.
                        code = aDevice.substring(codeIndex);
                    }

                    //If we got a code value to work with
                    if (code != null) {
                        Hashtable<String, String> codePair = new Hashtable<>();
                        codePair.put("CodeSetID", aDevice);
                        codePair.put("CodeLinkID", code);

                        // CodeSetID is the device's setofcodesid and CodeLinkID is the
                        // "function###setofcodesid" string from the query (or the suffix for
                        // switches).
                        models.add(codePair);

                        //Add to the modelCounter tally
                        modelCounter.put(aDevice, true);
                    }
                }

                commandSet.put(key, models); //TODO - really? shouldn't this be put straight to cmdlist?

            }
            ArrayList<String> availableModels = new ArrayList<>();
            // modelCounter is used as a set, so a device appears once no matter how many commands
            // it matched, in Hashtable key order.
            for (String key : modelCounter.keySet()) {
                availableModels.add(key);
            }

            cmdList.put("AvailableModels", availableModels);
            cmdList.put("CommandSet", commandSet);

            return cmdList;
        } catch (Exception e) {

        }
        return null;
	}

	/**
	 * Looks up one ircode through m_codelink by codelinkid and returns the first row's value, or
	 * null if no row exists or anything throws.
	 */
	@Deprecated
	public String getProntoCodeForCodeLinkID(String codeLinkID) {
		String returnValue = null;
		try {
			SQLiteDatabase readDB = ZRO1RDBOpenHelper.getInstance(mContext).getReadableDatabase();
			Cursor cursor = readDB.rawQuery(SQL_GET_PRONTOCODE_FOR_CODELINKID, new String[]{codeLinkID});
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				returnValue = cursor.getString(0);
			}
			cursor.close();
			readDB.close();
		} catch (Exception e) {}
		return returnValue;
	}
	
	/**
	 * Returns the raw "ircode1###ircode2" string of the first matching row, or null. A failure is
	 * logged to Crashlytics together with both arguments before null is returned.
	 */
	public String getProntoCodesForFunctionNameAndSetOfCodesId(String functionName, String setOfCodesID)  {
		String codes = null;
		try {
            SQLiteDatabase readDB = ZRO1RDBOpenHelper.getInstance(mContext).getReadableDatabase();
			Cursor cursor = readDB.rawQuery(SQL_GET_PRONTOCODES_FOR_FUNCTIONNAME_SETOFCODESID, new String[]{functionName,  setOfCodesID});
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				codes = cursor.getString(0);
			}
			cursor.close();
			readDB.close();
		} catch (Exception e) {
			//logging
			String logLine = "getProntoCodesForFunctionNameAndSetOfCodesId";
			logLine += " functionName: " + (functionName != null ? functionName : "null");
			logLine += " setOfCodesID: " + (setOfCodesID != null ? setOfCodesID : "null");
            Crashlytics.log(logLine);
            Crashlytics.logException(e);
		}
		return codes;
	}
	
	/**
	 * Returns the part before the first "###". For "AAA###BBB" the split gives ["AAA","BBB"] and
	 * the method returns "AAA". A null combined string returns null.
	 */
	public String getProntoCode1ForFunctionNameAndSetOfCodesId(String functionName, String setOfCodesID) {
		String returnValue = null;
		String codes = getProntoCodesForFunctionNameAndSetOfCodesId(functionName, setOfCodesID);
		if (codes != null) {
			String[] codeArray = codes.split("###");
			returnValue = codeArray[0];
		}
		return returnValue;
	}

	public String getProntoCode2ForFunctionNameAndSetOfCodesId(String functionName, String setOfCodesID) {
		String returnValue = null;
		String codes = getProntoCodesForFunctionNameAndSetOfCodesId(functionName, setOfCodesID);
		if (codes != null) {
			// String.split drops trailing empty strings, so "AAA###" splits to ["AAA"] and the
			// else branch returns code 1 when code 2 is empty.
			String[] codeArray = codes.split("###");
			if (codeArray.length > 1) {
				returnValue = codeArray[1]; //the sql combines codes 1 and 2 using a ### separator, return the second value
			} else {
				returnValue = codeArray[0]; //only one code present, use it
			}
		}
		return returnValue;
	}

	/**
	 * The brand list is in database order (ORDER BY brandname), and the switch name is appended at
	 * the end only when no brand starts with "Zmart". After an exception the rows read so far are
	 * returned.
	 */
	public ArrayList<ZRRemoteBrand> getAllBrands() {
		ArrayList<ZRRemoteBrand> tmpArray = new ArrayList<>();
        try {
            SQLiteDatabase readDB = ZRO1RDBOpenHelper.getInstance(mContext).getWritableDatabase();
            Cursor cursor = readDB.rawQuery(SQL_GET_ALL_BRANDS, new String[]{});
			ZRRemoteBrand aBrand;
			boolean zmartSwitchFound = false;
			while (cursor.moveToNext()) {
				aBrand = new ZRRemoteBrand();
				aBrand.setBrand(cursor.getString(0));

                tmpArray.add(aBrand);

				// A prefix test is used, so any brand beginning with "Zmart" stops the default
				// entry from being added.
				if (aBrand.getBrand().startsWith("Zmart")) {
					zmartSwitchFound = true;
				}
			}
			cursor.close();
			readDB.close();
			
			//Add Zmart Switch to list if not found
			if (!zmartSwitchFound) {
				aBrand = new ZRRemoteBrand();
				aBrand.setBrand(ZmartSwitchRemoteTypeName);
				tmpArray.add(aBrand);
			}
		} catch (Exception e) {
			
		}
		return tmpArray;
	}

	/**
	 * Lists the distinct brands that have devices of the given type, sorted by name. No switch
	 * entry is added here, and an empty list is returned when nothing matches or an exception
	 * occurs.
	 */
	public ArrayList<ZRRemoteBrand> getAllBrandsWithDeviceType(String aType) {
		ArrayList<ZRRemoteBrand> tmpArray = new ArrayList<>();
        try {
            SQLiteDatabase readDB = ZRO1RDBOpenHelper.getInstance(mContext).getWritableDatabase();

            Cursor cursor = readDB.rawQuery(SQL_GET_ALL_BRANDS_FOR_A_TYPE, new String[]{aType});

			ZRRemoteBrand aBrand;
			while (cursor.moveToNext()) {
				aBrand = new ZRRemoteBrand();
				aBrand.setBrand(cursor.getString(0));
				tmpArray.add(aBrand);
			}
			cursor.close();
			readDB.close();
		} catch (Exception e) {
        }
        return tmpArray;
	}
	
	/**
	 * Lists every distinct device type sorted by name, leaving out NULL types, and appends the
	 * switch type when no type starts with "Zmart".
	 */
	public ArrayList<ZRRemoteType> getAllDeviceTypes() {
		ArrayList<ZRRemoteType> tmpArray = new ArrayList<>();
		try {
			SQLiteDatabase readDB = ZRO1RDBOpenHelper.getInstance(mContext).getReadableDatabase();
			Cursor cursor = readDB.rawQuery(SQL_GET_ALL_TYPES, new String[]{});
			ZRRemoteType typeToAdd;
			boolean zmartSwitchFound = false;
			while (cursor.moveToNext()) {
				typeToAdd = new ZRRemoteType();
				typeToAdd.setType(cursor.getString(0));
				// A NULL type column would make a ZRRemoteType with a null type, so such rows are
				// neither added nor checked for the "Zmart" prefix.
				if (typeToAdd.getType() != null) {
					tmpArray.add(typeToAdd);
				}

				if (typeToAdd.getType() != null && typeToAdd.getType().startsWith("Zmart")) {
					zmartSwitchFound = true;
				}
			}
			cursor.close();
			readDB.close();
			
			//Add Zmart Switch to list if not found
			if (!zmartSwitchFound) {
				typeToAdd = new ZRRemoteType();
				typeToAdd.setType(ZmartSwitchRemoteTypeName);
				tmpArray.add(typeToAdd);
			}
		} catch (Exception e) {
		}
		return tmpArray;
	}

	//TODO - setup in scenario when user selects Zmart Switch from brand
	public ArrayList<ZRRemoteType> getAllDeviceTypesWithBrand(String aBrand) {
		ArrayList<ZRRemoteType> tmpArray = new ArrayList<>();
		try {
			SQLiteDatabase readDB = ZRO1RDBOpenHelper.getInstance(mContext).getReadableDatabase();
			Cursor cursor = readDB.rawQuery(SQL_GET_ALL_TYPES_FOR_A_BRAND, new String[]{aBrand});
			ZRRemoteType typeToAdd;
			while (cursor.moveToNext()) {
				typeToAdd = new ZRRemoteType();
				typeToAdd.setType(cursor.getString(0));
				tmpArray.add(typeToAdd);
			}
			cursor.close();
			readDB.close();
		} catch (Exception e) {
		}
		return tmpArray;
	}

	/**
	 * Several m_devices rows can share a setofcodesid, and only the first row's model is returned.
	 * The result is null when there are no rows.
	 */
	public String getModelNameForSetOfCodesId(String setofcodesid) {
		String returnValue = null;
		try {
			SQLiteDatabase readDB = ZRO1RDBOpenHelper.getInstance(mContext).getReadableDatabase();
			Cursor cursor = readDB.rawQuery(SQL_GET_MODELNAME_FOR_SETOFCODEID, new String[]{setofcodesid});
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				returnValue = cursor.getString(0);
			}
			cursor.close();
			readDB.close();
		} catch (Exception e) {
			
		}
		return returnValue;
	}
	
	
	/**
	 * Fills a pronto config named "brand-type-model" with one code per distinct function of the
	 * given code set. Each code is added with its "function###setofcodesid" link ID, its function
	 * name and the set ID. If the query fails, the config is returned with only its name, or with
	 * the codes read before the failure.
	 */
	public rgIRWG_ProntoConfig createProntoConfig(String aBrand, String aType, String aModel, String aSetOfCodesID) {
        rgIRWG_ProntoConfig prontoConfig = new rgIRWG_ProntoConfig();
        try {
            prontoConfig.prontoConfigName = aBrand+"-"+aType+"-"+aModel;
            SQLiteDatabase readDB = ZRO1RDBOpenHelper.getInstance(mContext).getReadableDatabase();
            Cursor cursor = readDB.rawQuery(SQL_GET_PRONTO_CODE_ARRAY, new String[]{aBrand, aType, aSetOfCodesID});

            while( cursor.moveToNext() ){
                String codeLinkID = cursor.getString(0);
                String prontoFunctionName = cursor.getString(1);
                String setOfCodesId = cursor.getString(2);

                prontoConfig.addCode(codeLinkID, prontoFunctionName,setOfCodesId);
            }
            cursor.close();
            readDB.close();
        } catch (Exception e) {
        }
        return prontoConfig;
	}

    /**
     * Joins the three parts with "+" and then turns every "/", "-" and "@" into "+". For example,
     * "BrandX", "TV", "KV-27/A" gives "BrandX+TV+KV+27+A".
     */
    public String getProntoConfigFileName(String aBrand, String aType, String aModel) {
        String filename=aBrand+"+"+aType+"+"+aModel;
        return filename.replace("/", "+").replace("-", "+").replace("@", "+");
    }
	
	/**
	 * Writes one SQL-built line per function, in the form "begin pronto
	 * brand-type-model,setid,function,function,function###setid", to the given file, or to a file
	 * of that name in the app's private files directory when file is null.
	 */
	@Deprecated
	public boolean createProntoConfigFile(String aBrand, String aType, String aModel, String aSetOfCodesID, File file) {
        boolean success = false;
		try {
			String filename = getProntoConfigFileName(aBrand, aType, aModel);

            File targetFile = mContext.getFileStreamPath(filename);
            if (file != null) {
                targetFile = file;
            }
		    SQLiteDatabase readDB = ZRO1RDBOpenHelper.getInstance(mContext).getReadableDatabase();
		    // The bind order puts aModel first, because the query's first placeholder is the model
		    // inside the "begin pronto" label.
		    Cursor cursor = readDB.rawQuery(SQL_GET_CREATE_PRONTO_CONFIG, new String[]{aModel, aBrand, aType,aSetOfCodesID});
            PrintWriter writer = null;
            try {
                writer = new PrintWriter(targetFile, "UTF-8");
                while(cursor.moveToNext()){
                    String configLine = cursor.getString(0);
                    writer.println(configLine);
                }
            } catch( Exception ex ) {
                // Write errors are handled only here, so the method goes on to close the cursor
                // and still reports success.
                ex.printStackTrace();
            } finally {
                if( writer != null ) {
                    writer.close();
                }
            }
            cursor.close();
		    readDB.close();
            success = true;
		} catch (Exception ex) {
		}
		return success;
	}

    /**
     * Writes the lines from an existing config instead of querying the database. The last field of
     * each line is the code's originalProntoString rather than the "function###setid" link used by
     * the deprecated method.
     */
    public boolean createFileWithProntoConfig(String aBrand, String aType, String aModel, String aSetOfCodesID, File file, rgIRWG_ProntoConfig prontoConfig) {
        boolean success = false;
        try {
            String filename = getProntoConfigFileName(aBrand, aType, aModel);

            // When file is null, the target is a file named by getProntoConfigFileName in the
            // app's private files directory.
            File targetFile = mContext.getFileStreamPath(filename);
            if (file != null) {
                targetFile = file;
            }
            PrintWriter writer = null;
            try {
                writer = new PrintWriter(targetFile, "UTF-8");
                for (rgIRWG_ProntoCode aCode: prontoConfig.prontoCodes) {
                    String configLine = "begin pronto "+ aBrand + "-" +  aType
                            + "-" + aModel +
                            "," + aSetOfCodesID +
                            "," + aCode.prontoCommandName +
                            "," + aCode.prontoCommandName +
                            "," + aCode.originalProntoString;
                    writer.println(configLine);
                }
                // PrintWriter does not throw IOException on println, so checkError is the only way
                // a failed write becomes visible here.
                if (writer.checkError())
                    throw new IOException("config file not written");
            } finally {
                // The writer is closed in finally, before the outer catch turns any exception into
                // a false return.
                if( writer != null ) {
                    writer.close();
                }
            }
            // Unlike createProntoConfigFile, a write error throws above and false is returned.
            success = true;
        } catch (Exception ex) {
        }
        return success;
    }
	
	/**
	 * Passes the helper's upgrade-start notice on to the delegate, if one is set, and swallows
	 * anything the delegate throws so the helper's upgrade is not interrupted.
	 */
	@Override
	public void databaseDidStartUpgrading() {
		try {
			if (this.delegate != null) {
				this.delegate.databaseDidStartUpgrading();
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Counterpart of databaseDidStartUpgrading for the end of the upgrade, with the same null
	 * check and with exceptions swallowed in the same way.
	 */
	@Override
	public void databaseDidFinishUpgrading() {
		try {
			if (this.delegate != null) {
				this.delegate.databaseDidFinishUpgrading();
			}
		} catch (Exception e) {
			
		}
	}

}
