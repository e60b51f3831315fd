/*
 * Runs one learn-test-save cycle for a single remote button, with a shared IR device. onCreate
 * loads the remote and the button key from the intent and prepares learning. It then plays an
 * intro animation that leads into turnRemote and shows the bottom buttons. Presses go through
 * learnin, and the device reports back through the delegate callbacks. Those callbacks retag the
 * buttons, so the tag on each button ("Test", "Save", "Learn Again" or null) decides what its next
 * press does. cancel either closes the screen or saves the learned code and repeat count and
 * returns them as the result.
 */
package com.solvadex.zmartremote.pro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.domain.ZRIRCode;
import com.solvadex.zmartremote.pro.domain.ZRIRDevice;
import com.solvadex.zmartremote.pro.domain.ZRIRDeviceDelegate;
import com.solvadex.zmartremote.pro.domain.ZRRemote;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;
import com.solvadex.zmartremote.pro.util.ZRUtility;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Locale;

public class ZRLearnInTwoActivity extends ZRActivity implements ZRIRDeviceDelegate {
    private static final String TAG = "ZRLearnInTwoActivity";

    /**
     * Keeps the one-time intro in the pre-draw listener from replaying on later draw passes.
     */
    private boolean hasInitted = false;
    /**
     * Counts recent "receiving" reports from the device so the signal icon keeps flashing briefly
     * after the signal stops; see IRDeviceIsReceivingSignal.
     */
    private int flashCounter = 0;
    /**
     * True while the signal drawable holds the send frames and false while it holds the receive
     * frames, so signalFlash rebuilds the drawable only when the mode changes.
     */
    private boolean isSending = false;
    /**
     * Gates IRDeviceIsReceivingSignal: it is set when learnIR starts and cleared when learning
     * succeeds, fails, or its countdown ends.
     */
    private boolean shouldReceiveSignalStatus = false;
    /**
     * Extra sends added on top of the brand's base repeat count; it starts from the remote's saved
     * value, only the user can change it through the slider, and cancel saves it.
     */
    private int extraRepeatCount = 0;

    private TextView debugMsgView;
    private ImageView image;
    private ProgressBar progressbar;
    private TextView popup;
    private View popup2;
    private Button leftButton;
    private Button rightButton;
    private Button centerButton;
    private TextView timer;
    private ImageView image_signal;
    private AnimationDrawable signal;
    private View buttons;
    /**
     * Both slide animations are built on the first learnOnce from the layout positions at that
     * moment, and later attempts reuse them.
     */
    private TranslateAnimation downAnimation;
    private TranslateAnimation upAnimation;
    private ZRRemote remote;
    private String keyName;
    private ZRIRDevice irDevice;
    private TextView repeatLabel;
    private SeekBar repeatSlider;
    /**
     * Brands are matched after upper-casing, so entries must be upper case.
     */
    private ArrayList<String> brandsNeedRepeats;

    /**
     * Tracks whether the signal drawable is currently shown and animating, so repeated flash or
     * clear requests do nothing.
     */
    private boolean isFlashing = false;
    Animation turnRemoteAnimation;
    Animation growAnimation;
    private int roomIndex;
    private int remoteIndex;

    /**
     * Holds the code from the last successful learn; Test sends it and Save stores it on the
     * remote.
     */
    public ZRIRCode learnedIRCode;


