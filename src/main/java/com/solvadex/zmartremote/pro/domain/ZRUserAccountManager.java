/*
 * Static accessors for the account state kept in the app's default SharedPreferences under four
 * keys: activation status, e-mail, activation code and the ad-removed flag. Each getter supplies a
 * default for a missing key: 0, empty strings or false. Each setter opens its own editor and
 * commits synchronously, so the value is written when the call returns.
 */
package com.solvadex.zmartremote.pro.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's account as kept in the app's default SharedPreferences: activation status
 * (2 = activated), e-mail, activation code and whether ads were removed.
 */
public class ZRUserAccountManager {
	private static final String KEY_ACTIVATION_STATUS = "activationStatus";
	private static final String KEY_USER_EMAIL = "userEmail";
	private static final String KEY_ACTIVATION_CODE = "activationCode";
	private static final String KEY_AD_REMOVED = "adRemoved";

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static int getActivationStatus(Context context) {
		// A never-activated install reads 0; the activation form stores 2 on success.
		return prefs(context).getInt(KEY_ACTIVATION_STATUS, 0);
	}

	public static void setActivationStatus(Context context, int status) {
		prefs(context).edit().putInt(KEY_ACTIVATION_STATUS, status).commit();
	}

	public static String getUserEmail(Context context) {
		// A missing e-mail reads as an empty string, never null.
		return prefs(context).getString(KEY_USER_EMAIL, "");
	}

	public static void setUserEmail(Context context, String email) {
		prefs(context).edit().putString(KEY_USER_EMAIL, email).commit();
	}

	public static String getActivationCode(Context context) {
		return prefs(context).getString(KEY_ACTIVATION_CODE, "");
	}

	public static void setActivationCode(Context context, String activationCode) {
		prefs(context).edit().putString(KEY_ACTIVATION_CODE, activationCode).commit();
	}

	public static boolean adRemoved(Context context) {
		return prefs(context).getBoolean(KEY_AD_REMOVED, false);
	}

	public static void setAdRemoved(Context context, boolean adRemoved) {
		// commit blocks until written; two setters called in a row make two separate writes.
		prefs(context).edit().putBoolean(KEY_AD_REMOVED, adRemoved).commit();
	}
}
