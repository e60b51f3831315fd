/*
 * Ties one stored remote to the IR device from ZRIRDevice.sharedInstance, sending and learning
 * codes by button name. sendIR looks up the button's code in keyMap and sends it either directly
 * or through the Pronto config, guarded by the isLearning and isSendingCommand flags. As the
 * device's delegate, it receives learn and send results and forwards them to its own
 * ZRRemoteDelegate. A learned code is written into the Pronto profile file, then into keyMap and
 * the remoteKeyMap table. rename and updateRemoteRepeats write this remote's row in the remote
 * table.
 */
package com.solvadex.zmartremote.pro.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solvadex.zmartremote.pro.database.ZRDBOpenHelper;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_ProntoCode;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_ProntoConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ZRRemote implements ZRIRDeviceDelegate
{
	private static final String TAG = "ZRRemote";
	
	private Long id;
	private String brand;
	private String title;
	private String type;
	private String deviceTitle;
	private String deviceType;

	@Deprecated
	private Long typeID;
	
	public ZRIRDevice irDevice;
	private String prontoConfigURL;
	public rgIRWG_ProntoConfig prontoConfig;
	
	private Map<String, String> keyMap;
	
	private int remoteRepeats = 0;

	/**
	 * Maps a stored type name to its display title; only these four names have entries.
	 */
	public static Map<String, String> titleOfTypeName;
	static
	{
		titleOfTypeName = new HashMap<String, String>();
		titleOfTypeName.put("TV", "Television");
		titleOfTypeName.put("zmartswitch", "Zmart Switch");
		titleOfTypeName.put("Blu Ray", "Blu Ray");
		titleOfTypeName.put("Home Theater System", "Home Theater System");
	}
	
	public ZRRemote(Context context)
	{
		super();
		// The device reports to whichever delegate it holds, so this remote gets callbacks only
		// after sendIR or learn sets itself as that delegate.
		irDevice = ZRIRDevice.sharedInstance(context);
	}

	/**
	 * isLearning is set by learn and cleared by either learn callback; while it is true, sendIR
	 * refuses to send.
	 */
	boolean isLearning;
	boolean isSendingCommand;
	/**
	 * Needed by the success callback, which drops a learned code when no button name is pending.
	 */
	String learningButtonName;
	
	public boolean prepareSending()
	{
		return irDevice.prepareSending();
	}
	
	/**
	 * Returns true only when the device accepted the code. On any refusal or failure the delegate
	 * gets remoteSendDidFail, with a code built from the button name instead of the key map value.
	 */
	public boolean sendIR(String buttonName)
	{
		boolean successful = false;

		if (isLearning)
			successful = false;
		else if (isSendingCommand)
			successful = false;
		else
		{
			// The flag is set before the device is touched and is cleared below on every
			// path, so it only blocks re-entry during this call.
			isSendingCommand = true;

			if (ZRIRDevice.attached() && ZRIRDevice.activated())
			{
				// A button missing from keyMap gives a code without ircode, which fails in the else
				// branch below.
				ZRIRCode aCode = new ZRIRCode(keyMap.get(buttonName));

				if (aCode.ircode != null)
				{
					// Set before sending so that finish and fail callbacks for this send come to
					// this remote.
					irDevice.delegate = this;

					// Example: on type "zmartswitch", a stored value "KEY_POWER" goes to IRSend,
					// while a learned value "learn-Power" goes through the Pronto config like
					// every non-zmart type.
					if (getType().contains("zmart") && !aCode.ircode.contains("learn")) // TODO:  What's about .contains("swit")?
					{
						if (irDevice.IRSend(aCode))
						{
							successful = true;
						}
						else
						{
							successful = false;
							isSendingCommand = false;
						}
					}
					else
					{
						if ( irDevice.IRSendWithProntoConfig(aCode, prontoConfig) )
						{
							successful = true;
						}
						else
						{
							successful = false;
							isSendingCommand = false;
						}
					}

				}
				else
				{
					successful = false;
					isSendingCommand = false;
				}
			}
			else
			{
				if (!ZRIRDevice.attached())
				{
					successful = false;
					isSendingCommand = false;
				}
				else if (!ZRIRDevice.activated())
				{
					successful = false;
					isSendingCommand = false;
				}
			}

			isSendingCommand = false;
		}
		
		if (!successful)
		{
			ZRIRCode aCode = new ZRIRCode(buttonName);
			if (delegate != null)
				delegate.remoteSendDidFail(aCode);
		}

		return successful;
	}
	
	public boolean stopSend()
	{
		return irDevice.IRStopSend();
	}
	
	public void prepareLearning()
	{
		irDevice.prepareLearning();
	}

	public void quitLearning()
	{
		irDevice.prepareLearning();
	}

	/**
	 * Records the pending button before starting the device, because the result arrives later in
	 * IRDeviceLearnedDidSuccessful or IRDeviceLearnedDidFail. The return value only says whether
	 * learning started.
	 */
	public boolean learn(String buttonName)
	{
		isLearning = true;
		learningButtonName = buttonName;
		irDevice.delegate = this;
		return irDevice.learnIR();
	}

	public boolean stopReceive()
	{
		return irDevice.IRStopReceive();
	}

	@Override
	public void IRDeviceLearnedDidSuccessful(ZRIRCode IRCode)
	{
		// A callback with no pending learn is ignored. Clearing the flag lets sendIR run again.
		if (isLearning && learningButtonName != null)
			isLearning = false;
		else
			return;

		learningButtonName = null;

		if (delegate != null)
			delegate.remoteLearnedDidSuccessful(IRCode);
	}

	@Override
	public void IRDeviceLearnedDidFail(Error error)
	{
		// Unlike success, failure needs only the flag, so it also ends a learn whose button name
		// was null.
		if (isLearning)
			isLearning = false;
		else
			return;

		learningButtonName = null;

		if (delegate != null)
			delegate.remoteLearnedDidFail(error);
	}

	@Override
	public void IRDeviceSendDidFinished(ZRIRCode IRCode)
	{
		// The delegate is told about every finished send, even when no sendIR call is in progress.
		if (isSendingCommand)
			isSendingCommand = false;

		if (delegate != null)
			delegate.remoteSendDidFinished(IRCode);
	}

	@Override
	public void IRDeviceSendDidFail(ZRIRCode IRCode, String error) { }

	@Override
	public void IRDeviceSendDidFail(ZRIRCode IRCode)
	{
		if (isSendingCommand)
			isSendingCommand = false;

		if (delegate != null)
			delegate.remoteSendDidFail(IRCode);
	}

	@Override
	public void IRDeviceIsReceivingSignal(boolean isReceivingSignal)
	{
		if (delegate != null)
			delegate.irDeviceIsReceivingSignal(isReceivingSignal);
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getBrand()
	{
		return brand;
	}

	public void setBrand(String brand)
	{
		this.brand = brand;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getDeviceTitle()
	{
		return deviceTitle;
	}

	public void setDeviceTitle(String deviceTitle)
	{
		this.deviceTitle = deviceTitle;
	}

	public String getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(String deviceType)
	{
		this.deviceType = deviceType;
	}

	public Long getTypeID()
	{
		return typeID;
	}

	public void setTypeID(Long typeID)
	{
		this.typeID = typeID;
	}

	public ZRIRDevice getIrDevice()
	{
		return irDevice;
	}

	public void setIrDevice(ZRIRDevice irDevice)
	{
		this.irDevice = irDevice;
	}

	public String getProntoConfigURL()
	{
		return prontoConfigURL;
	}

	public void setProntoConfigURL(String prontoConfigURL)
	{
		this.prontoConfigURL = prontoConfigURL;
	}

	public rgIRWG_ProntoConfig getProntoConfig()
	{
		return prontoConfig;
	}

	public void setProntoConfig(rgIRWG_ProntoConfig prontoConfig)
	{
		this.prontoConfig = prontoConfig;
	}

	public Map<String, String> getKeyMap()
	{
		return keyMap;
	}

	public void setKeyMap(Map<String, String> keyMap)
	{
		this.keyMap = keyMap;
	}

	public int getRemoteRepeats()
	{
		return remoteRepeats;
	}

	public void setRemoteRepeats(int remoteRepeats)
	{
		this.remoteRepeats = remoteRepeats;
	}

	public ZRRemoteDelegate delegate;

	public void rename(Context context, String newname)
	{
		try
		{
			String whereClause;
			String[] whereArgs;
	
			ContentValues cv = new ContentValues();
			cv.put("title", newname);
	
			whereClause = "_id = ?";
			// A null id throws here and the catch swallows it. The title changes in memory only
			// when the row was updated.
			whereArgs = new String[] { getId().toString() };
			SQLiteDatabase db = ZRDBOpenHelper.getInstance(context).getWritableDatabase();
			// update returns the number of rows changed; only exactly one counts as a rename.
			if (db.update("remote", cv, whereClause, whereArgs) == 1)
				setTitle(newname);
			
			db.close();
		}
		catch (Exception e) { }
	}

	/**
	 * Stores a learned code for a button: the profile file at prontoConfigURL first, then keyMap,
	 * then the database. Missing button name or code returns early, but only after an empty Pronto
	 * config has been created, named like "B-TV-7" from brand, type and id.
	 */
	public void assignLearnedIRCodeToButton(Context context, String buttonName, ZRIRCode IRCode)
	{
		if (this.prontoConfig == null || this.prontoConfig.prontoConfigName == null)
		{
			this.prontoConfig  = new rgIRWG_ProntoConfig();
			this.prontoConfig.prontoConfigName  = String.format("%s-%s-%d", this.brand, this.type, this.id);
		}
		
		if (buttonName == null)
			return;

		String oldKey = this.keyMap.get(buttonName);
		if (IRCode == null || IRCode.ircode == null)
			return;
		
		rgIRWG_ProntoCode oldPCode;
		oldPCode = this.prontoConfig.getProntoCodeWithName(oldKey);

		// For button "Power" the key becomes "learn-Power"; the "learn" prefix later sends it
		// through the Pronto config.
		String  newKey    = String.format("learn-%s", buttonName);
		rgIRWG_ProntoCode newPCode = new rgIRWG_ProntoCode(IRCode.ircode, newKey);
		
		String oldNameStr = oldKey;
		String ircodeStr = IRCode.ircode;
		
		try
		{
			String profileName = getProntoConfigURL();
			String tmpProfileName = profileName + ".tmp";
			File tmpFile = new File(tmpProfileName);
			File profileFile = new File(profileName);
			
			String contents = FileUtils.readFileToString(profileFile, "UTF-8");

			// If the old key names a code in the config, that code is swapped in both the config
			// and the file text. Otherwise the new code is appended.
			if (oldPCode != null)	//	Replace the Acode
			{
				this.prontoConfig.prontoCodes.remove(oldPCode);
				this.prontoConfig.prontoCodes.add(newPCode);
				
				// Example: old key "K1" matches ",K1,K1,<old pronto>" in the profile and becomes
				// ",learn-Power,learn-Power,<new code>". String.replace changes every match.
				oldNameStr = String.format(",%s,%s,%s", oldNameStr, oldNameStr, oldPCode.originalProntoString);
				ircodeStr  = String.format(",%s,%s,%s", newKey, newKey, ircodeStr);
				contents   = contents.replace(oldNameStr, ircodeStr);

			}
			else					//	Add the A code
			{
				this.prontoConfig.addCode(IRCode.ircode,
                                          newKey);
				
				// An appended line names the config from brand, deviceType and id, with "NA"
				// before the key, which is repeated twice.
				ircodeStr = String.format("begin pronto %s-%s-%d,NA,%s,%s,%s\n", this.brand, this.deviceType, this.id, newKey, newKey, ircodeStr);
				contents += ircodeStr;
			}
			
			PrintWriter out = null;
			
			// Write to a temporary file, keep the old one as .bak while swapping
			try
			{
				out = new PrintWriter(tmpFile, "UTF-8");

				out.print(contents);
				if (out.checkError())
					throw new IOException("profile not written");
				
				// The old profile becomes .bak before the temp file takes its name, and a failed
				// swap moves the .bak back.
				profileFile.renameTo(new File(profileName + ".bak"));
				if (!tmpFile.renameTo(new File(profileName)))
					throw new IOException("profile not replaced");
			}
			catch (Exception e)
			{
				new File(profileName + ".bak").renameTo(profileFile);
				
				e.printStackTrace();
				throw e;
			}
			finally
			{
				if (out != null)
				{
					// The backup is deleted whenever the writer opened; a failed swap moved it back.
					File profileBakFile = new File(profileName + ".bak");
					profileBakFile.delete();
					out.close();
				}
				
			}
		}
		catch (Exception e) { return; }
		
		// A failed file update returns above, so the key map and database only name codes the
		// profile holds. The replace call overwrites the existing row for this remote and button.
		this.keyMap.put(buttonName, newKey);

		try
		{
			ContentValues cv = new ContentValues();
			cv.put("remoteID", getId().toString());
			cv.put("key", buttonName);
			cv.put("value", newKey);
			SQLiteDatabase db = ZRDBOpenHelper.getInstance(context).getWritableDatabase();
			db.replace("remoteKeyMap", null, cv);
			db.close();
		}
		catch (Exception e) { }
	}

	/**
	 * The in-memory count is set before the database write, so it changes even when the id is null
	 * or the update fails; the update's row count is not checked.
	 */
	public void updateRemoteRepeats(Context context, int repeats)
	{
		try
		{
			setRemoteRepeats(repeats);
	
			String whereClause;
			String[] whereArgs;
	
			ContentValues cv = new ContentValues();
			cv.put("repeats", repeats);
	
			whereClause = "_id = ?";
			whereArgs = new String[] { getId().toString() };
			SQLiteDatabase db = ZRDBOpenHelper.getInstance(context).getWritableDatabase();
			db.update("remote", cv, whereClause, whereArgs);
			
			db.close();
		}
		catch (Exception e) { }
	}

}
