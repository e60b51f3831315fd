/*
 * Shows the remotes of the room picked by the "roomIndex" extra as a grid of buttons and routes
 * taps to other screens. onCreate wires the views and an adapter whose getView builds each cell. A
 * remote cell plays a zoom animation from the tapped button and opens the pager on that remote
 * when the animation ends, while the cell at position mList.size() opens the add-device dialog.
 * Child screens are started with request code 1, and onActivityResult and onNewIntent refresh the
 * grid and pass RESULT_OK back to the caller. onNewIntent also removes a remote with a shrink
 * animation, or starts learning for a newly created blank remote.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.domain.ZRRemote;
import com.solvadex.zmartremote.pro.domain.ZRRoom;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;
import com.solvadex.zmartremote.pro.domain.ZRUserAccountManager;
import com.solvadex.zmartremote.pro.util.ZRListAdapter;
import com.solvadex.zmartremote.pro.util.ZRUtility;
import com.crashlytics.android.Crashlytics;

import java.util.List;

public class ZRRemoteGridActivity extends ZRActivity{
	private static final String TAG = ZRRemoteGridActivity.class.getName();
	
	/**
	 * Kept as a field so onActivityResult and onNewIntent can call notifyDataSetChanged after the
	 * room's remotes change.
	 */
	private ZRListAdapter<ZRRemote> adapter; 
	
	private GridView gridView;
	
	/**
	 * Created in onCreate on the main thread; onNewIntent posts the delayed learn-in launch
	 * through it.
	 */
	private Handler handler;
	
	private View rootView;
	private ImageView imageView;
	private ImageView imageViewBackground;
	private ImageView iconUp;
	private ImageView iconDown;
	private TextView title;
	

    /**
     * The room's own remote list, read by getView to tell remote cells from the add cell.
     */
    private List<ZRRemote> mList;
    
    private ZRRoom room;
    
    private LayoutInflater inflater;

    /**
     * Passed to every child screen so each one works on the same room.
     */
    private int roomIndex;
    
    /**
     * Held in a field so the dialog's button listeners can dismiss it; each showAddDeviceDialog
     * call replaces it.
     */
    private Dialog dialog;
    
    /**
     * Set from the "show_dialog" extra and cleared in onStart, so the dialog appears at most once
     * per launch.
     */
    private boolean shouldShowAddDeviceDlgOnStart = false; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_zrremotegrid);
        handler = new Handler();
        inflater = getLayoutInflater();
        
        rootView = findViewById(R.id.zrremotegrid);
        imageView = (ImageView) findViewById(R.id.expandingView);
        imageViewBackground = (ImageView) findViewById(R.id.expandingViewBackground);
        gridView = (GridView)findViewById(R.id.grid);
        
        // getExtras() must not be null here, so the starting intent has to carry extras; a missing
        // "roomIndex" key reads as 0.
        roomIndex = getIntent().getExtras().getInt("roomIndex");
        room = ZRRoomRemoteController.getRoom(this, roomIndex);
        
        mList = room.getRemoteList();
        
        title = (TextView)findViewById(R.id.title_menu_bar);
        title.setText(room.getTitle());
        
        shouldShowAddDeviceDlgOnStart = getIntent().getBooleanExtra("show_dialog", false);
        
        findViewById(R.id.button_setting).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
	            Intent intentRm = new Intent(ZRRemoteGridActivity.this,ZRRoomSettingActivity.class);
	            intentRm.putExtra("roomIndex", roomIndex);
	            // Like every child screen, this uses request code 1; onActivityResult checks only
	            // the result code.
	            startActivityForResult(intentRm, 1);
	            overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
	            Crashlytics.log(Log.INFO, TAG, "about to start room setting");
			}
		});
        
        adapter = new ZRListAdapter<ZRRemote> (mList){

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final Button button;
				
				// Recycled buttons keep their padding and line count, so only newly inflated ones
				// need them set; text, icon and listener are reset below on every call.
				if(convertView != null)
					button = (Button)convertView;
				else{
					button = (Button) inflater.inflate(R.layout.button_room, null);
					// Negative padding of 50dp pulls the text up against the top icon, and two
					// minimum lines keep cells the same height.
					button.setCompoundDrawablePadding(ZRUtility.dip2px(ZRRemoteGridActivity.this, -50));		
					button.setMinLines(2);
				}
				
				// A position equal to the list size lies past the last remote and becomes the
				// add-device cell.
				if(position == mList.size()){
					StringBuilder sb = new StringBuilder("<br/>");
					sb.append("<font color=\"white\">").append(getResources().getString(R.string.ZRRemoteGridActivity_AddDevice)).append("<br/>").append("</font>");
					button.setText(Html.fromHtml(sb.toString()));
					button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_add), null, null);
					
					button.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							showAddDeviceDialog();
						}

					});
				}else{
					final ZRRemote remote = mList.get(position);
					button.setTag(remote.getId());
					button.setText(getDesc(remote.getTitle(), remote.getDeviceType()));
					// The icon resource is looked up by name, e.g. type "tv" gives "device_tv"; if
					// no such drawable exists, getIdentifier returns 0 and getDrawable throws.
					button.setCompoundDrawablesWithIntrinsicBounds(null,  getDrawableFromString("device_" + remote.getType()), null, null);
					
					button.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(final View v) {
							// Index 1 of getCompoundDrawables is the top drawable, the device icon
							// set above.
							imageView.setImageDrawable(((Button)v).getCompoundDrawables()[1]);
							imageView.setBackgroundColor(Color.TRANSPARENT);
							imageViewBackground.setBackgroundColor(Color.LTGRAY);
							
							AnimationSet imageViewAnimationSet = new AnimationSet(true);
							imageViewAnimationSet.setInterpolator(new LinearInterpolator());
							// ratio returns root width over image width, e.g. a 100px icon in a
							// 500px root scales by 5 to span the screen width.
							ScaleAnimation imageViewSA = new ScaleAnimation(1, ratio(imageView.getWidth(), rootView.getWidth()), 1, ratio(imageView.getWidth(), rootView.getWidth()));
							imageViewAnimationSet.addAnimation(imageViewSA);
							// Moves from the button's place in root coordinates (its grid offset
							// added to its top) to x 0 and a y that centres the scaled image, e.g.
							// root 800, scale 5, height 100 gives (800 - 500) / 2 = 150.
							TranslateAnimation imageViewTA = new TranslateAnimation(Animation.ABSOLUTE, v.getLeft(),
																Animation.ABSOLUTE, 0, 
																Animation.ABSOLUTE, v.getTop() + gridView.getTop(), 
																Animation.ABSOLUTE, (float)((rootView.getHeight() - ratio(imageView.getWidth(), rootView.getWidth())*imageView.getHeight()) / 2.0));
							imageViewAnimationSet.addAnimation(imageViewTA);
							imageViewAnimationSet.setDuration(400);
							imageViewAnimationSet.setFillAfter(true);
							// fillAfter keeps the icon at its final size until onResume clears it;
							// the pager is opened only once the zoom finishes.
							imageViewAnimationSet.setAnimationListener(new AnimationListener(){

								@Override
								public void onAnimationEnd(Animation animation) {
									imageView.setVisibility(View.INVISIBLE);
									Intent slideInActivity = new Intent(ZRRemoteGridActivity.this, ZRRemotePagerActivity.class);
									slideInActivity.putExtra("roomIndex", roomIndex);
									// The grid position doubles as the remote's index in the room,
									// which holds because remote cells come first in list order.
									slideInActivity.putExtra("remoteIndex", position);
									startActivityForResult(slideInActivity, 1);
									overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
									Crashlytics.log(Log.INFO, TAG, "remote button onClick:" + button.getText().toString());
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
									// do nothing
								}

								@Override
								public void onAnimationStart(Animation animation) {
									imageView.setVisibility(View.VISIBLE);
								}
								
							});
							
							AnimationSet imageViewBackgroundAnimationSet = new AnimationSet(true);
							imageViewBackgroundAnimationSet.setInterpolator(new LinearInterpolator());
							// The gray backdrop grows to 1.2 times the root/button ratio in each
							// axis, so it overshoots the screen, e.g. a 100px button in a 500px
							// root scales by 6.
							ScaleAnimation imageViewBackgroundSA = new ScaleAnimation(1, 1.2f * ratio(v.getWidth(), rootView.getWidth()), 1, 1.2f * ratio(v.getHeight(), rootView.getHeight()),
																				ratio(((v.getLeft() + v.getRight()) / 2), rootView.getWidth()), ratio(((v.getBottom() + v.getHeight()+ v.getBottom()) / 2), rootView.getHeight()));
							imageViewBackgroundAnimationSet.addAnimation(imageViewBackgroundSA);
							// The backdrop slides from the button's position to the root's
							// top-left corner while it grows.
							TranslateAnimation imageViewBackgroundTA = new TranslateAnimation(Animation.ABSOLUTE, v.getLeft(),
																					   Animation.ABSOLUTE, 0, 
																					   Animation.ABSOLUTE, v.getTop() + gridView.getTop(), 
																					   Animation.ABSOLUTE, 0);
							imageViewBackgroundAnimationSet.addAnimation(imageViewBackgroundTA);
							imageViewBackgroundAnimationSet.setFillAfter(true);
							
							imageViewBackgroundAnimationSet.setDuration(400);
							
							// With no image, only the light gray background colour set above is
							// drawn.
							imageViewBackground.setImageDrawable(null);
							
							// Both sets run 400ms with a linear interpolator so backdrop and icon
							// move together.
							imageViewBackground.startAnimation(imageViewBackgroundAnimationSet);
							imageView.startAnimation(imageViewAnimationSet);

						}
						
					});
					
				}
				
				return button;
			}
    	
        };
        gridView.setAdapter(adapter);
        
        iconUp = (ImageView) findViewById(R.id.iconUp);
        iconDown = (ImageView) findViewById(R.id.iconDown);
        
        iconUp.setVisibility(View.INVISIBLE);
        iconDown.setVisibility(View.INVISIBLE);
        
        // The up and down arrows show whether more cells lie above or below the visible part of
        // the grid.
        gridView.setOnScrollListener(new OnScrollListener() {
			 
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        	// do nothing;
	        }
	 
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem,
	                int visibleItemCount, int totalItemCount) {
	 
	            // Content is above when the first visible item is not item 0, or when item 0 is
	            // partly scrolled off with a negative top.
	            if (firstVisibleItem != 0) {
	            	iconUp.setVisibility(View.VISIBLE);
	            	
	            }
	            else if (view.getChildCount() > 0) {
	            	View firstView = view.getChildAt(0);
	            	
	                int top = firstView.getTop();
	                if (top < 0) {
	                	iconUp.setVisibility(View.VISIBLE);
	                }
	                else {
	                	iconUp.setVisibility(View.INVISIBLE);
	                }
	            }
	            else {
	            	iconUp.setVisibility(View.INVISIBLE);
	            }
	            
	 
	            // Content is below when items lie past the visible ones, or the last visible child
	            // extends beyond the grid's height.
	            if ((firstVisibleItem + visibleItemCount) < totalItemCount) {
	            	iconDown.setVisibility(View.VISIBLE);
	            }
	            else if (view.getChildCount() > 0) {
	            	View lastView = view.getChildAt(view.getChildCount() - 1);
	            	
	                int bottom = lastView.getBottom();
	                if (bottom > view.getHeight()) {
	                	iconDown.setVisibility(View.VISIBLE);
	                }
	                else {
	                	iconDown.setVisibility(View.INVISIBLE);
	                }
	            }
	            else {
	            	iconDown.setVisibility(View.INVISIBLE);
	            }
	        }
		});

    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	if(shouldShowAddDeviceDlgOnStart){
    		// The 500ms delay lets the screen finish appearing before the dialog opens; clearing
    		// the flag stops later onStart calls, such as a return from a child screen, from
    		// showing it again.
    		new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					showAddDeviceDialog();
				}
    		}, 500);
    		shouldShowAddDeviceDlgOnStart = false;
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Clearing the animations drops the fillAfter transforms, so the zoomed icon and gray
    	// backdrop no longer cover the grid when the user returns from the pager.
    	if(imageView != null)
    		imageView.clearAnimation();
    	
    	if(imageViewBackground!= null)
    		imageViewBackground.clearAnimation();
    	
    	AdWhirlLayout ad = (AdWhirlLayout) findViewById(R.id.ad);
    	if (ad != null) {
			// The ad is capped at 52dp, and is taken out of the root layout entirely once ads have
			// been removed for this account.
			ad.setMaxHeight(ZRUtility.dip2px(this, 52));
			if (ZRUserAccountManager.adRemoved(this))
				((ViewGroup) rootView).removeView(ad);

		}
	}
    
    /**
     * Gives the factor that turns a size of src into dest, e.g. ratio(100, 500) = 5.0; a src of 0
     * makes the float division yield Infinity or NaN.
     */
    private float ratio(int src, int dest) {
    	
    	return (float)dest / (float)src;
	}
    
    private Drawable getDrawableFromString(String s){
    	return getResources().getDrawable(getResources().getIdentifier(s, "drawable",getPackageName()));
    }
    
    /**
     * Builds two HTML lines under a leading break: the device type in white, then the title in
     * parentheses, e.g. "TV" and "Living" show as TV over (Living).
     */
    private CharSequence getDesc(String title, String remoteType){
    	StringBuilder sb = new StringBuilder("<br/>");
    	sb.append("<font color=\"white\">").append(remoteType).append("</font><br/>").append("(").append(title).append(")");
    	return Html.fromHtml(sb.toString());
    }
    
    /**
     * Finishes with a slide-out transition; onBackPressed calls this with a null view.
     */
    public void back(View v){
    	finish();
    	overridePendingTransition(R.anim.hold, R.anim.slide_out);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only RESULT_OK refreshes: the title is reread since settings may rename the room, the
    	// grid is redrawn from the shared list, and the result is passed on to this screen's
    	// caller.
    	if(resultCode == RESULT_OK){
    		title.setText(room.getTitle());
    		adapter.notifyDataSetChanged();
    		setResult(RESULT_OK);
    	}
    }
    
    /**
     * A new dialog is built on every call; both choice buttons dismiss it, then open a selection
     * screen for this room with request code 1.
     */
    private void showAddDeviceDialog(){
    	dialog = new Dialog(this,R.style.MyDialogTheme);
    	dialog.setContentView(R.layout.dialog_adddevice);
    	dialog.setTitle(getResources().getString(R.string.ZRRemoteGridActivity_AddDeviceBy));
    	
    	dialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
				
		});	
    	
    	dialog.findViewById(R.id.button_bybrand).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intentSelectBrand = new Intent(ZRRemoteGridActivity.this,ZRSelectBrandActivity.class);
				intentSelectBrand.putExtra("roomIndex", roomIndex);
	            startActivityForResult(intentSelectBrand, 1);
	            overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
	            Crashlytics.log(Log.INFO, TAG, "addRemoteByBrand button onClick");
			}
				
		});
    	
        dialog.findViewById(R.id.button_bytype).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intentSelectType = new Intent(ZRRemoteGridActivity.this,ZRSelectTypeActivity.class);
	            intentSelectType.putExtra("roomIndex", roomIndex);
	            startActivityForResult(intentSelectType, 1);
	            overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
	            Crashlytics.log(Log.INFO, TAG, "addRemoteByType button onClick");
			}
				
		});

        dialog.show();
    }
    
    
    @Override
    protected void onNewIntent(Intent intent){
    	try{
    	super.onNewIntent(intent);
    	// Any new intent counts as a change, so the caller is told to refresh whichever branch
    	// runs.
    	setResult(RESULT_OK);
    	// A "remoteIndex" extra marks a remote to delete; -1, the default, means the intent only
    	// asks for a refresh.
    	final int deletedRemoteIndex = intent.getIntExtra("remoteIndex", -1); 
    	
    	if(deletedRemoteIndex == -1){
    		adapter.notifyDataSetChanged();
    		boolean createdOtherRemote = intent.getBooleanExtra("createdOtherRemote", false);
    		if(createdOtherRemote)
    			handler.postDelayed(new Runnable(){

    				@Override
    				public void run(){
    		            Intent intentLearnIn = new Intent(ZRRemoteGridActivity.this,ZRLearnInActivity.class);
    		            intentLearnIn.putExtra("roomIndex", roomIndex);
    		            // The count minus two is taken as the index of the newest remote, the one
    		            // just before the add-device cell at the end; the 300ms delay lets the
    		            // grid redraw first.
    		            intentLearnIn.putExtra("remoteIndex", adapter.getCount() - 2);
    		            startActivityForResult(intentLearnIn, 1); 
    		            overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
    		            Crashlytics.log(Log.INFO, TAG, "about to start learnIn for new blank remote");
    				}
    			}, 300);
    	}else{
    		Animation shrinkAnimation = AnimationUtils.loadAnimation(this, R.anim.shrink);
    		final AnimationListener shrinkListener = new AnimationListener(){

				@Override
				public void onAnimationEnd(Animation animation) {
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// do nothing	
				}

				@Override
				public void onAnimationStart(Animation animation) {
		            // The room is reloaded and the remote is removed as the shrink starts; a
		            // missing remote is logged and still passed to removeRemote.
		            room =  ZRRoomRemoteController.getRoom(ZRRemoteGridActivity.this, roomIndex);
		            ZRRemote remoteToDelete = room.getRemote(deletedRemoteIndex);
		            if(remoteToDelete != null)
		            	Crashlytics.log(Log.INFO, TAG, "starting to delete remote:" + getDesc(remoteToDelete.getTitle(), remoteToDelete.getDeviceType()));
		            else
		            	Crashlytics.log(Log.INFO, TAG, "starting to delete remote: remote is null");
					ZRRoomRemoteController.removeRemote(ZRRemoteGridActivity.this, remoteToDelete);
				}
    			
    		};
    		shrinkAnimation.setAnimationListener(shrinkListener);
    		// getChildAt takes an index among the visible children, so the position is taken from
    		// the first visible cell. A remote reached by swiping in the pager may be off screen;
    		// then no cell shrinks and the remote is removed at once.
    		View cell = gridView.getChildAt(deletedRemoteIndex - gridView.getFirstVisiblePosition());
    		if(cell != null){
    			cell.startAnimation(shrinkAnimation);
    		}else{
    			// Calling the listener by hand, start then end, removes the remote and refreshes
    			// the grid without an animation.
    			shrinkListener.onAnimationStart(shrinkAnimation);
    			shrinkListener.onAnimationEnd(shrinkAnimation);
    		}
    	}
    	}catch(Exception e){
    		// Exceptions are logged to Crashlytics and swallowed, so a failed delete or refresh
    		// leaves the grid as it was rather than crashing.
    		Crashlytics.logException(e);
    	}
    	
    }
    
    @Override 
    public void onBackPressed(){
    	// System back goes through the same finish and slide-out as the on-screen back control.
    	back(null);
    }
}
