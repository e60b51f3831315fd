package com.solvadex.zmartremote.pro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.util.ZRUtility;

/**
 * The test screen's big command button: an image over a label. It takes every touch itself, so
 * the OnTouchListener set on it receives the presses; the inner image button only takes focus.
 */
public class ZRImageButton extends LinearLayout {
	public ImageButton button;
	private TextView text;

	public ZRImageButton(Context context) {
		super(context);
		init(context);
	}

	public ZRImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The image is added first and the label second; tests read the label as child 1.
	 */
	private void init(Context context) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// Clickable so a press is taken on ACTION_DOWN and the release reaches this view too.
		setClickable(true);

		button = new ImageButton(context);
		// A null background leaves only the image drawn.
		ZRUtility.setBG(button, null);
		button.setFocusable(true);
		button.setFocusableInTouchMode(true);
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Returning true from ACTION_DOWN onward keeps the whole gesture from the children, so the
	 * inner ImageButton never sees a press.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	public void setImageResource(int resId) {
		button.setImageResource(resId);
	}

	public void setText(CharSequence label) {
		text.setText(label);
	}

	public void setTextColor(int color) {
		text.setTextColor(color);
	}
}
