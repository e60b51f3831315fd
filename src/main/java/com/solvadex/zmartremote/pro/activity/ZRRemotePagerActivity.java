/*
 * Shows every remote of one room as a swipeable page and turns button touches into infrared sends
 * through the remote on the current page. onCreate reads the room and remote indexes from the
 * launching intent and builds a pager. Each page's fragment inflates that remote's panel image and
 * button layout by resource name, then wires every button to either a one-shot or a held-button
 * touch handler. The touch handlers set repeat options on the remote's IR device, make this
 * activity the remote's delegate and send the button's tag as the key. The remote then calls back
 * on finish or failure, which stops the status animation or shows a short popup. The static list
 * and activity reference are shared with the static fragment class, so onCreate must run before
 * any fragment view is built.
 */
package com.solvadex.zmartremote.pro.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.domain.ZRIRCode;
import com.solvadex.zmartremote.pro.domain.ZRIRDevice;
import com.solvadex.zmartremote.pro.domain.ZRRemote;
import com.solvadex.zmartremote.pro.domain.ZRRemoteDelegate;
import com.solvadex.zmartremote.pro.domain.ZRRoom;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;
import com.solvadex.zmartremote.pro.domain.ZRUserAccountManager;
import com.solvadex.zmartremote.pro.util.ZRUtility;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ZRRemotePagerActivity extends ZRFragmentActivity implements ZRRemoteDelegate {
	private final static String TAG = "ZRRemotePagerActivity";
	private RemotePagerAdapter adapter;
	private ViewPager mViewPager;
	private ZRRoom room;
	/**
	 * Static so RemoteFragment, a static nested class, can read the remote for its page position;
	 * each onCreate replaces it with the room's list.
	 */
	private static List<ZRRemote> mList;
	/**
	 * Static reference the fragments use to resolve resource ids and attach touch listeners to
	 * their buttons.
	 */
	private static ZRRemotePagerActivity mContext;

	private TextView title;
	private int roomIndex;
	private int remoteIndex;
	private ImageView irStatus;
	/**
	 * Two-frame looping animation shown on irStatus while a send is in progress.
	 */
	private AnimationDrawable signal;
	/**
	 * Read and written only inside the synchronized signalFlash and signalClear, so start and stop
	 * are posted only when the state actually changes.
	 */
	private boolean isFlashing = false;
	private TextView popupMsgView;
	/**
	 * True while a swipe is being dragged; both touch handlers ignore presses then, so a swipe
	 * does not fire a key.
	 */
	private boolean isDragging = false;
	/**
	 * Tag of the last button sent; remoteSendDidFail matches failures against it, and swipes reset
	 * it to null so a late failure from the previous page shows no popup.
	 */
	private String lastSentIRCode = null;
	private ZRRemote remote;
	/**
	 * Upper-cased brand names whose presses are sent with repeats and stopped on release.
	 */
	private ArrayList<String> brandsNeedRepeats;
	/**
	 * Button tags that get the held-button handler; static so RemoteFragment can read it while
	 * wiring buttons.
	 */
	private static ArrayList<String> continuousDownButtons;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zrremotepager);

		mContext = this;
		title = (TextView) findViewById(R.id.title_menu_bar);

		// getExtras() must not be null, so the launching intent has to carry both indexes.
		roomIndex = getIntent().getExtras().getInt("roomIndex");
		remoteIndex = getIntent().getExtras().getInt("remoteIndex");

		room = ZRRoomRemoteController.getRoom(this, roomIndex);

		mList = room.getRemoteList();

		adapter = new RemotePagerAdapter(getSupportFragmentManager(), mList);
		rootView = findViewById(R.id.zrremotepager);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(adapter);
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {
						if (state == ViewPager.SCROLL_STATE_IDLE) {
							isDragging = false;
						} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
							isDragging = true;
							lastSentIRCode = null;
							popupMsgView.setVisibility(View.INVISIBLE);
							signalClear();

						} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
							isDragging = false;
							lastSentIRCode = null;
							popupMsgView.setVisibility(View.INVISIBLE);
							signalClear();

							remoteIndex = mViewPager.getCurrentItem();
							remote = room.getRemote(remoteIndex);
							if (remote != null) {
								remote.delegate = null;
								remote.stopSend();
							}

						}

					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						remoteIndex = position;
						// Also set when a restored pager reselects its page, which is not a swipe.
						remote = room.getRemote(position);
						title.setText(adapter
								.getPageTitle(position));
					}

				});
		// The listener only runs when the selected item changes, so for index 0 the title is set
		// directly below.
		mViewPager.setCurrentItem(remoteIndex);
		if (remoteIndex == 0) {
			title.setText(adapter.getPageTitle(0));
		}
		// If setCurrentItem already triggered onPageSelected, remote is that page's remote; it is
		// detached and stopped before being fetched again.
		if (remote != null) {
			remote.delegate = null;
			remote.stopSend();
		}
		remote = room.getRemote(remoteIndex);
		popupMsgView = (TextView) findViewById(R.id.popupMsgView);
		irStatus = (ImageView) findViewById(R.id.irstatus);
		// Frames alternate every 100 ms and loop until signalClear stops them.
		signal = new AnimationDrawable();
		signal.addFrame(getResources().getDrawable(R.drawable.irstatus0), 100);
		signal.addFrame(getResources().getDrawable(R.drawable.irstatus1), 100);
		signal.setOneShot(false);

		irStatus.setImageDrawable(signal);
		irStatus.setVisibility(View.INVISIBLE);
		popupMsgView.setVisibility(View.INVISIBLE);

		// Entries are compared with equals against button tags and against the remote brand
		// upper-cased with Locale.US.
		brandsNeedRepeats = new ArrayList<String>();
		continuousDownButtons = new ArrayList<String>();
		brandsNeedRepeats.add("SONY");
		continuousDownButtons.add("VOLUME UP");
		continuousDownButtons.add("VOLUME DOWN");
	}

	@Override
    protected void onResume() {
        super.onResume();
        AdWhirlLayout ad = (AdWhirlLayout) this.findViewById(R.id.ad);
        if(ad != null){
	        // Caps the ad at 52 dp in pixels and removes it from the root layout once the account
	        // has ads removed; the null check keeps a later resume harmless after removal.
	        ad.setMaxHeight(ZRUtility.dip2px(this, 52));
	        if(ZRUserAccountManager.adRemoved(this)){
	        	((ViewGroup)rootView).removeView(ad);
	        }
        }
    }

	public static class RemoteFragment extends Fragment {
		public int position;

		public Fragment newInstance() {
			return new RemoteFragment();
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment, container, false);
			// A fragment the system restores is built anew, so its position comes from its arguments.
			position = getArguments().getInt("position");
			String remoteType = mList.get(position).getType();
			ImageView remoteImage = (ImageView) v
					.findViewById(R.id.remotepanel);
			ImageView remoteImage2 = (ImageView) v
					.findViewById(R.id.remotepanel2);
			// Looks for "remote_<type>1"; if it exists the panel uses two images, "remote_<type>1"
			// and "remote_<type>2", otherwise the single drawable "remote_<type>" is used.
			int imageId = mContext.getIdentifier(remoteType, "drawable", "1");
			if (imageId > 0) {
				Drawable imagesrc = getResources().getDrawable(
						mContext.getIdentifier(remoteType, "drawable", "1"));
				Drawable imagesrc2 = getResources().getDrawable(
						mContext.getIdentifier(remoteType, "drawable", "2"));
				remoteImage.setImageDrawable(imagesrc);
				remoteImage2.setImageDrawable(imagesrc2);
			} else {
				Drawable imagesrc = getResources().getDrawable(
						mContext.getIdentifier(remoteType, "drawable"));
				remoteImage.setImageDrawable(imagesrc);
			}

			ViewGroup root = (ViewGroup) v.findViewById(R.id.frame);
			// Inflates "remote_<type>" into the frame, after the frame's existing children.
			inflater.inflate(mContext.getIdentifier(remoteType, "layout"), root);

			// The second child of the frame holds the remote's buttons
			ViewGroup buttonLayout = (ViewGroup) root.getChildAt(1);

			// Every child is cast to Button, so the layout may hold only buttons; tags listed in
			// continuousDownButtons get the held-button handler.
			for (int i = 0, count = buttonLayout.getChildCount(); i < count; i++) {
				View child = buttonLayout.getChildAt(i);

				int buttonIndex = continuousDownButtons.indexOf(child.getTag());
				if (buttonIndex != -1) {
					mContext.setOnLongClickListener((Button) child);
				} else {
					mContext.setOnTouchListener((Button) child);
				}
			}

			return v;

		}

	}

	/**
	 * Down starts a send with repeats, and up, outside or cancel calls onTouchUp, which stops it.
	 */
	public class ZRContinuousButtonTouchActions implements
			Button.OnLongClickListener, View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				if (!isDragging) {

					v.setPressed(true);
					onContinuousTouch(v);
				}

			} else {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setPressed(false);
					onTouchUp(v);
				}
			}
			// Returning false leaves the event to the button's own handling, so its pressed state
			// and clicks still work.
			return false;

		}

		public boolean onLongClick(View v) {
			if (!isDragging) {
				onContinuousTouch(v);
			}
			return false;
		}

	}

	/**
	 * One-shot handler: down sends the key once with the remote's configured repeats, release goes
	 * to onTouchUp.
	 */
	public class ZRButtonTouchActions implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				if (!isDragging) {
					v.setPressed(true);
					onTouchDown(v);
				}

			} else {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setPressed(false);
					onTouchUp(v);
				}
			}
			return false;

		}
	}

	/**
	 * Attaches the held-button touch handler; only a touch listener is set on the button.
	 */
	public void setOnLongClickListener(Button btn) {
		ZRContinuousButtonTouchActions continuousActions = new ZRContinuousButtonTouchActions();
		btn.setOnTouchListener(continuousActions);

	}

	public void setOnTouchListener(Button btn) {
		ZRButtonTouchActions touchActions = new ZRButtonTouchActions();
		btn.setOnTouchListener(touchActions);

	}

	/**
	 * Finishes with a slide-out animation; onBackPressed calls this with a null view.
	 */
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out);
	}

	// repeats last ir signal
	public boolean onContinuousTouch(View view) {
		Crashlytics.log(Log.INFO, TAG, "onContinuousTouch");

		if (!ZRIRDevice.attached()) {
			Toast.makeText(this,
					getResources().getString(R.string.ZRRemotePagerActivity_PlugInZmartRemote),
					Toast.LENGTH_LONG).show();
			Crashlytics.log(Log.INFO, TAG, "ZRIRDevice not attatched");
			return true;
		} else {
			signalFlash();

			String key = (String) view.getTag();
			Crashlytics.log(Log.INFO, TAG, key + " Continuous Touch Down");

			remote.irDevice.repeated = true;
			remote.irDevice.numRepeats = 0;
			if (ZRUtility.sdk < Build.VERSION_CODES.HONEYCOMB) {
				remote.irDevice.numRepeats = remote.irDevice.numRepeats
						+ remote.getRemoteRepeats();
			}
			remote.delegate = this;			
			lastSentIRCode = key;
			remote.sendIR(key);
		}

		return true;

	}

	/**
	 * Brands not listed send with repeated false and the remote's repeats. Listed brands send with
	 * repeated true and three extra, so a remote with 2 configured repeats sends with numRepeats
	 * 5.
	 */
	public void onTouchDown(View view) {
		Crashlytics.log(Log.INFO, TAG, "onTouchDown");

		if (!ZRIRDevice.attached()) {
			Toast.makeText(this,
					getResources().getString(R.string.ZRRemotePagerActivity_PlugInZmartRemote),
					Toast.LENGTH_LONG).show();
			Crashlytics.log(Log.INFO, TAG, "ZRIRDevice not attatched");
			return;
		} else {
			signalFlash();
			String key = (String) view.getTag();
			Crashlytics.log(Log.INFO, TAG, key + " Touch Down");

			if (brandsNeedRepeats.indexOf(remote.getBrand().toUpperCase(
					Locale.US)) == -1) {
				remote.irDevice.repeated = false;
				remote.irDevice.numRepeats = remote.getRemoteRepeats();

			} else {
				remote.irDevice.repeated = true;

				remote.irDevice.numRepeats = remote.getRemoteRepeats() + 3;
			}
			remote.delegate = this;
			lastSentIRCode = key;
			remote.sendIR(key);
		}
	}

	/**
	 * Only held buttons or listed brands are stopped. It waits 800 ms below Gingerbread, 500 ms
	 * below Honeycomb and 100 ms otherwise, blocking the calling thread, before stopSend.
	 */
	public void onTouchUp(View view) {
		int buttonIndex = continuousDownButtons.indexOf(view.getTag());
		int brandIndex = brandsNeedRepeats.indexOf(remote.getBrand()
				.toUpperCase(Locale.US));
		if (buttonIndex != -1 || brandIndex != -1) {
			// sleep a little time bigger than the duration of the code pattern
			try {

				if (ZRUtility.sdk < Build.VERSION_CODES.GINGERBREAD) {
					Thread.sleep(800);
				} else {
					if (ZRUtility.sdk < Build.VERSION_CODES.HONEYCOMB) {
						Thread.sleep(500);
					} else {
						Thread.sleep(100);
					}
				}

			} catch (InterruptedException e) {
			}
			remote.stopSend();
		}
	}

	public void onKeyClick(View view) {

	}

	/**
	 * Resources.getIdentifier returns 0 when no such resource exists; for remote "x" and index "1"
	 * it looks up "remote_x1".
	 */
	private int getIdentifier(String remote, String type, String index) {
		return this.getResources().getIdentifier("remote_" + remote + index,
				type, this.getPackageName());
	}

	private int getIdentifier(String remote, String type) {
		return this.getResources().getIdentifier("remote_" + remote, type,
				this.getPackageName());
	}

	/**
	 * Opens settings for the same room and remote with request code 1, then logs which page was
	 * open.
	 */
	public void setting(View v) {
		Intent intent = new Intent(this, ZRRemoteSettingActivity.class);
		intent.putExtra("roomIndex", roomIndex);
		intent.putExtra("remoteIndex", remoteIndex);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.slide_in_below, R.anim.hold);

		if (remote != null) {
			String msg = "about to start remote setting: "
					+ adapter.getPageTitle(remoteIndex);
			Crashlytics.log(Log.INFO, TAG, msg);
		} else {
			Crashlytics.log(Log.INFO, TAG,
					"about to start remote setting: remote is null");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK the title is re-read from the list for the current page, and RESULT_OK is
		// passed on to this activity's own caller.
		switch (resultCode) {
		case RESULT_OK:
			title.setText(adapter
					.getPageTitle(remoteIndex));
			
			this.setResult(RESULT_OK);
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		back(null);
	}

	/**
	 * Each page is a fresh RemoteFragment carrying only its index, and the fragment reads its
	 * remote from the static list. The title is "<title>-<deviceType>".
	 */
	public class RemotePagerAdapter extends FragmentPagerAdapter {
		private List<ZRRemote> list;

		public RemotePagerAdapter(FragmentManager fm, List<ZRRemote> list) {
			super(fm);
			this.list = list;
		}

		@Override
		public Fragment getItem(int index) {

			RemoteFragment fragment = new RemoteFragment();
			Bundle args = new Bundle();
			args.putInt("position", index);
			fragment.setArguments(args);
			return fragment;

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return list.get(position).getTitle() + "-"
					+ list.get(position).getDeviceType();
		}
	}

	@Override
	public void remoteLearnedDidSuccessful(ZRIRCode IRCode) {

	}

	@Override
	public void remoteLearnedDidFail(Error error) {

	}

	/**
	 * The Handler is created inside runOnUiThread, so the status is cleared on the UI thread one
	 * second after the send finishes.
	 */
	@Override
	public void remoteSendDidFinished(ZRIRCode IRCode) {
		runOnUiThread(new Runnable() {

			public void run() {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						signalClear();
					}
				}, 1000);

			}
		});

	}

	/**
	 * Only a failure of the last sent key, matched by the key or by the code name the key maps to,
	 * gets feedback. With no pronto config or no code for that name, it shows "no command
	 * assigned". A code whose original string contains "###" shows "device busy", and any other
	 * shows "invalid IR signal". Each popup hides after one second.
	 */
	@Override
	public void remoteSendDidFail(ZRIRCode IRCode) {
		if (lastSentIRCode != null && IRCode != null && IRCode.ircode != null) {

			if (lastSentIRCode.equals(IRCode.ircode)
					|| IRCode.ircode.equals(remote.getKeyMap().get(
							lastSentIRCode))) {

				signalClear();

				if (remote.prontoConfig == null
						|| remote.prontoConfig
								.getProntoCodeWithName(remote
										.getKeyMap().get(lastSentIRCode)) == null) {
					runOnUiThread(new Runnable() {
						public void run() {
							popupMsgView.setText(getResources().getString(
									R.string.ZRRemotePagerActivity_NoCommandAssigned));
							popupMsgView.setVisibility(View.VISIBLE);
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									popupMsgView.setVisibility(View.INVISIBLE);
								}
							}, 1000);
						}
					});
				} else {
					if (remote.prontoConfig
							.getProntoCodeWithName(
									remote.getKeyMap().get(lastSentIRCode))
							.originalProntoString.contains("###")) {
						runOnUiThread(new Runnable() {
							public void run() {
								popupMsgView.setText(getResources().getString(
										R.string.ZRRemotePagerActivity_DeviceBusy));
								popupMsgView.setVisibility(View.VISIBLE);
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										popupMsgView
												.setVisibility(View.INVISIBLE);
									}
								}, 1000);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								popupMsgView.setText(getResources().getString(
										R.string.ZRRemotePagerActivity_InvalidIRSignal));
								popupMsgView.setVisibility(View.VISIBLE);
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										popupMsgView
												.setVisibility(View.INVISIBLE);
									}
								}, 1000);
							}
						});
					}
				}

			}

		}

	}

	@Override
	public void irDeviceIsReceivingSignal(boolean isReceiving) {
	}
	
	@Override
	public Context requestContext() {
		return this;
	}
	
	/**
	 * Synchronized so the flag check and update are atomic between send callbacks and the UI
	 * thread; the view change itself is posted to the UI thread.
	 */
	public synchronized void signalFlash() {
		if (!isFlashing) {
			runOnUiThread(new Runnable() {
				public void run() {
					irStatus.setVisibility(View.VISIBLE);
					signal.start();
				}
			});
			isFlashing = true;

		}
	}

	/**
	 * Mirrors signalFlash: it hides and stops the animation only if it was started, so repeated
	 * clears from swipes and callbacks post nothing extra.
	 */
	public synchronized void signalClear() {
		if (isFlashing) {
			runOnUiThread(new Runnable() {
				public void run() {
					irStatus.setVisibility(View.INVISIBLE);
					signal.stop();
				}
			});
			isFlashing = false;

		}
	}


}