    /**
     * Requires the "remoteIndex" and "roomIndex" extras, because the remote is read
     * unconditionally at the end for its repeat count; "keyName" names the button that will
     * receive the learned code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zrlearnintwo);
        findViewById(R.id.button_back).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_setting).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title_menu_bar)).setText(getResources().getString(R.string.ZRLearnInTwoActivity_LearnInCommands));

        debugMsgView = (TextView) findViewById(R.id.textDebugMsg);
        image = (ImageView) findViewById(R.id.image_device);
        progressbar = (ProgressBar) findViewById(R.id.progress_bar);
        popup = (TextView) findViewById(R.id.popup_down);
        popup2 = findViewById(R.id.popup_down_second);
        leftButton = (Button) findViewById(R.id.button_bottom_left);
        rightButton = (Button) findViewById(R.id.button_bottom_right);
        centerButton = (Button) findViewById(R.id.button_bottom_center);
        buttons = findViewById(R.id.buttons_bottom);
        timer = (TextView) findViewById(R.id.count_down_timer);
        image_signal = (ImageView) findViewById(R.id.signal_image);

        // -1 marks a missing extra; only remoteIndex is checked before the lookup.
        roomIndex = getIntent().getIntExtra("roomIndex", -1);
        remoteIndex = getIntent().getIntExtra("remoteIndex", -1);
        if (remoteIndex != -1) {
            remote = ZRRoomRemoteController.getRemote(this, roomIndex, remoteIndex);
            image.setImageDrawable(getResources().getDrawable(ZRUtility.getDrawableID("remote_" + remote.getType() + "_small", getResources())));
        }

        debugMsgView.setVisibility(View.INVISIBLE);
        findViewById(R.id.debugInvertBtn).setVisibility(View.GONE);
        debugMsgView.setText("");
        progressbar.setVisibility(View.INVISIBLE);
        // Two 100 ms frames alternate without stopping, giving a flash with a 200 ms period when
        // the drawable runs.
        signal = new AnimationDrawable();
        signal.addFrame(getResources().getDrawable(R.drawable.icon_testsignal_off), 100);
        signal.addFrame(getResources().getDrawable(R.drawable.icon_testsignal_on), 100);
        signal.setOneShot(false);
        image_signal.setImageDrawable(signal);
        image_signal.setVisibility(View.VISIBLE);
        // isFlashing starts false, so this clear changes nothing; the icon stays visible but does
        // not animate until the first flash.
        signalClear();
        keyName = getIntent().getStringExtra("keyName");
        // The device is a shared singleton, so onDestroy must detach this activity as its
        // delegate.
        irDevice = ZRIRDevice.sharedInstance(this);
        irDevice.prepareLearning();

        // When the turn animation ends, the bottom buttons fade in over 500 ms, and this is the
        // path for remotes that are not "zmart".
        turnRemoteAnimation = AnimationUtils.loadAnimation(this, R.anim.turn);
        turnRemoteAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                buttons.setVisibility(View.VISIBLE);
                AlphaAnimation showBottomBarAnim = new AlphaAnimation(0, 1);
                showBottomBarAnim.setDuration(500);
                buttons.startAnimation(showBottomBarAnim);
            }
        });
        growAnimation = AnimationUtils.loadAnimation(this, R.anim.grow);

        // ACTION_DOWN runs the press action in learnin; up, cancel, or outside runs onTouchUp,
        // which only matters for a held Test press.
        class ZRButtonTouchActions implements View.OnTouchListener {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    learnin(v);
                } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_OUTSIDE)) {
                    v.setPressed(false);
                    onTouchUp(v);
                }
                // Returning false leaves the event to the button's normal handling, so pressed
                // state and clicks still work.
                return false;
            }
        }
        leftButton.setOnTouchListener(new ZRButtonTouchActions());
        centerButton.setOnTouchListener(new ZRButtonTouchActions());

        // Runs on every pre-draw but acts only once, after layout exists; the popup slides down
        // 200 px while fading in over 2 s, and turnRemote starts when it ends.
        buttons.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Buttons are hidden first so turnRemote can fade them in.
                if (!hasInitted) {
                    buttons.setVisibility(View.INVISIBLE);
                    TranslateAnimation ta = new TranslateAnimation(0, 0, -200, 0);
                    AlphaAnimation aa = new AlphaAnimation(0, 1);
                    AnimationSet as = new AnimationSet(true);
                    as.addAnimation(aa);
                    as.addAnimation(ta);
                    as.setDuration(2000);
                    as.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            turnRemote();
                        }
                    });
                    popup.startAnimation(as);
                }

                hasInitted = true;
                // Returning true lets the current frame draw.
                return true;
            }
        });

        //Add brands that are known to require multiple signals for reliable send here
 		brandsNeedRepeats = new ArrayList<String>();
 		brandsNeedRepeats.add("SONY");

 		repeatSlider = (SeekBar) findViewById(R.id.repeatslider);
 		repeatLabel = (TextView) findViewById(R.id.text_signalboostup);

 		repeatSlider.setVisibility(View.INVISIBLE);
 		repeatLabel.setVisibility(View.INVISIBLE);

 		// Only user drags update extraRepeatCount, because setProgress below reports fromUser as
 		// false; that is why the next lines copy the saved value directly.
 		repeatSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
 			@Override
 			public void onStopTrackingTouch(SeekBar seekBar) {

 			}

 			@Override
 			public void onStartTrackingTouch(SeekBar seekBar) {

 			}

 			@Override
 			public void onProgressChanged(SeekBar seekBar, int progress,
 					boolean fromUser) {
 				if (fromUser) {
 					extraRepeatCount = progress;
 				}
 			}
 		});
 		repeatSlider.setProgress(remote.getRemoteRepeats());
 		extraRepeatCount = remote.getRemoteRepeats();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate is cleared first, so no callback from the shared device reaches this
        // activity while receive and send stop.
        irDevice.delegate = null;
        irDevice.IRStopReceive();
        irDevice.IRStopSend();
    }

    /**
     * Reveals the bottom buttons. "zmart" remote types fade them in at once; other types swap in
     * the small remote image and fade them in after the turn animation ends. Learn Again also
     * calls this to reset the screen.
     */
    void turnRemote() {
        Crashlytics.log(Log.INFO, TAG, "turnRemote");
        if (remote.getType().contains("zmart")) {
            buttons.setVisibility(View.VISIBLE);
            AlphaAnimation showBottomBarAnim = new AlphaAnimation(0, 1);
            showBottomBarAnim.setDuration(500);
            buttons.startAnimation(showBottomBarAnim);
        } else {
            image.setImageDrawable(getResources().getDrawable(ZRUtility.getDrawableID("remote_" + remote.getType() + "_small", getResources())));
            image.startAnimation(turnRemoteAnimation);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out);
    }

