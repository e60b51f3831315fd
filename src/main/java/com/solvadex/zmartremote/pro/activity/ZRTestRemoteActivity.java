/*
 * Walks the user through finding which infrared code set, from the test table for a brand and
 * type, works their device, then stores a new remote for the room and opens the remote grid.
 * onCreate loads the table and sets up the touch listeners and animations. A one-time pre-draw
 * hook then starts learn-in when there are no models, finishes at once when there is one, and
 * otherwise waits for next(). next() steps through setup and calls analyze(), which picks the next
 * command and model to try. Each press of the test button sends that code through the shared
 * ZRIRDevice, and yes() or no() update the valid and eliminated model lists before analyze() runs
 * again. When analyze() runs out of commands, onTestingComplete() starts CreateConfigTask next to
 * a completion animation, and inception() opens the grid only after both have finished.
 */
package com.solvadex.zmartremote.pro.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.domain.ZRIRCode;
import com.solvadex.zmartremote.pro.domain.ZRIRCodesModelController;
import com.solvadex.zmartremote.pro.domain.ZRIRDevice;
import com.solvadex.zmartremote.pro.domain.ZRIRDeviceDelegate;
import com.solvadex.zmartremote.pro.domain.ZRRemoteBrand;
import com.solvadex.zmartremote.pro.domain.ZRRemoteType;
import com.solvadex.zmartremote.pro.domain.ZRRoom;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;
import com.solvadex.zmartremote.pro.util.ZRUtility;
import com.solvadex.zmartremote.pro.view.ZRImageButton;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ZRTestRemoteActivity extends ZRActivity implements
        ZRIRDeviceDelegate {

    /**
     * Tag passed to Crashlytics.log for the step-by-step breadcrumbs this screen records.
     */
    private static final String TAG = "ZRTestRemoteActivity";

    private ZRRoom room;
    /**
     * Test table for the brand and type, read in onCreate under the keys CommandSet, CommandNames
     * and AvailableModels; null when the controller returns none, which sets testCommandError.
     */
    private Map<Object, Object> testCS;

    /**
     * Room position from the launching intent; 0 when the extra is absent, since Bundle.getInt
     * defaults to 0.
     */
    private int roomIndex;

    private String brandName;
    private String typeName;
    /**
     * Short type name used to build the device_ and remote_..._small drawable names, and passed on
     * when the new remote is saved.
     */
    private String reducedType;

    /**
     * Maps each command name to a list of Hashtables; each entry holds a CodeSetID naming a model
     * and a CodeLinkID naming the code sent for that command.
     */
    private Map<Object, Object> commandsSet;
    /**
     * Order in which commands are tested; analyze() walks it with commandIndex.
     */
    private List<String> commandNames;
    /**
     * Every candidate model ID; its size picks the learn-in or single-model path and forms part of
     * the progress denominator.
     */
    private List<String> availableModels;

    /**
     * Models the user confirmed with yes(); the first one becomes the candidate saved with the new
     * remote.
     */
    private List<String> validModels;
    /**
     * Models rejected with no(); analyze() skips them for every later command until a retry clears
     * the list.
     */
    private List<String> eliminatedModels;

    /**
     * commandIndex and modelIndex together point at the pair under test; yes() advances the
     * command, while no() resets both to 0 so the search restarts without the rejected model.
     */
    private int commandIndex = 0;
    /**
     * Set by the first of the two inception() calls so that the second can open the grid.
     */
    private Boolean finishable = false;
    private int modelIndex = 0;
    /**
     * Command analyze() last settled on; test() looks up its model list and it is shown as the
     * test button's text.
     */
    private String currentCommand = "";
    /**
     * CodeSetID of the model analyze() settled on; yes() and no() move it between the two lists.
     */
    private String currentModel;

    /**
     * Yes/no row shown after a send and hidden again as soon as either answer is given.
     */
    private View buttons;
    /**
     * Two 50 ms frames looped while a code is being sent, giving the blinking signal icon.
     */
    private AnimationDrawable signal;
    private View phoneImage;
    private ImageView deviceImage;
    private ZRImageButton button;
    private ImageView remoteImage;

    /**
     * Extra repeats picked on the slider; added to the repeat count in test() and stored with the
     * new remote.
     */
    private int extraRepeatCount = 0;

    private ZRIRDevice irDevice;
    /**
     * Upper-case brand names whose codes are sent as repeated bursts that must be stopped on
     * release; filled with one entry in onCreate.
     */
    private ArrayList<String> brandsNeedRepeats;

    private Dialog dialog;
    private TextView popupUp;
    private TextView popupUp2;
    private TextView popupDown;
    private TextView popupDown2;
    private View container;
    private ProgressBar progress;
    private ProgressBar testCompleteProgressBar;
    private Button repeatButton;
    private ImageView image_signal;
    private SeekBar repeatSlider;
    private TextView repeatLabel;
    /**
     * Set when the table is missing or has no commands or models; next() then only leaves the
     * screen.
     */
    private boolean testCommandError = false;

    private TextView modelNameLabel;
    /**
     * True when the type name contains the switch marker; the header then shows only the brand,
     * the tested code's last character is displayed, and the candidate becomes the remote's name.
     */
    private boolean isZmartSwitch = false;

    /**
     * Both built lazily, on the first analyze() and the first testCommand() call, from the labels'
     * laid-out positions, then reused with those offsets.
     */
    private TranslateAnimation upAnimation;
    private TranslateAnimation downAnimation;
    private AlphaAnimation flashAnimation;
    private ScaleAnimation shrinkAndGrowAnimation;

    /**
     * Setup steps that next() moves through in order, one per press.
     */
    static final private int INIT_STEP1 = 10;
    static final private int INIT_STEP2 = 20;
    static final private int INIT_STEP3 = 30;

    private int initStep = INIT_STEP1;
    private String brandAndType = "";

    /**
     * Keeps the pre-draw listener's body to the first draw, although the listener stays registered
     * for every later draw.
     */
    private boolean hasInitted = false;

    /**
     * Nonzero when the launching intent marked a learn-in flow; inception() then adds
     * createdOtherRemote to the grid intent.
     */
    private int isLearnIn = 0;
    /**
     * Offset that holds popupDown2 at popupDown's row on SDKs below 11, where an animation is used
     * instead of setTranslationY.
     */
    private int destinationYforPopUpToStepOneButton = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zrtestremote);
        // Bundle.getInt returns 0 for a missing key, so both values default to 0.
        isLearnIn = getIntent().getExtras().getInt("isLearnIn");
        roomIndex = getIntent().getExtras().getInt("roomIndex");
        room = ZRRoomRemoteController.getRoom(this, roomIndex);
        brandName = getIntent().getStringExtra("brandName");
        typeName = getIntent().getStringExtra("typeName");
        reducedType = ZRRemoteType.getReducedType(typeName);
        ZRRemoteBrand brand = new ZRRemoteBrand(brandName);
        ZRRemoteType type = new ZRRemoteType(typeName);
        testCS = ZRIRCodesModelController.sharedInstance(this)
                .getTestCommandSetForBrandAndRemoteType(brand, type);
        brandAndType = "" + brandName + " " + typeName;

        // A type name containing the switch marker drops the type from the header text; test()
        // later requires an exact match of the whole type name instead.
        if (typeName.contains("Zmart")) {
            isZmartSwitch = true;
            brandAndType = "" + brandName;
        } else {
            isZmartSwitch = false;
        }

        this.modelNameLabel = (TextView) findViewById(R.id.modelNameLabel);
        // Hidden until analyze() shows it for switch types.
        this.modelNameLabel.setVisibility(View.INVISIBLE);

        ((TextView) findViewById(R.id.text_top_left)).setText(brandAndType);
        findViewById(R.id.button_setting).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title_menu_bar)).setText(getResources()
                .getString(R.string.ZRTestRemoteActivity_TestCommands));
        popupUp = (TextView) findViewById(R.id.popup_up);
        popupUp2 = (TextView) findViewById(R.id.popup_up_second);
        container = findViewById(R.id.container);
        phoneImage = findViewById(R.id.image_phone);
        deviceImage = (ImageView) findViewById(R.id.image_device);
        deviceImage.setImageDrawable(getDrawableFromString("device_"
                + reducedType));
        button = (ZRImageButton) findViewById(R.id.button_test_command);
        popupDown = (TextView) findViewById(R.id.popup_down);
        popupDown2 = (TextView) findViewById(R.id.popup_down_second);
        remoteImage = (ImageView) findViewById(R.id.image_last);
        progress = (ProgressBar) findViewById(R.id.progress_bar);
        // Progress starts at 10, the same floor analyze() maps its values onto.
        progress.setProgress(10);
        testCompleteProgressBar = (ProgressBar) findViewById(R.id.testCompleteProgressBar);
        buttons = findViewById(R.id.button_three);
        image_signal = (ImageView) findViewById(R.id.signal_image);
        remoteImage.setImageDrawable(getDrawableFromString("remote_"
                + reducedType + "_small"));

        // test() and stopIRSignal() compare the brand upper-cased with Locale.US, so entries here
        // must be upper case.
        brandsNeedRepeats = new ArrayList<String>();
        brandsNeedRepeats.add("SONY");
        repeatSlider = (SeekBar) findViewById(R.id.repeatslider);
        repeatLabel = (TextView) findViewById(R.id.text_signalboostup);
        repeatSlider.setVisibility(View.INVISIBLE);
        repeatLabel.setVisibility(View.INVISIBLE);
        // The slider value is read only when a code is sent, so moving it affects the next send
        // and the saved remote, not a send already running.
        repeatSlider
                .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        extraRepeatCount = progress;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        // A null table leaves every list unset, including availableModels, which the pre-draw hook
        // treats as the learn-in case.
        if (testCS == null) {
            testCommandError = true;
        } else {
            commandsSet = (Map<Object, Object>) testCS.get("CommandSet");
            commandNames = (List<String>) testCS.get("CommandNames");
            availableModels = (List<String>) testCS.get("AvailableModels");
            validModels = new ArrayList<String>();
            eliminatedModels = new ArrayList<String>();

            // Testing needs all three non-empty; otherwise the missing-command message is shown
            // and next() only goes back.
            if (commandNames.size() != 0 && commandsSet != null
                    && availableModels.size() != 0) {

                popupUp.setText(getResources().getString(
                        R.string.ZRTestRemoteActivity_PowerOn)
                        + brandAndType);

            } else {
                String msg = String.format(getResources().getString(R.string.ZRTestRemoteActivity_SorryCannotFindCommandForBrandType), brandName, typeName);
                popupUp.setText(msg);
                popupUp.setVisibility(View.VISIBLE);
                testCommandError = true;
            }
        }

        irDevice = ZRIRDevice.sharedInstance(this);

        signal = new AnimationDrawable();
        signal.addFrame(getResources().getDrawable(R.drawable.icon_testsignal_on), 50);
        signal.addFrame(getResources().getDrawable(R.drawable.icon_testsignal_off), 50);
        signal.setOneShot(false);

        image_signal.setImageDrawable(signal);
        image_signal.setVisibility(View.INVISIBLE);
        // Fades the test button between full and 35% opacity over 2 s, back and forth, until
        // testCommand() cancels it.
        flashAnimation = new AlphaAnimation(1.0f, 0.35f);
        flashAnimation.setDuration(2000);
        flashAnimation.setRepeatCount(Animation.INFINITE);
        flashAnimation.setRepeatMode(Animation.REVERSE);

        // Shrinks the button to nothing about its centre in 1 s, then one reversed repeat grows it
        // back over another second; fillAfter leaves it at full size.
        shrinkAndGrowAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        shrinkAndGrowAnimation.setDuration(1000);
        shrinkAndGrowAnimation.setRepeatCount(1);
        shrinkAndGrowAnimation.setRepeatMode(Animation.REVERSE);
        shrinkAndGrowAnimation.setFillAfter(true);
        shrinkAndGrowAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The button stays disabled through the shrink and grow, so no send can start
                // while its label is changing.
                button.setClickable(false);
                button.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // At the midpoint, with the button fully shrunk, focus moves to the inner button.
                button.button.requestFocus();
                button.button.requestFocusFromTouch();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                button.setClickable(true);
                button.setEnabled(true);
                // Once it is back to full size, the button starts flashing to invite a press.
                button.startAnimation(flashAnimation);
            }
        });


        button.setImageResource(R.drawable.icon_iphonebutton);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.button_test_command_states);
        // Sending starts on ACTION_DOWN and stops on release, cancel or outside, so holding the
        // button keeps a repeated code going for brands that need it.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    testCommand(v);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    v.setPressed(false);
                    stopIRSignal();
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling,
                // including drawing the pressed state, still runs.
                return false;
            }
        });
        repeatButton = (Button) findViewById(R.id.button_repeat);
        // Same press-and-hold handling as the test button, but it sends through repeat() so the
        // yes/no question stays in place.
        repeatButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    repeat(v);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    v.setPressed(false);
                    stopIRSignal();
                }
                return false;
            }
        });

        // The slide offsets below need laid-out positions, so this work waits for the first
        // pre-draw instead of running in onCreate.
        container.getViewTreeObserver().addOnPreDrawListener(
                new OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (!hasInitted) {
                            // With no models there is nothing to test; the learn-in confirmation
                            // dialog appears after 500 ms.
                            if ((availableModels == null)
                                    || (availableModels.size() == 0)) {
                                popupUp.setText(getResources().getString(
                                        R.string.ZRTestRemoteActivity_LearnIn));
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        teachIn();
                                    }

                                }, 500);
                            } else {
                                // With exactly one model there is nothing to choose, so it is
                                // taken as valid and the screen goes straight to completion; more
                                // than one model leaves the screen waiting for next().
                                if (availableModels.size() == 1) {
                                    validModels.addAll(availableModels);

                                    findViewById(R.id.text_center).setVisibility(
                                            View.INVISIBLE);
                                    findViewById(R.id.button_next).setVisibility(
                                            View.INVISIBLE);
                                    popupUp.setText(getResources().getString(
                                            R.string.ZRTestRemoteActivity_GeneratingRemote));
                                    // Pauses the calling thread for one second before the slide
                                    // begins.
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    AnimationSet as = new AnimationSet(true);
                                    // This one-pixel wait lasts 1500 ms, which stretches the set
                                    // past the 1000 ms slide, so its end and the
                                    // onTestingComplete() call come half a second later.
                                    TranslateAnimation wait = new TranslateAnimation(
                                            0, 1, 0, 1);
                                    wait.setFillAfter(true);
                                    wait
                                            .setDuration(1500);
                                    // The X offset (containerWidth - left - right) / 2 centres the
                                    // label: with width 1080, left 40 and right 640 it moves 200
                                    // px, leaving 240 px on each side. The Y offset lines its
                                    // bottom up with popupUp2's bottom.
                                    TranslateAnimation ta = new TranslateAnimation(
                                            0, (container.getWidth()
                                            - popupUp.getLeft() - popupUp
                                            .getRight()) / 2, 0, popupUp2.getBottom()
                                            - popupUp.getBottom());
                                    ta.setFillAfter(true);
                                    ta.setDuration(1000);
                                    ta.setInterpolator(new AccelerateDecelerateInterpolator());
                                    // Starts at popupUp2's width and height ratio to popupUp and
                                    // ends at 1, so the label finishes at its own size.
                                    ScaleAnimation sa = new ScaleAnimation(
                                            (float) popupUp2.getWidth()
                                                    / popupUp.getWidth(),
                                            1, (float) popupUp2.getHeight()
                                            / popupUp.getHeight(), 1);
                                    sa.setFillAfter(true);
                                    as.addAnimation(wait);
                                    as.addAnimation(ta);
                                    as.addAnimation(sa);
                                    as.setAnimationListener(new AnimationListener() {

                                        @Override
                                        public void onAnimationStart(
                                                Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(
                                                Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(
                                                Animation animation) {
                                            popupUp.setVisibility(View.INVISIBLE);
                                            onTestingComplete();

                                        }
                                    });
                                    popupUp.startAnimation(as);
                                }
                            }
                        }
                        // Set after every branch, including the many-model case that does nothing
                        // here; returning true lets each draw go ahead.
                        hasInitted = true;
                        return true;
                    }
                });
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Looks a drawable up by its resource name at runtime; getIdentifier returns 0 when no
     * drawable has that name.
     */
    private Drawable getDrawableFromString(String aString) {
        return getResources().getDrawable(
                getResources().getIdentifier(aString, "drawable",
                        getPackageName()));
    }

    /**
     * Asks before creating a remote that has no tested code. Cancel leaves the screen; confirm
     * plays the same centred slide as the single-model path and calls onTestingComplete() with
     * validModels empty, so the saved candidate is the empty string.
     */
    private void teachIn() {
        dialog = new Dialog(ZRTestRemoteActivity.this, R.style.MyDialogTheme);
        dialog.setContentView(R.layout.dialog_binary);
        dialog.setTitle(getResources()
                .getString(R.string.ZRTestRemoteActivity_GeneratingNewRemoteForLearnIn));
        // Only the dialog's two buttons can close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.cancel).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();

                        overridePendingTransition(R.anim.hold,
                                R.anim.slide_out);
                        Crashlytics.log(Log.INFO, TAG, "teachIn? Cancel");
                    }
                });
        dialog.findViewById(R.id.confirm).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        Crashlytics.log(Log.INFO, TAG, "teachIn? Confirm");
                        dialog.dismiss();
                        findViewById(R.id.text_center).setVisibility(
                                View.INVISIBLE);
                        findViewById(R.id.button_next).setVisibility(
                                View.INVISIBLE);
                        popupUp.setText(getResources().getString(
                                R.string.ZRTestRemoteActivity_LearnIn));
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        AnimationSet as = new AnimationSet(true);
                        TranslateAnimation wait = new TranslateAnimation(
                                0, 1, 0, 1);
                        wait.setFillAfter(true);
                        wait
                                .setDuration(1500);
                        TranslateAnimation ta = new TranslateAnimation(
                                0, (container.getWidth()
                                - popupUp.getLeft() - popupUp
                                .getRight()) / 2, 0, popupUp2.getBottom()
                                - popupUp.getBottom());
                        ta.setFillAfter(true);
                        ta.setDuration(1000);
                        ta.setInterpolator(new AccelerateDecelerateInterpolator());
                        ScaleAnimation sa = new ScaleAnimation(
                                (float) popupUp2.getWidth()
                                        / popupUp.getWidth(),
                                1, (float) popupUp2.getHeight()
                                / popupUp.getHeight(), 1);
                        sa.setFillAfter(true);
                        as.addAnimation(wait);
                        as.addAnimation(ta);
                        as.addAnimation(sa);
                        as.setAnimationListener(new AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                popupUp.setVisibility(View.INVISIBLE);
                                onTestingComplete();

                            }
                        });
                        popupUp.startAnimation(as);

                    }
                });
        dialog.show();

    }

    /**
     * Advances one setup step per press; when testCommandError is set it leaves the screen
     * instead.
     */
    public void next(View view) {

        if (testCommandError) {
            onBackPressed();
        } else {
            switch (initStep) {
                case INIT_STEP1:
                    Crashlytics.log(Log.INFO, TAG, "INIT_STEP1");
                    // With commands present the intro label slides to the second label's spot and
                    // the step ends. The break sits inside this block, so an empty list would fall
                    // into step 2, but onCreate already flags that case as an error.
                    if (commandNames.size() > 0) {
                        initStep = INIT_STEP2;
                        TranslateAnimation ta = new TranslateAnimation(
                                0, (container.getWidth()
                                - popupUp.getLeft() - popupUp
                                .getRight()) / 2, 0, popupUp2.getBottom()
                                - popupUp.getBottom());
                        ta.setFillAfter(true);
                        ta.setDuration(1000);
                        ta.setInterpolator(new AccelerateDecelerateInterpolator());
                        ta.setAnimationListener(new AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                popupUp.setText(getResources().getString(
                                        R.string.ZRTestRemoteActivity_PointRemoteToYourDevice));
                                buttons.setEnabled(true);
                            }
                        });
                        popupUp.startAnimation(ta);
                        // Stays disabled until the slide ends, so a second press cannot start step
                        // 2 mid-animation.
                        buttons.setEnabled(false);
                        break;
                    }
                case INIT_STEP2:
                    Crashlytics.log(Log.INFO, TAG, "INIT_STEP2");
                    initStep = INIT_STEP3;
                    popupUp.clearAnimation();
                    popupUp.setVisibility(View.INVISIBLE);
                    findViewById(R.id.text_center).setVisibility(View.INVISIBLE);
                    findViewById(R.id.button_next).setVisibility(View.INVISIBLE);
                    AnimationSet upThenDownAnimSet = new AnimationSet(true);
                    upThenDownAnimSet.setInterpolator(new LinearInterpolator());
                    upThenDownAnimSet.setFillAfter(true);
                    // The phone rises 75 dp over the first 500 ms and drops 50 dp over the next
                    // 500 ms, ending 25 dp above its start. Over the same second the device
                    // shrinks to 70% about a point 80% down its height.
                    TranslateAnimation ta1 = new TranslateAnimation(
                            0, 0, 0, ZRUtility.dip2px(this, -75) + 0);
                    ta1.setDuration(500);
                    TranslateAnimation ta2 = new TranslateAnimation(
                            0, 0, 0, ZRUtility.dip2px(this, 50) + 0);
                    ta2.setDuration(500);
                    ta2.setStartOffset(500);
                    upThenDownAnimSet.addAnimation(ta1);
                    upThenDownAnimSet.addAnimation(ta2);
                    float ratio = 0.7f;
                    ScaleAnimation sa = new ScaleAnimation(1.0f, ratio, 1.0f, ratio,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.8f);
                    sa.setDuration(1000);
                    sa.setFillAfter(true);
                    deviceImage.startAnimation(sa);
                    phoneImage.startAnimation(upThenDownAnimSet);
                    upThenDownAnimSet.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            repeatLabel.setVisibility(View.VISIBLE);
                            repeatSlider.setVisibility(View.VISIBLE);
                            // Testing begins only once the phone has settled, and the signal-boost
                            // slider appears at the same moment.
                            analyze();
                        }
                    });
                    break;
                // Step 3 and any later press only log.
                case INIT_STEP3:
                default:
                    Crashlytics.log(Log.INFO, TAG, "INIT_STEP3");
            }
        }
    }

    /**
     * The back key goes through back() so it uses the same slide-out transition.
     */
    @Override
    public void onBackPressed() {
        back(null);
    }

    /**
     * Closes the screen with the slide-out transition; the error path in next() and the no-match
     * dialog's cancel also end here.
     */
    public void back(View view) {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out);
    }

    /**
     * Sends the code for the current command and model, then slides popupDown down to popupDown2's
     * row to ask whether the device reacted.
     */
    @SuppressLint("NewApi")
    public void testCommand(View view) {
        // Without the IR hardware attached, only a toast is shown and nothing is sent.
        if (!ZRIRDevice.attached()) {
            Toast.makeText(
                    this,
                    getResources().getString(
                            R.string.ZRTestRemoteActivity_PleasePlugInYourZmartRemote),
                    Toast.LENGTH_LONG).show();
        } else {

            test();
            flashAnimation.cancel();
            buttons.requestFocus();
            buttons.requestFocusFromTouch();
            popupDown.setText(getResources().getString(
                    R.string.ZRTestRemoteActivity_DidTheDeviceReactToTheCommand));
            popupDown2.clearAnimation();
            popupDown2.setVisibility(View.INVISIBLE);
            // The offset comes from the layout at the first call and is reused on every later
            // call.
            if (downAnimation == null) {
                downAnimation = new TranslateAnimation(0, 0, 0, popupDown2
                        .getBottom()
                        - popupDown.getBottom());
                downAnimation.setDuration(500);
                downAnimation.setFillAfter(true);
                downAnimation.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Once the question is in place the yes/no row appears, the signal stops,
                        // and the test button stays disabled until analyze() enables it for the
                        // next pair.
                        buttons.setVisibility(View.VISIBLE);
                        buttons.setEnabled(true);
                        signal.stop();
                        image_signal.setVisibility(View.INVISIBLE);
                        button.setClickable(false);
                        button.setEnabled(false);
                        stopIRSignal();
                    }
                });
            }
            image_signal.setVisibility(View.VISIBLE);
            signal.start(); // AnimationDrawable

            popupDown.startAnimation(downAnimation);
        }
    }

    /**
     * Rejects the current model by moving it from validModels to eliminatedModels. Both indexes
     * reset, so analyze() restarts from the first command and skips this model from now on.
     */
    public void no(View view) {
        Crashlytics.log(Log.INFO, TAG, "no");
        buttons.setVisibility(View.INVISIBLE);
        validModels.remove(currentModel);
        eliminatedModels.add(currentModel);
        modelIndex = 0;
        commandIndex = 0;
        analyze();
    }

    /**
     * Confirms the current model, adding it only once, and moves to the next command; analyze()
     * then skips any command none of whose models are valid.
     */
    public void yes(View view) {
        Crashlytics.log(Log.INFO, TAG, "yes");
        buttons.setVisibility(View.INVISIBLE);
        if (!validModels.contains(currentModel)) {
            validModels.add(currentModel);
        }
        commandIndex += 1;
        modelIndex = 0;
        analyze();
    }

    /**
     * Sends the CodeLinkID at modelIndex in the current command's list. analyze() used the same
     * index when it set currentModel, so the code sent matches the model being asked about.
     */
    private void test() {
        ArrayList<Hashtable> models = (ArrayList<Hashtable>) commandsSet
                .get(currentCommand);
        String code = (String) models.get(modelIndex).get("CodeLinkID");
        Crashlytics.log(Log.INFO, TAG, "test code: " + code);
        irDevice.delegate = this;

        // Flipped before every send, so back-to-back sends differ in this bit; analyze() resets it
        // to true, so the first send of each new pair uses false.
        irDevice.toggleBit = !irDevice.toggleBit;
        // On an exact type-name match the code gets a fixed four-character prefix and is sent
        // once, with no repeats.
        if (typeName.equals("Zmart Switch")) {
            irDevice.repeated = false;
            irDevice.numRepeats = 0;
            irDevice.IRSend(new ZRIRCode("Z001" + code));
        } else {
            // Brands outside the repeat list send only the slider's extra repeats; listed brands
            // send repeated with 3 more. With the slider at 2, that gives 2 or 5 repeats.
            if (!brandsNeedRepeats.contains(brandName.toUpperCase(Locale.US))) {
                irDevice.repeated = false;
                irDevice.numRepeats = 0 + extraRepeatCount;
                irDevice.IRSend(new ZRIRCode(code));
            } else {
                irDevice.repeated = true;
                irDevice.numRepeats = 3 + extraRepeatCount;
                irDevice.IRSend(new ZRIRCode(code));
            }
        }
        // The icon keeps blinking until the animation ending testCommand() or repeat() stops it.
        image_signal.setVisibility(View.VISIBLE);
        signal.start();
    }

    /**
     * Only listed brands have an ongoing repeated send to stop. Before IRStopSend the calling
     * thread waits 800 ms below SDK 9, 500 ms below 11, and 100 ms otherwise.
     */
    private void stopIRSignal() {
        if (brandsNeedRepeats.contains(brandName.toUpperCase(Locale.US))) {
            try {
                if (ZRUtility.sdk < 9) {
                    Thread.sleep(800);
                } else if (ZRUtility.sdk < 11) {
                    Thread.sleep(500);
                } else {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            irDevice.IRStopSend();
        }
    }

    /**
     * Resends the current code without moving to a new pair; popupDown bounces 30 px up and back
     * from its lowered spot while the yes/no row is disabled.
     */
    public void repeat(View view) {
        Crashlytics.log(Log.INFO, TAG, "repeat");
        if (!ZRIRDevice.attached()) {
            Toast.makeText(
                    this,
                    getResources().getString(
                            R.string.ZRTestRemoteActivity_PleasePlugInYourZmartRemote),
                    Toast.LENGTH_LONG).show();
        } else {
            test();
            // Both Y values start from downAnimation's lowered offset, so the bounce begins where
            // the question already sits.
            TranslateAnimation jumpAnimation = new TranslateAnimation(0,
                    0, popupDown2.getBottom() - popupDown.getBottom(),
                    popupDown2.getBottom() - popupDown.getBottom() - 30);
            jumpAnimation.setDuration(500);
            jumpAnimation.setRepeatCount(1);
            jumpAnimation.setRepeatMode(Animation.REVERSE);
            jumpAnimation.setFillAfter(true);

            jumpAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    buttons.setClickable(false);
                    buttons.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }

                    }, 100);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    buttons.setClickable(true);
                    buttons.setEnabled(true);
                    signal.stop();
                    image_signal.setVisibility(View.INVISIBLE);
                }
            });
            popupDown.startAnimation(jumpAnimation);
        }
    }

    @SuppressLint("NewApi")
    void analyze() {
        while (true) {
            if (commandIndex < commandNames.size()) {
                if (validModels.size() > 0) {
                    // The command at commandIndex is checked; currentCommand still names the
                    // command of the previous pass here and is only updated after this filter.
                    ArrayList<Object> models = (ArrayList<Object>) commandsSet
                            .get(commandNames.get(commandIndex));

                    boolean filterFlag = false;
                    for (Object m : models) {
                        Hashtable<String, String> model = (Hashtable<String, String>) m;
                        for (String validModel : validModels) {
                            if (model.get("CodeSetID").equals(validModel)) {
                                filterFlag = true;
                            }
                        }
                    }
                    if (!filterFlag) {
                        commandIndex += 1;
                        continue;
                    }

                }

                currentCommand = commandNames.get(commandIndex);
            } else {
                if (validModels.size() == 0) {
                    final Dialog dialog = new Dialog(
                            ZRTestRemoteActivity.this, R.style.MyDialogTheme);
                    dialog.setContentView(R.layout.dialog_binary);
                    dialog.setTitle(getResources()
                            .getString(
                                    R.string.ZRTestRemoteActivity_NoDevicesMatchedTryAgain));
                    Crashlytics.log(Log.INFO, TAG, "no device matched, try again?");
                    dialog.findViewById(R.id.cancel).setOnClickListener(
                            new OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    onBackPressed();
                                    Crashlytics.log(Log.INFO, TAG,
                                            "will not try again");
                                }
                            });

                    dialog.findViewById(R.id.confirm).setOnClickListener(
                            new OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // A retry clears both lists, so every model is tried again
                                    // from the first command and the bar drops back to 10%.
                                    validModels.clear();
                                    eliminatedModels.clear();
                                    commandIndex = 0;
                                    modelIndex = 0;
                                    currentCommand = commandNames
                                            .get(commandIndex);
                                    progress.setProgress(10);
                                    analyze();
                                    Crashlytics.log(Log.INFO, TAG, "yes, try again");
                                }
                            });

                    // Neither outside taps nor the back key close it, so one of its two buttons
                    // must be pressed.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    onTestingComplete();
                }
                return;
            }
            // Example with commands Power and Mute and models A and B: a no on A for Power resets
            // both indexes, A is skipped, and B is tried for Power. A yes then moves to Mute,
            // which is used only if its list contains B.
            ArrayList<Object> models = (ArrayList<Object>) commandsSet
                    .get(currentCommand);
            // Past the end of this command's list, so the next command is tried from its first
            // model.
            if (modelIndex >= models.size()) {
                modelIndex = 0;
                commandIndex += 1;
                continue;
            }
            currentModel = (String) ((Hashtable) models.get(modelIndex)).get("CodeSetID");
            // Eliminated models are skipped one index at a time; the first model not eliminated
            // ends the loop.
            if (eliminatedModels.size() > 0) {
                boolean filterFlag = false;
                for (String eliminatedModel : eliminatedModels) {
                    if (eliminatedModel.equals(currentModel)) {
                        filterFlag = true;
                    }
                }
                if (filterFlag) {
                    modelIndex += 1;
                    continue;
                } else {
                    break;
                }
            } else
                break;
        }

        // Resetting here fixes the bit used by the first send of the new pair, since test() flips
        // it before each send.
        irDevice.toggleBit = true;
        this.modelNameLabel.setVisibility(this.isZmartSwitch ? View.VISIBLE
                : View.INVISIBLE);
        if (this.isZmartSwitch) {
            // For switch types the label shows only the last character of the CodeSetID, so an ID
            // ending in 4 shows "Testing Code: 4".
            String modelName = this.currentModel
                    .substring(this.currentModel.length() - 1);
            this.modelNameLabel.setText("Testing Code: " + modelName);
        }
        double newProgress;
        // When only one model is not yet eliminated, progress counts all available models as done
        // plus the command's position; otherwise it counts only eliminated models. With 3 models
        // and 4 commands, 1 eliminated gives 1/7, shown as 22, and 2 eliminated at command index 2
        // gives 5/7, shown as 74.
        if (eliminatedModels.size() == availableModels.size() - 1) {
            newProgress = (commandNames.indexOf(currentCommand) + availableModels
                    .size())
                    / (double) (availableModels.size() + commandNames.size());

        } else {
            newProgress = eliminatedModels.size()
                    / (double) (availableModels.size() + commandNames.size());
        }
        // Maps 0..1 onto 10..100%, so the bar never drops below the 10% set in onCreate.
        newProgress = 0.1 + 0.9 * newProgress;
        progress.setProgress((int) (100 * newProgress));

        button.setText(currentCommand);
        button.setClickable(true);
        button.setEnabled(true);
        popupDown.clearAnimation();
        popupDown.setVisibility(View.INVISIBLE);

        // On the first pass popupDown2 is placed at popupDown's row straight away and the button
        // animates; on later passes upAnimation carries popupDown2 there from its own position.
        if (upAnimation == null) {
            upAnimation = new TranslateAnimation(0, 0, 0, popupDown
                    .getBottom()
                    - popupDown2.getBottom());
            upAnimation.setFillAfter(true);
            upAnimation.setDuration(500);
            upAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    button.startAnimation(shrinkAndGrowAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // SDK 11 and later move the view with setTranslationY; older ones hold the offset with
            // a zero-length fillAfter animation.
            if (ZRUtility.sdk >= 11) {
                popupDown2.setTranslationY(popupDown.getBottom()
                        - popupDown2.getBottom());
                popupDown2.setVisibility(View.VISIBLE);
                button.startAnimation(shrinkAndGrowAnimation);
            } else {
                destinationYforPopUpToStepOneButton = popupDown.getBottom()
                        - popupDown2.getBottom();

                popupDown2.setVisibility(View.VISIBLE);
                // On this path the button animation starts now and starts again when the hold
                // animation ends.
                button.startAnimation(shrinkAndGrowAnimation);
                TranslateAnimation ta = new TranslateAnimation(0, 0,
                        destinationYforPopUpToStepOneButton,
                        destinationYforPopUpToStepOneButton);
                ta.setFillAfter(true);
                ta.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        popupDown2.setVisibility(View.VISIBLE);
                        button.startAnimation(shrinkAndGrowAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                popupDown2.startAnimation(ta);
            }

        } else {
            // translationY is reset first because upAnimation's offset already carries the label
            // from its layout position to popupDown's row; an old translation would be added on
            // top.
            if (ZRUtility.sdk >= 11) {
                popupDown2.setTranslationY(0);
                popupDown2.startAnimation(upAnimation);
            } else {
                TranslateAnimation ta = new TranslateAnimation(0, 0, 0, 0);
                ta.setFillAfter(true);
                ta.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        popupDown2.startAnimation(upAnimation);
                    }
                });
                popupDown2.startAnimation(ta);
            }
        }
    }

    /**
     * Saves the new remote off the UI thread and then makes one of the two inception() calls. The
     * execute() arguments are ignored and the candidate is read again from validModels; switch
     * types name the remote after the candidate, others after the brand.
     */
    private class CreateConfigTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            String candidate = "";
            if (validModels != null && validModels.size() > 0) {
                candidate = validModels.get(0);
            }

            ZRRoomRemoteController.createNewRemoteForRoom(ZRTestRemoteActivity.this, ZRTestRemoteActivity.this.brandName, isZmartSwitch ? candidate : ZRTestRemoteActivity.this.brandName, ZRTestRemoteActivity.this.reducedType,
                    ZRTestRemoteActivity.this.brandName, ZRTestRemoteActivity.this.typeName, candidate, room, extraRepeatCount);

            // onPostExecute never reads the result, so null is returned.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            inception();
        }
    }

    /**
     * Shared end point for testing, learn-in and the single-model shortcut. It hides the testing
     * controls, fills the bar, starts the save task, and grows popupUp2 to 1.5× over 3 s before
     * the closing animation.
     */
    public void onTestingComplete() {

        final String candidate;

        // A missing or empty validModels gives an empty candidate, as in learn-in.
        if (validModels == null || validModels.size() <= 0) {
            candidate = "";
        } else {
            candidate = validModels.get(0);
        }

        repeatSlider.setVisibility(View.INVISIBLE);
        repeatLabel.setVisibility(View.INVISIBLE);
        progress.setProgress(100);
        button.setVisibility(View.INVISIBLE);
        buttons.setVisibility(View.INVISIBLE);
        popupDown.clearAnimation();
        popupDown.setVisibility(View.INVISIBLE);
        popupUp2.setVisibility(View.VISIBLE);
        testCompleteProgressBar.setVisibility(View.VISIBLE);
        new CreateConfigTask().execute(candidate, brandName, typeName);

        float ratio = 1.5f;
        ScaleAnimation sa = new ScaleAnimation(1, ratio, 1,
                ratio, ScaleAnimation.RELATIVE_TO_SELF,
                0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        sa.setFillAfter(true);
        sa.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                animationUponTestingComplete();

            }
        });
        sa.setDuration(3000);
        popupUp2.startAnimation(sa);

    }

    /**
     * Plays the closing sequence on the UI thread and, when it ends, makes the other inception()
     * call.
     */
    public void animationUponTestingComplete() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final ScaleAnimation remoteScaleAnimation = new ScaleAnimation(
                        0, 1.2f, 0, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                remoteScaleAnimation.setDuration(1500);
                remoteScaleAnimation.setFillAfter(true);
                remoteScaleAnimation.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        remoteImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                AnimationSet as = new AnimationSet(true);
                as.setFillAfter(true);
                // Holding 1.5× for 2 s keeps the label at the size the earlier animation left it,
                // because starting this set replaces that animation's fill.
                ScaleAnimation sa2 = new ScaleAnimation(1.5f, 1.5f, 1.5f, 1.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                sa2.setFillAfter(true);
                sa2.setDuration(2000);

                sa2.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        popupUp2.setText(getResources().getString(
                                R.string.ZRTestRemoteActivity_ProcessCompleted));
                        // The remote picture appears and grows from nothing to 1.2× about its
                        // centre over 1.5 s, alongside the completion text.
                        remoteImage.startAnimation(remoteScaleAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                as.addAnimation(sa2);
                // The label rises 30 px from 2000 ms to 4500 ms, so the set, and its inception()
                // call, end 4.5 s after it starts.
                TranslateAnimation ta = new TranslateAnimation(0, 0,
                        0, -30);
                ta.setDuration(2500);
                ta.setStartOffset(2000);
                as.addAnimation(ta);

                as.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        testCompleteProgressBar.setVisibility(View.INVISIBLE);
                        popupUp2.setText(getResources().getString(
                                R.string.ZRTestRemoteActivity_ProcessCompleted));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        inception();
                    }
                });

                popupUp2.startAnimation(as);
            }
        });
    }

    // Opens the remote grid on the second call, once both the config task and the completion animation are done.
    public synchronized void inception() {
        if (finishable) {
            Intent intent = new Intent(ZRTestRemoteActivity.this,
                    ZRRemoteGridActivity.class);
            // A nonzero learn-in flag tells the grid through createdOtherRemote that this remote
            // was created by the learn-in flow.
            if (isLearnIn != 0) {
                intent.putExtra("createdOtherRemote", true);
            }
            // CLEAR_TOP brings an existing grid activity in the task forward and closes the
            // activities above it, including this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
        } else {
            finishable = true;
        }
    }

    /**
     * test() registers this activity as the device's delegate, but each of these callbacks has an
     * empty body, so send and learn results do not affect this screen.
     */
    @Override
    public void IRDeviceLearnedDidSuccessful(ZRIRCode IRCode) {
    }

    @Override
    public void IRDeviceLearnedDidFail(Error error) {
    }

    @Override
    public void IRDeviceSendDidFinished(ZRIRCode IRCode) {
    }

    @Override
    public void IRDeviceSendDidFail(ZRIRCode IRCode) {
    }

    @Override
    public void IRDeviceIsReceivingSignal(boolean bReceiving) {
    }

    @Override
    public void IRDeviceSendDidFail(ZRIRCode IRCode, String strMsg) {
    }

}
