/*
 * Robolectric tests for the info screen and the video and billing screens it opens, with the
 * account values written by the test before any screen is built. Each test first builds the room
 * grid, triggers its settings action, and builds the info screen from the intent the grid
 * recorded. Rows are found by text through a helper that scrolls the list until the row is laid
 * out, taps it, and returns whatever the info screen started. The tests check each row's intent,
 * the video screen's prepare and error handling, and that a failed upgrade leaves the ad views in
 * place.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.ZRTestSupport;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;
import com.solvadex.zmartremote.pro.domain.ZRUserAccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Info rows, watching a video and removing ads, behind an activation the test sets itself. */
@RunWith(RobolectricTestRunner.class)
public class ZRInfoTest {
	/**
	 * Application context for the account manager and, in the last test, for the room and remote
	 * grids.
	 */
	private Application app;
	private ZRRoomGridActivity rooms;
	private ZRInfoActivity info;

	/**
	 * The order matters: resetApp runs before the account values are written, and those values are
	 * in place before any activity is built.
	 */
	@Before
	public void setUp() {
		ZRTestSupport.resetApp();
		app = RuntimeEnvironment.getApplication();
		ZRUserAccountManager.setActivationStatus(app, 2);
		ZRUserAccountManager.setUserEmail(app, "user@mail.example");
		ZRUserAccountManager.setActivationCode(app, "A1B2-C3D4");
		rooms = Robolectric.buildActivity(ZRRoomGridActivity.class).setup().get();
		// Calls the grid's settings handler directly with a null view, so the next activity the
		// grid records is the info screen that the next line builds.
		rooms.setting(null);
		info = Robolectric.buildActivity(ZRInfoActivity.class, shadowOf(rooms).getNextStartedActivity()).setup().get();
	}

