package com.solvadex.zmartremote.pro.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.solvadex.zmartremote.pro.R;

/**
 * Small helpers: the platform level, dp to pixels, backgrounds, and resources looked up by name.
 */
public class ZRUtility {
	/**
	 * Read once, when the class loads.
	 */
	public static final int sdk = Build.VERSION.SDK_INT;

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive results to the nearest pixel: 3 dp at density
		// 1.5 is 4.5, which gives 5.
		return (int) (dpValue * scale + 0.5f);
	}

	@SuppressWarnings("deprecation")
	public static void setBG(View view, Drawable drawable) {
		// setBackground exists only from API 16 (Jelly Bean).
		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}

	/**
	 * 0 when the app has no layout of that name.
	 */
	public static int getLayoutID(String name, Context context) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	/**
	 * 0 when the app has no drawable of that name.
	 */
	public static int getDrawableID(String name, Resources resources) {
		// Looked up under R's package name, not the context's package name.
		return resources.getIdentifier(name, "drawable", R.class.getPackage().getName());
	}
}
