/*
 * Sends infrared codes by turning them into audio waveforms played through the headset jack, and
 * learns codes through the learn engine; one shared instance holds the state. A send checks the
 * headset and the code, then starts a worker thread that asks the audio engine for wave data. The
 * engine's irWavDataReady callback plays the buffer and reports success, and irWavGenFailed resets
 * the flags. isSending, canSend, lastSendIRCode, toggleBit, numRepeats and repeated are shared
 * across these threads. Every delegate call is made from a newly started thread.
 */
package com.solvadex.zmartremote.pro.domain;

import android.content.Context;
import android.media.AudioManager;

import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_AudioEngine;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_AudioEngineDelegate;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_LIRCConfig;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_ProntoCode;
import com.solvadex.zmartremote.pro.rgIRAudioEngine.rgIRWG_ProntoConfig;
import com.solvadex.zmartremote.pro.rgIRLearnEngine.rgIRL_IRLearnEngine;
import com.solvadex.zmartremote.pro.rgIRLearnEngine.rgIRL_IRLearnEngineDelegate;
import com.solvadex.zmartremote.pro.service.ZRHeadsetPlugStateService;

import java.util.Dictionary;

import org.apache.http.util.EncodingUtils;

public class ZRIRDevice implements rgIRWG_AudioEngineDelegate, rgIRL_IRLearnEngineDelegate {

    final private String TAG = "ZRIRDevice";
    /**
     * A code string that contains this text is sent as a predefined device key, and the text after
     * its length is the key name.
     */
    private final String ZmartDevice = "Z001";
    /**
     * Key that XORCipher applies to Pronto strings read from the codes model controller before
     * wave generation; since it is non-empty, that step always runs.
     */
    private final String kPassword = "Z+-Y++XZ+T=UII";
    private static ZRIRDevice _sharedInstance = null;
    public final int wavOptions = 4;
    private boolean isSending = false;
    private boolean canSend = true;
    /**
     * Code reported to the delegate by irWavDataReady; each worker overwrites it, so it holds the
     * most recently started send.
     */
    private ZRIRCode lastSendIRCode;
    private final boolean useCodeLinkID = true;

    public ZRIRDeviceDelegate delegate;

    private boolean attached;

    /**
     * Static so the static helpers attached() and maximizeVolume() can reach the instance; it
     * stays null until sharedInstance gets a non-null context.
     */
    public static Context mContext;
    /**
     * Static worker threads, one per send path; a new send starts only when the previous thread is
     * not in the RUNNABLE state.
     */
    private static Thread irSendThread;
    private static Thread irSendWithProntoThread;
    private AudioManager audioManager;

    private rgIRWG_AudioEngine audioEngine;
    private rgIRL_IRLearnEngine irLearnEngine;
    private ZRAudioPlayer audioPlayer = null;

    /**
     * Repeat count passed to wave generation and to the player buffer; IRStopSend resets it to 0.
     */
    public int numRepeats;
    /**
     * When true, the wave is generated once and the player loops it.
     */
    public boolean repeated;
    /**
     * Set from the Pronto code's toggle state; IRSendCore uses it to pick the second stored code
     * of a linked set.
     */
    public boolean toggleBit;

    private ZRIRDevice() {
        audioEngine = new rgIRWG_AudioEngine();
        audioEngine.delegate = this;
        // The first LIRC config is loaded with the flag true and the other two with false.
        audioEngine.loadLircConfig(rgIRWG_LIRCConfig.predefinedLircConfig_Z001(), true);
        audioEngine.loadLircConfig(rgIRWG_LIRCConfig.predefinedLircConfig_Z001_EFGH(), false);
        audioEngine.loadLircConfig(rgIRWG_LIRCConfig.predefinedLircConfig_Z001_IJKL(), false);

        irLearnEngine = new rgIRL_IRLearnEngine();
        irLearnEngine.isInverted = true;

        audioPlayer = new ZRAudioPlayer();
        this.repeated = false;
    }


    public void setContext(Context context){
        mContext = context;

        // The AudioManager is kept for maximizeVol, which fetches it again only if it is null.
        audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        maximizeVol();
    }

    public void irLearnInvert() { irLearnEngine.isInverted = !irLearnEngine.isInverted; }