	/** Taps the row showing text (scrolling the list to it) and returns what the screen started. */
	private Intent tapRow(String text) {
		// The list recycles rows, so only the children on screen can be checked: each position is
		// selected, the looper is idled so layout attaches the rows, and the attached children are
		// compared by text.
		ListView list = info.getListView();
		for (int position = 0; position < list.getCount(); position++) {
			list.setSelection(position);
			ShadowLooper.idleMainLooper();
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView row = (TextView) list.getChildAt(i);
				if (row.getText().toString().equals(text)) {
					row.performClick();
					// Returns null when the row starts nothing, which the account rows rely on.
					return shadowOf(info).getNextStartedActivity();
				}
			}
		}
		// Reached only when no position brings a row with exactly this text on screen.
		throw new AssertionError("no row " + text);
	}

	/**
	 * Same lookup by a string resource, resolved through the info activity.
	 */
	private Intent tapRow(int stringId) {
		return tapRow(info.getString(stringId));
	}

	@Test
	public void rowsOpenWhatTheySayAndAccountRowsShow() {
		assertEquals("Version 4.1.5\nAll rights reserved.",
				((TextView) info.findViewById(R.id.verion_copyright_text)).getText().toString());

		// The share and support rows both wrap a mail intent in a chooser, so the mail itself is
		// read from the chooser's EXTRA_INTENT.
		Intent share = tapRow(R.string.ZRInfoActivity_ShareTell);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent shareMail = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", shareMail.getType());
		assertTrue(shareMail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Take a look at"));

		Intent support = tapRow(R.string.ZRInfoActivity_Support);
		assertEquals(Intent.ACTION_CHOOSER, support.getAction());
		Intent supportMail = support.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@product-site.example", supportMail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(supportMail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Version: 4.1.5"));

		// The buy and rate rows open addresses, checked through the intent's data string.
		assertEquals("http://buy.product-site.example", tapRow(R.string.ZRInfoActivity_BuyNow).getDataString());
		assertEquals("https://play.google.com/store/apps/details?id=com.solvadex.zmartremote.pro",
				tapRow(R.string.ZRInfoActivity_RateApp).getDataString());

		// Both video rows start the same video screen and differ only in the youtubeVideoId extra.
		Intent demo = tapRow(R.string.ZRInfoActivity_DemoVideo);
		assertEquals(ZRVideoViewActivity.class.getName(), demo.getComponent().getClassName());
		assertEquals("FHp4Y8vxd0s", demo.getStringExtra("youtubeVideoId"));
		assertEquals("qYIsq8fDJeA", tapRow(R.string.ZRInfoActivity_InstructionVideo).getStringExtra("youtubeVideoId"));

		assertEquals(ZRInAppBillingActivity.class.getName(),
				tapRow(R.string.ZRInfoActivity_RemoveAd).getComponent().getClassName());
		// The account rows show the label followed by the stored value and start nothing, so the
		// helper returns null.
		assertEquals(null, tapRow(info.getString(R.string.ZRInfoActivity_Email) + "user@mail.example"));
		assertEquals(null, tapRow(info.getString(R.string.ZRInfoActivity_ActivationCode) + "A1B2-C3D4"));
	}

	@Test
	public void videoPlaysFromItsAddressAfterLoadingAndAnErrorClosesIt() {
		// The video screen is built from the intent the demo row really started, so it gets that
		// row's extra.
		ZRVideoViewActivity video = Robolectric.buildActivity(ZRVideoViewActivity.class,
				tapRow(R.string.ZRInfoActivity_DemoVideo)).setup().get();
		ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoview));
		// The player's URI is built from the video id in the intent.
		assertEquals("http://127.0.0.1/video/FHp4Y8vxd0s.mp4", player.getVideoURIString());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Playback does not start until the player reports it is prepared.
		assertNotEquals(ShadowVideoView.START, player.getCurrentVideoState());

		// The shadow stores the listener the screen registered, and calling it stands in for the
		// media becoming ready: the loading dialog closes and playback starts.
		player.getOnPreparedListener().onPrepared(null);
		assertFalse(loading.isShowing());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

		ZRVideoViewActivity broken = Robolectric.buildActivity(ZRVideoViewActivity.class,
				tapRow(R.string.ZRInfoActivity_InstructionVideo)).setup().get();
		ShadowVideoView brokenPlayer = shadowOf((VideoView) broken.findViewById(R.id.videoview));
		assertEquals("http://127.0.0.1/video/qYIsq8fDJeA.mp4", brokenPlayer.getVideoURIString());
		// MediaPlayer's MEDIA_ERROR_UNKNOWN (1) with MEDIA_ERROR_IO (-1004) as the extra; the
		// screen closes its dialog, shows a toast, and finishes.
		brokenPlayer.getOnErrorListener().onError(null, 1, -1004);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(broken.getString(R.string.ZRVideoViewActivity_CannotPlay), ShadowToast.getTextOfLatestToast());
		assertTrue(broken.isFinishing());
	}

	@Test
	public void removeAdsFailsUnpaidAndTheAdsStay() {
		ZRInAppBillingActivity billing = Robolectric.buildActivity(ZRInAppBillingActivity.class,
				tapRow(R.string.ZRInfoActivity_RemoveAd)).setup().get();

		// No purchase is made under the test, so the billing screen ends in its failed state with
		// the progress bar hidden.
		assertEquals(billing.getString(R.string.ZRInAppBillingActivity_UpgradeFailed),
				((TextView) billing.findViewById(R.id.text_center)).getText().toString());
		assertEquals(View.GONE, billing.findViewById(R.id.progressBar).getVisibility());
		assertFalse(ZRUserAccountManager.adRemoved(app));

		// The remote grid reads room index 0, so a room has to exist before that grid is opened.
		ZRRoomRemoteController.addRoom(app, app.getString(R.string.title_livingroom));
		assertNotNull(Robolectric.buildActivity(ZRRoomGridActivity.class).setup().get().findViewById(R.id.ad));
		Intent remotes = new Intent(app, ZRRemoteGridActivity.class).putExtra("roomIndex", 0);
		assertNotNull(Robolectric.buildActivity(ZRRemoteGridActivity.class, remotes).setup().get().findViewById(R.id.ad));
		// A new info screen, built without an intent, still offers removal because the ad flag was
		// never set.
		info = Robolectric.buildActivity(ZRInfoActivity.class).setup().get();
		assertNotNull("the row still offers removal", tapRow(R.string.ZRInfoActivity_RemoveAd));
	}
}