    /**
     * Starts one learn attempt. It hides the buttons and points the device delegate here before
     * learnIR so any callback it fires arrives here. If learnIR accepts, the popup slides up after
     * 800 ms, then a 6 s countdown runs. At the end of the countdown receiving stops; a learn
     * result comes back through IRDeviceLearnedDidSuccessful or IRDeviceLearnedDidFail.
     */
    private void learnOnce() {
        Crashlytics.log(Log.INFO, TAG, "learnOnce");
        debugMsgView.setText("");
        buttons.setVisibility(View.INVISIBLE);

        // Runs from popup2's offset back to the popup's own position; the success and failure
        // callbacks start it and each sets its own listener, replacing the previous one.
        if (downAnimation == null) {
            downAnimation = new TranslateAnimation(popup2.getRight() - popup.getRight(), 0, popup2.getTop() - popup.getTop(), 0);
            downAnimation.setDuration(1000);
            downAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            downAnimation.setFillAfter(true);
        }

        // Moves the popup by the offset to popup2, for example 0 horizontally and -300 px if
        // popup2's top is 300 px higher, and fillAfter keeps it there until clearAnimation.
        if (upAnimation == null) {
            upAnimation = new TranslateAnimation(0, popup2.getRight() - popup.getRight(), 0, popup2.getTop() - popup.getTop());
            upAnimation.setDuration(1000);
            upAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            upAnimation.setFillAfter(true);
            upAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Matches the "press for 5 seconds" prompt and leaves about a second of
                    // margin.
                    int recordDuration = 6000;
                    CountDownTimer countDownTimer = new CountDownTimer(recordDuration, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Integer division truncates, so 5400 ms left shows "5".
                            timer.setText(String.valueOf(millisUntilFinished / 1000));
                        }

                        @Override
                        public void onFinish() {
                            // The progress bar stays visible until a learn callback hides it.
                            progressbar.setVisibility(View.VISIBLE);
                            timer.setVisibility(View.INVISIBLE);
                            irDevice.IRStopReceive();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // The Handler is created inside a UI-thread runnable, so it
                                    // posts to the main looper; the 500 ms wait lets late receive
                                    // reports settle before status handling turns off.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            shouldReceiveSignalStatus = false;
                                            signalClear();
                                        }
                                    }, 500);
                                }
                            });
                        }
                    };
                    countDownTimer.start();
                    timer.setVisibility(View.VISIBLE);
                }
            });
        }

        irDevice.delegate = this;
        // When learnIR returns false, nothing below runs and the buttons hidden above stay hidden.
        if (irDevice.learnIR() == true) {
            popup.setText(getResources().getString(R.string.ZRLearnInTwoActivity_PressTheButtonFor5Seconds));
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    popup.startAnimation(upAnimation);
                }
            }, 800);

            irDevice.delegate = this;
            shouldReceiveSignalStatus = true;
        }
    }

    /**
     * Dispatches a press by the view's tag. A null tag starts a learn, "Test" sends the learned
     * code, and "Learn Again" resets the screen to the pre-learn layout. Learning and testing both
     * need the IR device to be attached, and a toast replaces the action when it is not.
     */
    @SuppressLint("DefaultLocale")
    public void learnin(View view) {
        Crashlytics.log(Log.INFO, TAG, "learnin " + view.getTag());
        if (view.getTag() == null) {
            if (!ZRIRDevice.attached()) {
                Toast.makeText(this, getResources().getString(R.string.ZRLearnInTwoActivity_PlugInYourZmartRemote), Toast.LENGTH_LONG).show();
                return;
            }

            repeatLabel.setVisibility(View.INVISIBLE);
            repeatSlider.setVisibility(View.INVISIBLE);
            signalClear();
            learnOnce();
        } else if (view.getTag().equals("Test")) {
            if (!ZRIRDevice.attached()) {
                Toast.makeText(this, getResources().getString(R.string.ZRLearnInTwoActivity_PlugInYourZmartRemote), Toast.LENGTH_LONG).show();
                return;
            }

            signalFlash(true);
            irDevice.delegate = this;
            String brandName = remote.getBrand();
            // Repeat brands send with repeated set and three base repeats plus the extra; for
            // example, "Sony" with extraRepeatCount 2 gives numRepeats 5, while other brands would
            // get 2.
            if (!brandsNeedRepeats.contains(brandName.toUpperCase(Locale.US))) {
                irDevice.repeated = false;
                irDevice.numRepeats = 0 + extraRepeatCount;
                irDevice.IRSend(learnedIRCode);
            } else {
                irDevice.repeated = true;
                irDevice.numRepeats = 3 + extraRepeatCount;
                irDevice.IRSend(learnedIRCode);
            }

            // After a test, the center button offers Learn Again, and the popup asks the user to
            // confirm the device reacted.
            centerButton.setVisibility(View.VISIBLE);
            centerButton.setText(getResources().getString(R.string.ZRLearnInTwoActivity_LearnAgain));
            centerButton.setTag("Learn Again");
            popup.setText(getResources().getString(R.string.ZRLearnInTwoActivity_DeviceReactsAsExpected));

        } else if (view.getTag().equals("Learn Again")) {
            // The left and right tags are cleared and the buttons are hidden again; turnRemote
            // then brings them back with Learn In and Cancel.
            popup.setText(getResources().getString(R.string.ZRLearnInTwoActivity_PointExistingRemoteDirectlyAcross));
            buttons.setVisibility(View.INVISIBLE);
            centerButton.setVisibility(View.INVISIBLE);
            leftButton.setText(getResources().getString(R.string.ZRLearnInTwoActivity_LearnIn));
            // Clearing the tags makes the next left press start a fresh learn and Cancel save nothing.
            leftButton.setTag(null);
            rightButton.setText(getResources().getString(R.string.ZRLearnInTwoActivity_Cancel));
            rightButton.setTag(null);
            progressbar.setVisibility(View.INVISIBLE);
            repeatLabel.setVisibility(View.INVISIBLE);
            repeatSlider.setVisibility(View.INVISIBLE);
            signalClear();
            turnRemote();

        }
    }

    /**
     * Ends a held Test press. Only repeat brands are stopped explicitly, after a pause tied to the
     * SDK level reported by ZRUtility.sdk: 800 ms below 9, 500 ms below 10, and 100 ms from 11.
     * The pause blocks the thread that delivers the touch event before IRStopSend runs.
     */
    @SuppressLint("DefaultLocale")
    public void onTouchUp(View view) {
        if (view.getTag() == null || !view.getTag().equals("Test")) {
            return;
        }
        Crashlytics.log(Log.INFO, TAG, "onTouchUp Test");
        //stop IR send signal
        String brandName = remote.getBrand();
        // Brand lookup uses the same US-locale upper-casing as learnin, so both sides agree on
        // which brands repeat.
        if (brandsNeedRepeats.indexOf(brandName.toUpperCase(Locale.US)) != -1) {
            // If the brand needs repeats, wait for the send to finish
            try {
                if (ZRUtility.sdk < 9) {
                    Thread.sleep(800);
                } else if (ZRUtility.sdk < 11) {
                    Thread.sleep(500);
                } else {
                    Thread.sleep(100);
                }
            } catch (InterruptedException ie) {
            }

            irDevice.IRStopSend();
        }
    }

    /**
     * Right-button action. A null tag, as before any successful learn or after Learn Again, closes
     * the screen without saving. Any other tag, in practice "Save" set by the success callback,
     * stores learnedIRCode under keyName along with extraRepeatCount. It then returns RESULT_OK
     * with the room, remote, and key so the caller can find the updated button.
     */
    public void cancel(View view) {


        if (view.getTag() == null) {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_out);
            Crashlytics.log(Log.INFO, TAG, "cancel learning");
        } else {
            remote.assignLearnedIRCodeToButton(this, keyName, learnedIRCode);
            remote.updateRemoteRepeats(this, extraRepeatCount);
            Intent intent = new Intent();
            intent.putExtra("roomIndex", roomIndex);
            intent.putExtra("remoteIndex", remoteIndex);
            intent.putExtra("keyName", keyName);
            setResult(Activity.RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_out);
            Crashlytics.log(Log.INFO, TAG, "finished learning, keyName = " + keyName + ", learnedCode = " + learnedIRCode.ircode);
        }
    }

    //* PROTOCOL methods
    public Context requestContext() {
        // Gives the IR device a Context to work with.
        return this;
    }

    /**
     * Switches the signal icon between send frames (true) and receive frames (false) and starts it
     * flashing. The drawable is rebuilt only when isSending changes. The work runs on the UI
     * thread, so device callbacks may call this from other threads.
     */
    public void signalFlash(final boolean shouldSend) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shouldSend) {
                    if (isSending == false) {
                        isSending = true;

                        signal = new AnimationDrawable();
                        signal.addFrame(getResources().getDrawable(R.drawable.icon_testsignal_off_send), 100);
                        signal.addFrame(getResources().getDrawable(R.drawable.icon_testsignal_on_send), 100);
                        signal.setOneShot(false);
                        image_signal.setImageDrawable(signal);
                    }
                } else {
                    if (isSending == true) {
                        isSending = false;

                        signal = new AnimationDrawable();
                        signal.addFrame(getResources().getDrawable(R.drawable.icon_testsignal_off), 100);
                        signal.addFrame(getResources().getDrawable(R.drawable.icon_testsignal_on), 100);
                        signal.setOneShot(false);
                        image_signal.setImageDrawable(signal);
                    }
                }
                // Called from inside the UI runnable, where runOnUiThread runs its task at once,
                // so flashing starts after the drawable swap.
                toggleSignal(true);
            }
        });
    }

    /**
     * Stops and hides the signal icon if it is flashing. Callers on any thread can use this, since
     * toggleSignal posts its work to the UI thread.
     */
    public void signalClear() {
        toggleSignal(false);
    }

    /**
     * Only the posting is synchronized; isFlashing is read and written inside the UI runnable, so
     * state changes happen in posting order on the main thread.
     */
    private synchronized void toggleSignal(final boolean flashFlag) {
        runOnUiThread(new Runnable() {
            boolean shouldFlash = flashFlag;

            @Override
            public void run() {
                // Requests that match the current state do nothing, so flashing twice or clearing
                // twice is harmless.
                if (shouldFlash && isFlashing == false) {
                    isFlashing = true;
                    image_signal.setVisibility(View.VISIBLE);
                    // setVisible with restart true starts the frame cycle from the first frame.
                    signal.setVisible(true, true);
                    image_signal.invalidate();
                } else if (shouldFlash == false && isFlashing == true) {
                    isFlashing = false;
                    signal.stop();
                    signal.setVisible(false, true);
                    image_signal.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    //DEBUG ONLY
    public void OnInvert(View view) {
        // The button that calls this is set to GONE in onCreate.
        ZRIRDevice.sharedInstance(this).irLearnInvert();
    }

    //* IRDEVICE delegate
    @Override
    public void IRDeviceLearnedDidSuccessful(final ZRIRCode IRCode) {
        // Handles a successful learn from the device thread. It switches the device to sending and
        // keeps the code, then on the UI thread retags the buttons as Test and Save. The popup
        // slides back down, after which the device image grows in and the repeat slider appears.
        // downAnimation exists here because learnOnce always runs before any learn result.
        irDevice.prepareSending();
        learnedIRCode = IRCode;
        Crashlytics.log(Log.INFO, TAG, "IRDeviceLearnedDidSuccessful: learnedCode: " + learnedIRCode.ircode);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                debugMsgView.setText(IRCode.ircode);
                progressbar.setVisibility(View.INVISIBLE);
                image.setVisibility(View.INVISIBLE);
                shouldReceiveSignalStatus = false;
                signalClear();

                timer.setVisibility(View.INVISIBLE);
                leftButton.setText(getResources().getString(R.string.ZRLearnInTwoActivity_Test));
                leftButton.setTag("Test");
                rightButton.setText(getResources().getString(R.string.ZRLearnInTwoActivity_Save));
                rightButton.setTag("Save");
                buttons.setVisibility(View.VISIBLE);
                popup.setText(getResources().getString(R.string.ZRLearnInTwoActivity_SuccessfulLearned));

                // clearAnimation drops the offset kept by fillAfter; downAnimation then starts
                // from that same offset, so the popup slides back without a visible jump.
                popup.clearAnimation();
                downAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation a) {

                        image.clearAnimation();
                        // The device image and slider are shown when the grow starts, not when it
                        // ends, so they appear while it runs.
                        growAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                image.setImageDrawable(getResources().getDrawable(ZRUtility.getDrawableID("device_" + remote.getType(), getResources())));
                                image.setVisibility(View.VISIBLE);
                                repeatLabel.setVisibility(View.VISIBLE);
                                repeatSlider.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }
                        });
                        image.startAnimation(growAnimation);
                    }
                });
                popup.startAnimation(downAnimation);
            }
        });
    }

    @Override
    public void IRDeviceLearnedDidFail(Error error) {
        // Handles a failed learn. The left button becomes Learn Again; the right button's text
        // becomes Cancel but its tag is left unchanged, so cancel's behavior follows that tag. For
        // other errors the popup slides back down with an empty listener, which also replaces the
        // grow listener from a previous success.
        Crashlytics.log(Log.INFO, TAG, "IRDeviceLearnedDidFail: error: " + (error != null ? error.getMessage() : null));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressbar.setVisibility(View.INVISIBLE);
                shouldReceiveSignalStatus = false;
                signalClear();

                timer.setVisibility(View.INVISIBLE);
                leftButton.setText(getResources().getString(R.string.ZRLearnInTwoActivity_LearnAgain));
                leftButton.setTag("Learn Again");
                rightButton.setText(getResources().getString(R.string.ZRLearnInTwoActivity_Cancel));
                buttons.setVisibility(View.VISIBLE);
                popup.setText(getResources().getString(R.string.ZRLearnInTwoActivity_LearnFailed));

                popup.clearAnimation();
                // An error message containing "hardware" skips the slide, leaving the popup where
                // clearAnimation put it.
                if (error != null && error.getMessage().contains("hardware")) {
                    return;
                }

                downAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                popup.startAnimation(downAnimation);
            }
        });
    }

    @Override
    public void IRDeviceSendDidFinished(final ZRIRCode IRCode) {
        // Clears the send icon one second after the send finishes, so a short send still shows a
        // visible flash.
        Crashlytics.log(Log.INFO, TAG, "IRDeviceSendDidFinished: IRCode: " + (IRCode != null ? IRCode.ircode : null));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created inside the UI runnable, so the delayed clear runs on the main looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        signalClear();
                    }
                }, 1000);
            }
        });
    }

    @Override
    public void IRDeviceSendDidFail(ZRIRCode IRCode) {
        // A failed send only stops the icon; the button tags and popup text stay as the Test press
        // set them.
        Crashlytics.log(Log.INFO, TAG, "IRDeviceSendDidFail: IRCode: " + (IRCode != null ? IRCode.ircode : null));
        signalClear();
    }

    @Override
    public void IRDeviceSendDidFail(ZRIRCode IRCode, String message) {
        // Same handling as the single-argument failure; the message is only logged.
        Crashlytics.log(Log.INFO, TAG, "IRDeviceSendDidFail: IRCode: " + (IRCode != null ? IRCode.ircode : null) + "message: " + message);
        signalClear();
    }

    @Override
    public void IRDeviceIsReceivingSignal(boolean isReceiving) {
        // Debounces the device's receive reports while learning. The first "receiving" report
        // starts the receive-style flash and sets the counter to 4, and each further one adds 1.
        // Each idle report subtracts 1, so after one receiving report the fourth idle report
        // clears the icon. Nothing else resets the counter, so a nonzero value carries into the
        // next learn attempt.
        if (shouldReceiveSignalStatus) {// signal status is only handled while learning
            if (isReceiving == true) {
                if (flashCounter == 0) {
                    signalFlash(false);
                    flashCounter += 3;
                }
                flashCounter++;
            } else {
                // Extra idle reports at zero stay at zero, so later clears do not repeat.
                if (flashCounter <= 0) flashCounter = 0;
                else {
                    flashCounter--;
                    if (flashCounter == 0) {
                        signalClear();
                    }
                }
            }
        }
    }
}
