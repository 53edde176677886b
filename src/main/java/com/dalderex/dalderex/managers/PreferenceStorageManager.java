/*
 * Stores the user's name, token and ID, plus sound, language and notification settings, as strings
 * in the app's default shared preferences. Each setter commits at once, so a later getter sees the
 * value. The getters fall back to "" for name, token and ID, "true" for sound and notifications,
 * and "de" for language when nothing is stored. The class holds no state and takes a Context on
 * every call, so any instance reads and writes the same values.
 */
package com.dalderex.dalderex.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStorageManager {

	/**
	 * Fetched again on every call instead of cached, which lets any instance be used with any
	 * Context.
	 */
	private SharedPreferences getSharedPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public void setUserName(Context _ctx, String _user_name) {
		// commit writes synchronously and returns a success flag, which these setters ignore.
		getSharedPreferences(_ctx).edit().putString("USER_NAME_", _user_name)
				.commit();
	}

	public void setToken(Context _ctx, String _user_token) {
		getSharedPreferences(_ctx).edit().putString("USER_TOKEN_", _user_token)
				.commit();
	}

	public void setUserID(Context _ctx, String _id) {
		getSharedPreferences(_ctx).edit().putString("USER_ID_", _id).commit();
	}

	public void setUserSound(Context _ctx, String _enabled) {
		getSharedPreferences(_ctx).edit().putString("USER_SOUND_", _enabled)
				.commit();
	}

	public void setUserLanguage(Context _ctx, String _language) {
		getSharedPreferences(_ctx).edit()
				.putString("USER_LANGUAGE_", _language).commit();
	}

	public void setUserNotifications(Context _ctx, String _enabled) {
		getSharedPreferences(_ctx).edit()
				.putString("USER_NOTIFICATIONS_", _enabled).commit();
	}

	public String getUserName(Context _ctx) {
		return getSharedPreferences(_ctx).getString("USER_NAME_", "");
	}

	public String getUserToken(Context _ctx) {
		return getSharedPreferences(_ctx).getString("USER_TOKEN_", "");
	}

	public String getUserID(Context _ctx) {
		return getSharedPreferences(_ctx).getString("USER_ID_", "");
	}

	public String getUserSound(Context _ctx) {
		// Flags are stored as text; SoundManager plays sound only when this equals "true", so
		// sound stays on until another value is stored.
		return getSharedPreferences(_ctx).getString("USER_SOUND_", "true");
	}

	public String getUserLanguage(Context _ctx) {
		return getSharedPreferences(_ctx).getString("USER_LANGUAGE_", "de");
	}

	public String getUserNotifications(Context _ctx) {
		return getSharedPreferences(_ctx).getString(
				"USER_NOTIFICATIONS_", "true");
	}

	public void clearUserName(Context _ctx) {
		getSharedPreferences(_ctx).edit().remove("USER_NAME_").commit();
	}

	public void clearUserToken(Context _ctx) {
		getSharedPreferences(_ctx).edit().remove("USER_TOKEN_").commit();
	}
	
	public void clearUserID(Context _ctx) {
		getSharedPreferences(_ctx).edit().remove("USER_ID_").commit();
	}
	
	public void clearUserSound(Context _ctx) {
		getSharedPreferences(_ctx).edit().remove("USER_SOUND_").commit();
	}
	
	public void clearUserLanguage(Context _ctx) {
		getSharedPreferences(_ctx).edit().remove("USER_LANGUAGE_").commit();
	}
	
	public void clearUserNotifications(Context _ctx) {
		getSharedPreferences(_ctx).edit().remove("USER_NOTIFICATIONS_").commit();
	}

	/**
	 * Removes only name, token and ID, so sound, language and notification settings survive a
	 * logout.
	 */
	public void clearAll(Context _ctx) {
		clearUserName(_ctx);
		clearUserToken(_ctx);
		clearUserID(_ctx);
	}

}
