/*
 * Fills a new remote's key map from button wildcards, stores it in the remoteKeyMap table and
 * writes the remote's pronto config file, all off the caller's thread. The caller sets mRemote
 * before starting the thread and then waits on the latch it passed in, which run releases in a
 * finally block. Afterwards error holds whatever stopped the work, or stays null. The file is
 * written on a second thread while the key map rows are inserted, and run waits for that thread
 * before releasing the caller.
 */
package com.solvadex.zmartremote.pro.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solvadex.zmartremote.pro.database.ZRDBOpenHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

class CreateConfigFileRunnable implements Runnable {
    private final CountDownLatch signal;
    private final String deviceType;
    private final ZRRemoteWildCard wildCard;
    private final String codeSetId;
    private final Context context;
    private final Long id;
    private final String brandName;
    private final File file;
    /**
     * Must be set before run starts, because it supplies both the key map that gets filled and the
     * pronto config that is matched and written.
     */
    public ZRRemote mRemote;
    Exception error; // what stopped the worker, read once the latch is released
    CreateConfigFileRunnable(CountDownLatch keyMapsignal,String deviceType,ZRRemoteWildCard wildCard, String codeSetId, Context context, Long id,String brandName,File file) {
        this.signal = keyMapsignal;
        this.deviceType = deviceType;
        this.wildCard = wildCard;
        this.codeSetId = codeSetId;
        this.context = context;
        this.id = id;
        this.brandName = brandName;
        this.file = file;
    }
    public void run() {
        try{
            boolean isZmartSwitch = false;
            ZRRemote remote = mRemote;
            // Any device type containing "Zmart" maps only the first button name, straight to the
            // code set id; other types look up a command for each button.
            isZmartSwitch = deviceType.contains("Zmart") ? true : false;
            Map<String,String> keyMap = remote.getKeyMap();
            String[] keys = wildCard.getAllButtonNames();
            for(String key : keys){
                String value;
                if(isZmartSwitch)  {
                    value = codeSetId;
                }else{
                    ZRButtonWildCard btnWildCard = wildCard.getWildcardWithButtonName(key);
                    // The button's wildcard strings are matched against the pronto config to pick
                    // the command stored for that button name.
                    value = remote.getProntoConfig().getMatchingCommandWithFunctionName(key, btnWildCard.getWildCardArray());
                }
                keyMap.put(key, value);
                if(isZmartSwitch)  break;/// Zmart devices only use the first key
            }
            remote.setKeyMap(keyMap);
            final CountDownLatch createConfigFileSignal = new CountDownLatch(1);
            Runnable createConfigFileRunnable = new Runnable(){
                public void run(){
                    // The count down sits in finally, so the await below returns even if writing
                    // throws; a false result is turned into an IOException in error.
                    try {
                        if (!ZRIRCodesModelController.sharedInstance(context).createFileWithProntoConfig(brandName, deviceType, id.toString(), codeSetId, file, mRemote.getProntoConfig()))
                            error = new IOException("config file not written");
                    } finally {
                        createConfigFileSignal.countDown();
                    }
                }
            };
            new Thread(createConfigFileRunnable).start();
            ZRDBOpenHelper remoteDbHelper = ZRDBOpenHelper.getInstance(context);
            SQLiteDatabase rdb = remoteDbHelper.getWritableDatabase();
            // Inserts one row per mapped key, stopping after the first for Zmart types, in step
            // with the loop above.
            for(String key : keys){
                String value = keyMap.get(key);
                ContentValues insertKeyMapVal = new ContentValues();
                insertKeyMapVal.put("remoteID", id);
                insertKeyMapVal.put("key", key);
                insertKeyMapVal.put("value", value);
                rdb.insert("remoteKeyMap", null, insertKeyMapVal);
                if(isZmartSwitch)  break;
            }
            rdb.close();
            // The outer latch is released only once both the rows and the file are done.
            createConfigFileSignal.await();
        }catch(Exception ex){error = ex;}finally{
            signal.countDown();
        }
    }
}
