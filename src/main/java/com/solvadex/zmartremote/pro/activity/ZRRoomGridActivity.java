/*
 * Shows the user's rooms as a grid of buttons, followed by one extra cell that opens the add-room
 * screen. Tapping a room runs a zoom animation out of its cell (animate) and, when that ends,
 * opens the remote grid for that room's index. Results and new intents from child screens drive
 * refreshes: a newly created room brings up an offer to add devices, and an intent carrying a
 * roomIndex from the room settings screen shrinks and removes that room. The static room list is
 * loaded once in onCreate and is read by the adapter, the click handlers and the result handling.
 * As the IR codes controller's delegate, the activity also shows a blocking progress dialog while
 * the database upgrades.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.adwhirl.AdWhirlLayout;
import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.domain.ZRIRCodesModelController;
import com.solvadex.zmartremote.pro.domain.ZRIRCodesModelControllerDelegate;
import com.solvadex.zmartremote.pro.domain.ZRRoom;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;
import com.solvadex.zmartremote.pro.domain.ZRUserAccountManager;
import com.solvadex.zmartremote.pro.util.ZRListAdapter;
import com.solvadex.zmartremote.pro.util.ZRUtility;
import com.crashlytics.android.Crashlytics;

import java.util.List;

public class ZRRoomGridActivity extends ZRActivity implements ZRIRCodesModelControllerDelegate {

    private static final String TAG = ZRRoomGridActivity.class.getName();

    private LayoutInflater inflater;
    private ZRListAdapter<ZRRoom> adapter;
    private ImageView imageView;
    private ImageView imageViewBackground;
    /**
     * Static, and fetched only once in onCreate, so every later refresh here just calls
     * notifyDataSetChanged and redraws whatever this same list object holds at that moment.
     */
    private static List<ZRRoom> list;
    private View rootView;
    private GridView gridView;
    private ImageView iconUp;
    private ImageView iconDown;

    /**
     * The upgrade progress dialog, kept so that databaseDidFinishUpgrading can dismiss it and a
     * second start call does not stack another one.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zrroomgrid);

        findViewById(R.id.button_back).setVisibility(View.INVISIBLE);
        ((ImageButton)findViewById(R.id.button_setting)).setImageResource(R.drawable.btn_info2);

        inflater = getLayoutInflater();
        rootView = findViewById(R.id.zrroomgrid);
        imageView = (ImageView)findViewById(R.id.expandingView);
        imageViewBackground = (ImageView)findViewById(R.id.expandingViewBackground);
        gridView = (GridView)findViewById(R.id.grid);
        // Room positions in this list are the roomIndex values passed to ZRRemoteGridActivity and
        // received back in onNewIntent, so list order is the shared index scheme.
        list = ZRRoomRemoteController.getAllRooms(this);
        iconUp = (ImageView)findViewById(R.id.iconUp);
        iconDown = (ImageView)findViewById(R.id.iconDown);
        iconUp.setVisibility(View.INVISIBLE);
        iconDown.setVisibility(View.INVISIBLE);
        // The up and down arrow icons hint that more cells lie above or below, and they are
        // recomputed on every scroll callback.
        gridView.setOnScrollListener(new OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // The up arrow shows when the first row is not item 0, or when item 0 is partly
                // scrolled off; for example, a first child with top -12 still counts as hidden
                // content.
                if (firstVisibleItem != 0) {
                    iconUp.setVisibility(View.VISIBLE);
                } else {
                    if (view.getChildCount() > 0) {
                        View firstView = view.getChildAt(0);
                        int top = firstView.getTop();
                        if (top <0) {
                            iconUp.setVisibility(View.VISIBLE);
                        } else {
                            iconUp.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        iconUp.setVisibility(View.INVISIBLE);
                    }
                }
                
                // For example, with first 0, visible 6 and total 9, 6 < 9 and the down arrow
                // shows; at the end of the list it stays only if the last child's bottom is cut
                // off by the grid's height.
                if (firstVisibleItem + visibleItemCount < totalItemCount) {
                    iconDown.setVisibility(View.VISIBLE);
                } else {
                    if (view.getChildCount() > 0) {
                        View lastView = view.getChildAt(view.getChildCount() - 1);
                        int bottom = lastView.getBottom();
                        if (bottom > view.getHeight()) {
                            iconDown.setVisibility(View.VISIBLE);
                        } else {
                            iconDown.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        iconDown.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        adapter = new ZRListAdapter<ZRRoom>(list) {

            @Override
            public Button getView(final int position, final View convertView,
                    ViewGroup parent) {

                Button button = null ;

                if (convertView != null) {
                    button = (Button)convertView;
                } else {
                    button = (Button)inflater.inflate(R.layout.button_room, null);
                    // A negative drawable padding of 30 dip pulls the two-line text up into the
                    // space under the top icon.
                    button.setCompoundDrawablePadding(ZRUtility.dip2px(ZRRoomGridActivity.this, -30));
                    button.setMinLines(2);
                }


                // A position equal to list.size(), one past the last room, is drawn as the
                // add-room cell.
                if (position == list.size()) {
                    button.setText(Html.fromHtml(getResources().getString(R.string.ZRRoomGridActivity_AddRoom ) + "<br/>"));
                    button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_add), null, null);
                    final Button button1 = button;
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(ZRRoomGridActivity.this, ZRAddRoomActivity.class);
                            // Request code 1 is shared by every child started here;
                            // onActivityResult switches only on the result code.
                            startActivityForResult(intent, 1);
                            overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
                            Crashlytics.log(Log.INFO, TAG, "add room button onClick:" + button1.getText().toString());
                        }
                    });
                } else {
                    final ZRRoom room = list.get(position);
                    button.setTag(room.getId());
                    // Shows the title with the room's remote count underneath, e.g. a room with 3
                    // remotes reads "Title" then "(3 Devices)".
                    button.setText(getDesc(room.getTitle(), room.getRemoteList().size()));
                    button.setCompoundDrawablesWithIntrinsicBounds(null, getDrawableFromString(room.getType()), null, null);
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The next screen opens only after the zoom ends, so the expanding
                            // icon covers the transition.
                            animate(position, (Button)view, new AnimationListener(){
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    imageView.setVisibility(View.INVISIBLE);
                                    Intent intent = new Intent(ZRRoomGridActivity.this, ZRRemoteGridActivity.class);
                                    intent.putExtra("roomIndex", position);
                                    startActivityForResult(intent, 1);
                                    overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
                                    Crashlytics.log(Log.INFO, TAG, "room button onClick:" + room.getTitle());
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // imageView holds the tapped cell's icon while it grows; it is
                                    // hidden again at the end and its animation is cleared in
                                    // onResume.
                                    imageView.setVisibility(View.VISIBLE);
                                }});
                        }
                    });
                }
                return button;
            }

        };

        gridView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both zoom animations use fillAfter, so without clearing them the enlarged images would
        // still cover the grid on return.
        if (imageView != null) {
            imageView.clearAnimation();
        }
        if (imageViewBackground != null) {
            imageViewBackground.clearAnimation();
        }
        AdWhirlLayout adWhirl = (AdWhirlLayout)findViewById(R.id.ad);
        if (adWhirl != null) {
            adWhirl.setMaxHeight(ZRUtility.dip2px(this, 52.0f));
            // The ad view is removed from the root for accounts with ads removed; it is looked up
            // again each resume, so a removed view is simply not found next time.
            if (ZRUserAccountManager.adRemoved(this) == true) {
                ((ViewGroup)rootView).removeView(adWhirl);
            }
        }
        // Passes this activity both as the context and as the ZRIRCodesModelControllerDelegate
        // argument, the interface whose database upgrade methods are at the end of this class.
        ZRIRCodesModelController.sharedInstance(this, this);
    }

    /**
     * Float division giving the scale that turns src into dest, e.g. ratio(120, 720) = 6.0; a src
     * of 0 yields Infinity or NaN, not an exception.
     */
    private float ratio(int src, int dest) {
        return 1.0f * dest / src;
    }

    /**
     * The room type string is used as a drawable resource name; a name with no such drawable gives
     * id 0, on which getDrawable throws Resources.NotFoundException.
     */
    private Drawable getDrawableFromString(String roomTypeString) {
        return getResources().getDrawable(getResources().getIdentifier(roomTypeString, "drawable", getPackageName()));
    }

    private CharSequence getDesc(String title, int num) {
        // The title is placed into the HTML as is, with the remote count on a second line in
        // white.
        return Html.fromHtml(title + "<br/><font color=\"white\">(" + num + " " + this.getResources().getString(R.string.ZRRoomGridActivity_Devices) + ")<font></font>");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both child screens use request code 1, so the result code alone selects the action.
        switch (resultCode) {
        case RESULT_CANCELED:
            break;
        case RESULT_OK:
            // RESULT_OK is set, for example, after a room rename, and only needs the cells
            // redrawn.
            adapter.notifyDataSetChanged();
            break;
        case ZRAddRoomActivity.RESULT_ROOM_CREATED:  //a new room was created, offer to add devices to it
            adapter.notifyDataSetChanged();
            final Dialog dialog = new Dialog(ZRRoomGridActivity.this, R.style.MyDialogTheme);
            dialog.setContentView(R.layout.dialog_binary);
            dialog.setTitle(getResources().getString(R.string.ZRRoomGridActivity_AddDeviceNow));
            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    // The new room is the last in the list, in the place of the add cell just
                    // tapped, so it is on screen; its child counts from the first visible cell.
                    final int position = list.size() - 1;//the add room button follows it
                    View child = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
                    animate(position, (Button)child, new AnimationListener(){
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            imageView.setVisibility(View.INVISIBLE);
                            // Unlike a plain room tap, this path also hides the background layer
                            // before leaving.
                            imageViewBackground.setVisibility(View.INVISIBLE);
                            Intent intent = new Intent(ZRRoomGridActivity.this, ZRRemoteGridActivity.class);
                            intent.putExtra("roomIndex", position);
                            // show_dialog asks the remote grid to open its own add-device prompt
                            // right away.
                            intent.putExtra("show_dialog", true);
                            startActivityForResult(intent, 1);
                            overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
                            Crashlytics.log(Log.INFO, TAG, "add device after room created");
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                            imageView.setVisibility(View.VISIBLE);
                            imageViewBackground.setVisibility(View.VISIBLE);
                        }});
                }
            });
            dialog.show();
            break;
        default:
        }
    }

    private void animate(int position, final Button icon, final AnimationListener listener) {
        // Index 1 of the compound drawables is the top drawable, the room icon set in getView.
        imageView.setImageDrawable(icon.getCompoundDrawables()[1]);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageViewBackground.setBackgroundColor(Color.LTGRAY);
        AnimationSet imageViewAnimationSet = new AnimationSet(true);
        imageViewAnimationSet.setInterpolator(new LinearInterpolator());
        // The foreground scales uniformly by rootWidth / imageViewWidth on both axes so the icon
        // fills the width without distortion.
        ScaleAnimation imageViewSA = new ScaleAnimation(1.0f, ratio(imageView.getWidth(), rootView.getWidth()), 
                1.0f, ratio(imageView.getWidth(), rootView.getWidth()));
        imageViewAnimationSet.addAnimation(imageViewSA);
        // Moves from the cell's position, with the grid's top offset added to turn grid
        // coordinates into root coordinates, to x 0 and a y that centers the scaled image
        // vertically: for a 720x1200 root and a 120x120 image, scale 6 gives height 720 and y =
        // (1200 - 720) / 2 = 240.
        TranslateAnimation imageViewTA = new TranslateAnimation(Animation.ABSOLUTE, icon.getLeft(), 
                Animation.ABSOLUTE, 0, 
                Animation.ABSOLUTE, icon.getTop() + gridView.getTop(), 
                Animation.ABSOLUTE, (float)(rootView.getHeight() - ratio(imageView.getWidth(), rootView.getWidth()) * imageView.getHeight()) / 2);
        imageViewAnimationSet.addAnimation(imageViewTA);
        imageViewAnimationSet.setDuration(400);
        imageViewAnimationSet.setFillAfter(true);
        // Only the foreground set carries the listener, so the caller's start and end callbacks
        // follow it; both sets last 400 ms so they finish together.
        imageViewAnimationSet.setAnimationListener(listener);

        AnimationSet imageViewBackgroundAnimationSet = new AnimationSet(true);
        imageViewBackgroundAnimationSet.setInterpolator(new LinearInterpolator());
        int[] location = {0,0};
        icon.getLocationInWindow(location);
        // The grey background grows to 1.2 times the root's size on each axis, relative to the
        // cell, and its absolute pivot point is built from ratio values of the cell's center and
        // bottom against the root's size.
        ScaleAnimation imageViewBackgroundSA = new ScaleAnimation(1.0f, ratio(icon.getWidth(), rootView.getWidth()) * 1.2f, 
                                                       1.0f, ratio(icon.getHeight(), rootView.getHeight()) * 1.2f,
                                                        ratio((icon.getLeft() + icon.getRight()) / 2, rootView.getWidth()), ratio((icon.getHeight() + icon.getBottom() * 2) / 2, rootView.getHeight()));
        imageViewBackgroundAnimationSet.addAnimation(imageViewBackgroundSA); 
        TranslateAnimation imageViewBackgroundTA = new TranslateAnimation(Animation.ABSOLUTE, icon.getLeft(), 
                                                                Animation.ABSOLUTE, 0, 
                Animation.ABSOLUTE, icon.getTop() + gridView.getTop(), 
                Animation.ABSOLUTE, 0);
        imageViewBackgroundAnimationSet.addAnimation(imageViewBackgroundTA);
        imageViewBackgroundAnimationSet.setFillAfter(true);
        imageViewBackgroundAnimationSet.setDuration(400);
        imageViewBackground.setImageDrawable(null);
        imageViewBackground.startAnimation(imageViewBackgroundAnimationSet);
        imageView.startAnimation(imageViewAnimationSet);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            // A missing extra gives -1, meaning a plain return to this screen that only needs a
            // redraw; any other value is the index of a room deleted in ZRRoomSettingActivity.
            final int deletedRoomIndex = intent.getIntExtra("roomIndex", -1);
            if (deletedRoomIndex == -1) {
                adapter.notifyDataSetChanged();
            } else {
                final Animation shrinkAnimation = AnimationUtils.loadAnimation(this, R.anim.shrink);
                shrinkAnimation.setAnimationListener(new AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        // The room is removed as soon as the shrink starts, but the grid is
                        // redrawn only when it ends, so the old cell stays visible while it
                        // shrinks.
                        ZRRoomRemoteController.removeRoom(ZRRoomGridActivity.this, deletedRoomIndex);
                    }

                    public void onAnimationRepeat(Animation animation) {}

                    public void onAnimationEnd(Animation animation) {
                        adapter.notifyDataSetChanged();   
                    }
                });
                // getChildAt counts only visible children, so the index is taken from the first
                // visible cell; the room was tapped on screen, so its child is there.
                gridView.getChildAt(deletedRoomIndex - gridView.getFirstVisiblePosition()).startAnimation(shrinkAnimation);
            }
        } catch (Exception e) {
            // Any failure here, such as getChildAt returning null, is logged to Crashlytics
            // instead of ending the activity.
            Crashlytics.logException(e);
        }
    }

    /**
     * Opens the info screen with startActivity, so it returns no result and leaves the grid
     * untouched.
     */
    public void setting(View view) {
        Intent intent = new Intent(ZRRoomGridActivity.this, ZRInfoActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
        Crashlytics.log(Log.INFO, TAG, "about to start info setting");
    }

    public void databaseDidStartUpgrading() {
        // The body runs on the UI thread through runOnUiThread, so the delegate may be called from
        // any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new dialog is made only if none is showing, so repeated start calls leave a
                // single dialog.
                if (dialog == null || dialog.isShowing() == false) {
                    dialog = ProgressDialog.show(ZRRoomGridActivity.this, 
                                                 getResources().getString(R.string.ZRRoomGridActivity_UpdatingDatabase), 
                                                 getResources().getString(R.string.ZRRoomGridActivity_PleaseWait));
                    // Neither back nor an outside tap can close it; only
                    // databaseDidFinishUpgrading does.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    Crashlytics.log(Log.INFO, TAG, "updating database");
                }
            }
        });
    }

    public void databaseDidFinishUpgrading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is kept after dismissing; the isShowing check lets a later upgrade
                // create a fresh dialog.
                if (dialog != null) {
                    dialog.dismiss();
                }
                Crashlytics.log(Log.INFO, TAG, "databaseDidFinishUpgrading");
            }
        });
    }
}