    /**
     * Returns null while no instance exists and the context is null. The instance keeps the
     * application context, not the caller's context.
     */
    public static synchronized ZRIRDevice sharedInstance(Context context) {
        if (_sharedInstance == null
                && context != null) {
            _sharedInstance = new ZRIRDevice();
            _sharedInstance.setContext(context.getApplicationContext());
        }
        return _sharedInstance;
    }
    public static boolean activated()  { return true;
    }
    public static boolean attached()   {
        // Reports not attached until a context has been supplied, without creating the instance.
        if (mContext != null)  return sharedInstance(mContext).getAttached();
        return false;
    }

    public static void maximizeVolume() {
        if (mContext != null) {
            sharedInstance(mContext).maximizeVol();
        }
    }
    /**
     * Needs mContext to be set when audioManager is still null. Raises the music stream to its
     * maximum without UI flags.
     */
    private void maximizeVol () {
        if (audioManager == null) {
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);  // mute system sound
    }

    public boolean prepareSending() {
        boolean ret = false;

        // Callbacks read delegate only when their notification thread runs, which may be after it
        // has been restored here.
        ZRIRDeviceDelegate temp = this.delegate;
        this.delegate = null;     // temporarily disable delegate
        // send a zero IR Code before actual sending.
        ZRIRCode prepareCode = new ZRIRCode("6000 0000 0000 0001 0004 0042");
        ret = IRSend(prepareCode);
        this.delegate = temp;
        return ret;
    }

