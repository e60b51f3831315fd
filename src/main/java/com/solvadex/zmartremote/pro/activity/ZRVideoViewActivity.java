/*
 * Builds the video address by putting the extra "youtubeVideoId" into the video_url_format string,
 * then plays it in a VideoView with media controls. A cancelable loading dialog shows until the
 * player is prepared, and cancelling it closes the screen. On a player error, the dialog is
 * dismissed, a toast says the video cannot play, and the screen closes.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.solvadex.zmartremote.pro.R;
import com.crashlytics.android.Crashlytics;

/**
 * Plays the video named by the extra "youtubeVideoId", fetched from the address the
 * video_url_format setting gives, with a loading dialog until it is ready. A player error closes
 * the screen with a message.
 */
public class ZRVideoViewActivity extends ZRActivity {
	private static final String TAG = "ZRVideoViewActivity";

	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zrvideoview);

		String videoId = getIntent().getStringExtra("youtubeVideoId");
		// The id fills the placeholder of the video_url_format string resource.
		String url = String.format(getResources().getString(R.string.video_url_format), videoId);
		Crashlytics.log(Log.INFO, TAG, "video: " + url);

		final VideoView videoView = (VideoView) findViewById(R.id.videoview);
		videoView.setMediaController(new MediaController(this));

		// The two true arguments make the dialog indeterminate and cancelable. Cancelling it by
		// back finishes the screen.
		dialog = ProgressDialog.show(this, getResources().getString(R.string.ZRVideoViewActivity_Loading),
				getResources().getString(R.string.ZRVideoViewActivity_PleaseWait), true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						finish();
					}
				});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The dialog goes before playback starts, so it does not cover the first frames.
				dialog.dismiss();
				videoView.start();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Crashlytics.log(Log.INFO, TAG, "video error: " + what + " " + extra);
				dialog.dismiss();
				Toast.makeText(ZRVideoViewActivity.this, getResources().getString(R.string.ZRVideoViewActivity_CannotPlay), Toast.LENGTH_LONG).show();
				finish();
				// Returning true marks the error as handled, so VideoView does not go on to call a
				// completion listener.
				return true;
			}
		});

		// Setting the URI starts preparation, which is why both listeners are attached before this
		// line.
		videoView.setVideoURI(Uri.parse(url));
		videoView.requestFocus();
	}
}
