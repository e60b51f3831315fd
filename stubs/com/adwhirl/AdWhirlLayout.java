// Stand-in for the ad service's banner view: an empty frame that loads and shows no ads.
package com.adwhirl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Empty banner frame: it has nothing to show, so the height cap it is given is not kept.
 */
public class AdWhirlLayout extends FrameLayout {

	public AdWhirlLayout(Context context) {
		super(context);
	}

	public AdWhirlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxHeight(int height) {
	}
}