    public boolean IRSendWithProntoConfig(final ZRIRCode _IRCode, final rgIRWG_ProntoConfig prontoConfig) {
        this.maximizeVolume();

        // Headset, code and config checks all fail fast with false, before any thread is started.
        if (!attached()) return false;                              //检查headset是否插入
        if (_IRCode == null || _IRCode.ircode == null || _IRCode.ircode.length() == 0) return false; // 检查发射的红外码是否存在
        if (prontoConfig == null) return false;
        isSending = true;
        // 新建线程发射红外码
        if (irSendWithProntoThread == null || irSendWithProntoThread.getState() != Thread.State.RUNNABLE) {
            isSending = true;
            this.canSend = true;

            class AudioEngineRunnable implements Runnable {
                public rgIRWG_ProntoConfig prontoConfig;
                @Override
                public void run() {                             // 建立线程内容
                    lastSendIRCode = _IRCode;
                    boolean waveCreated = false;
                    String devicetype = prontoConfig.prontoConfigName;
                    // A looping send generates the wave once; otherwise at least one repeat is
                    // used, e.g. numRepeats 0 gives 1 and numRepeats 3 gives 3.
                    int numRepeatsTimes = repeated ? 1 : Math.max(ZRIRDevice.this.numRepeats, 1);
                    rgIRWG_ProntoCode pcode = null;
                    if (devicetype != null) {
                        // A config named Z001 overrides the repeat count with 8.
                        if (devicetype.equals("Z001")) {
                            // 目前均以Z001处理
                            numRepeatsTimes = 8;
                        }
                        // The code's ircode string is used as the name to look up in the config.
                        pcode = prontoConfig.getProntoCodeWithName(_IRCode.ircode);
                    }

                    if (pcode == null) {
                        waveCreated = false;
                    }
                    else {
                        toggleBit = pcode.toggleBit;
                        String pcodeString = pcode.originalProntoString;
                        ZRIRCode linkedIRCode = new ZRIRCode(pcodeString);
                        if (pcodeString == null) waveCreated = false;
                        else if (pcodeString.contains("###")) {
                            // the code links to a stored set of codes
                            isSending = false;
                            // Linked codes go through IRSendCore with its failure notice turned
                            // off, because this runnable sends its own failure notice. The result
                            // only tells whether the inner send thread started.
                            waveCreated = IRSendCore(linkedIRCode, /* notifyDelegateWhenFail */ false);
                                // update the toggleBit
                                // after sending the subcode
                            if (waveCreated) {
                                // Flipping the stored toggle makes the next send of this code pick
                                // the other stored variant, through toggleBit.
                                pcode.toggleBit = !pcode.toggleBit;
                            }
                        } else if (pcodeString.length() < 10) {
                            // Strings shorter than 10 characters are rejected without calling the
                            // engine.
                            isSending = false;
                            waveCreated = false;
                        } else {    // 生成声音wav   核心代码
                            waveCreated = audioEngine.genIrWavDataWithProntoCodeString(pcodeString, numRepeatsTimes, wavOptions);
                        }
                    }

                    // Stays false until irWavDataReady or irWavGenFailed sets it back to true.
                    canSend = false;
                    lastSendIRCode = _IRCode;
                    if (!waveCreated) {
                        canSend = true;
                        isSending = false;
                        Thread notificationFromAnotherThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (delegate != null) {
                                    delegate.IRDeviceSendDidFail(_IRCode);
                                }
                            }
                        });
                        notificationFromAnotherThread.start();
                    }
                } // void
            }; // AudioEngineRunnable
            AudioEngineRunnable aer = new AudioEngineRunnable();
            aer.prontoConfig = prontoConfig;
            irSendWithProntoThread = new Thread(aer);
            irSendWithProntoThread.start();
            // The result is canSend as read right after start, which the worker may already have
            // changed.
            if (this.canSend) return true;
            else return false;
        }
        isSending = false;
        return false;
    }

    boolean IRSendWithLircDict(final ZRIRCode _IRCode, Dictionary<Object, Object> lircConfigDict) {
        this.maximizeVolume();
        // Forwards to IRSend, so failures are reported to the delegate.
        return IRSend(_IRCode);
    }
    /**
     * Picks one of three routes: a device key that contains ZmartDevice, a "###" link to a stored
     * set of codes, or a raw Pronto string.
     */
    private boolean IRSendCore(final ZRIRCode _IRCode, final boolean notifyDelegateWhenFail) {
        this.maximizeVolume();

        if (!attached()) return false;           //检查headset是否插入
        if (_IRCode == null || _IRCode.ircode == null || _IRCode.ircode.length() == 0) return false; // 检查发射的红外码是否存在

        isSending = true;
        // 新建线程发射红外码
        if (irSendThread == null || irSendThread.getState() != Thread.State.RUNNABLE) {
            isSending = true;
            this.canSend = true;
            irSendThread = new Thread(new Runnable() {
                @Override
                public void run() {                             // 建立线程内容
                    lastSendIRCode = _IRCode;
                    boolean waveCreated = false;
                    if (_IRCode.ircode.indexOf(ZmartDevice) != -1){
                        // The match may be anywhere, but the name is cut by prefix length:
                        // "Z001POWER" gives the key "POWER".
                        String keyName = _IRCode.ircode.substring(ZmartDevice.length());
                        // Device keys are always generated with 8 repeats.
                        waveCreated = audioEngine.genIrWavDataForDevice(ZmartDevice, keyName, 8, wavOptions);
                    } else {
                        int numRepeatsTmp = numRepeats;
                        ZRIRCodesModelController ircodesModelController = ZRIRCodesModelController.sharedInstance(mContext);
                        if (ircodesModelController == null)
                            waveCreated = false;
                        else
                        {
                            String pcodeString = null;
                            if (_IRCode.ircode.contains("###")) {
                                // "Power###12" gives funName "Power" and setOfCodeID "12"; with no
                                // second part, pcodeString stays null and the whole string is sent
                                // raw.
                                String[] parts = _IRCode.ircode.split("###");
                                if (parts.length > 1) {
                                    String funName = parts[0];
                                    String setOfCodeID = parts[1];
                                    pcodeString = ZRIRCodesModelController.sharedInstance(mContext).
                                            getProntoCode1ForFunctionNameAndSetOfCodesId(funName, setOfCodeID);
                                    String pcodeToggle = ZRIRCodesModelController.sharedInstance(mContext).
                                            getProntoCode2ForFunctionNameAndSetOfCodesId(funName, setOfCodeID);
                                    // The second stored code replaces the first only when
                                    // toggleBit is set and that code is non-empty.
                                    if (toggleBit && pcodeToggle != null && pcodeToggle.length() > 0) {
                                        pcodeString = pcodeToggle;
                                    }
                                }
                            }

                            if (pcodeString != null) {
                                String prontoString = pcodeString;
                                if (kPassword.length() > 0){
                                    // Stored codes are XOR-deciphered with kPassword before use.
                                    prontoString = XORCipher(pcodeString, kPassword);
                                }
                                waveCreated = audioEngine.genIrWavDataWithProntoCodeString(prontoString, numRepeatsTmp, wavOptions);
                            }
                            else
                                waveCreated = audioEngine.genIrWavDataWithProntoCodeString(_IRCode.ircode, numRepeatsTmp, wavOptions);
                        }
                    } // from predefined lirc or codes
                    canSend = false;
                    lastSendIRCode = _IRCode;
                    if (!waveCreated) {
                        canSend = true;
                        isSending = false;
                        // Callers that report failure themselves pass false so the delegate is not
                        // told twice.
                        if (!notifyDelegateWhenFail) return ;
                        Thread notificationFromAnotherThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (delegate != null) {
                                    delegate.IRDeviceSendDidFail(_IRCode);
                                }
                            }
                        });
                        notificationFromAnotherThread.start();
                    }

                }
            });
            irSendThread.start();
            if (this.canSend) return true;
            else return false;
        }
        isSending = false;
        return false;
    }
    public boolean IRSend(final ZRIRCode _IRCode) {
        return IRSendCore(_IRCode, /* notifyDelegateWhenFail */ true);
    }

    public boolean IRStopSend() {
        // Clearing the repeat state makes the next send play once unless the caller sets it again.
        this.repeated = false;
        this.numRepeats = 0;

        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.clear();
        }

        return true;
    }
    public void quitLearning() {
        irLearnEngine.stop();
    }


    public void prepareLearning() {
        // The result of prepareLearning is discarded here; learnIR checks it itself.
        this.maximizeVolume();
        irLearnEngine.prepareLearning();
    }
    public boolean learnIR(){
        this.maximizeVolume();

        // Learning results come back through irLearnDidFinishedLearning and
        // irLearnDidReceiveSignal on this object.
        irLearnEngine.delegate = this;
        boolean ret = false;
        // Learning runs on a background thread only if preparation succeeds; otherwise a "hardware
        // error" is reported. The result tells whether learning started.
        if (irLearnEngine.prepareLearning()) {
          ret = true;
          Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
               irLearnEngine.learnProntoCodeString();
            }
          });
          t.start();
        }
        else {
            Thread notificationFromAnotherThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Error err = new Error("hardware error");
                    if (delegate != null) {
                        delegate.IRDeviceLearnedDidFail(err);
                    }
                }
            });
            notificationFromAnotherThread.start();
        }
        return ret;
    }

    public boolean IRStopReceive() {
        irLearnEngine.stop();
        return true;
    }

    @Override
    public synchronized void irWavDataReady(short[] irData) {
        audioPlayer.flush();
        audioPlayer.clear();
        ZRAudioPlayer.ZRAudioBuffer buffer = audioPlayer.bufferFromData(irData, this.numRepeats);
        audioPlayer.play(buffer, this.repeated);
        canSend = true;
        isSending = false;
        Thread notificationFromAnotherThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.IRDeviceSendDidFinished(lastSendIRCode);
                }
            }
        });
        notificationFromAnotherThread.start();
    }

    @Override
    public void irWavGenFinished(String filepath) {
    }

    @Override
    public synchronized void irWavGenFailed(String errStr) {
        canSend = true;
        isSending = false;
    }

    /**
     * Stores the headset state from the plug-state service on each call.
     */
    public boolean getAttached() {
        attached = ZRHeadsetPlugStateService.isAttached();
        return attached;
    }


    /**
     * XORs each byte with the key byte at the same position modulo the key length; with a
     * 14-character key, data byte 14 uses key byte 0. Applying it twice with the same key restores
     * the input. keyLen counts characters, which equals the byte count for ASCII keys.
     */
    public String XORCipher(String string, String key)
    {
        byte[] buff = EncodingUtils.getAsciiBytes(string);
        byte[] keydata = EncodingUtils.getAsciiBytes(key);

        int dataLen = buff.length;
        int keyLen = key.length();

        int dataIndex = 0;
        int dataEnd = dataLen;
        int keyIndex = 0;
        int kPtr = 0;
        while (dataIndex < dataEnd) {
            buff[dataIndex] ^= keydata[kPtr];
            kPtr++;
            dataIndex++;
            keyIndex++;
            if (keyIndex == keyLen) {
                keyIndex = 0;
                kPtr = 0;
            }
        }
        return EncodingUtils.getString(buff, "ASCII");
    }


    @Override
    public void irLearnDidFinishedLearning(final String learnedPronto, boolean isPronto) {
        if (isPronto) {
            Thread notificationFromAnotherThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.IRDeviceLearnedDidSuccessful(new ZRIRCode(learnedPronto));
                    }
                }
            });
            notificationFromAnotherThread.start();
        }
        else {
            Thread notificationFromAnotherThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Error err = new Error("unsuccessful");
                    if (delegate != null) {
                        delegate.IRDeviceLearnedDidFail(err);
                    }
                }
            });
            notificationFromAnotherThread.start();
        }

    }

    @Override
    public void irLearnDidReceiveSignal(final boolean isReceiving) {
        Thread notificationFromAnotherThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.IRDeviceIsReceivingSignal(isReceiving);
                }
            }
        });
        notificationFromAnotherThread.start();

    }
}
