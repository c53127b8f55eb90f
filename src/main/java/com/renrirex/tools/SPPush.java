/*
 * Wraps the "gcmfile" preferences that hold the push token and the app version code. The file is
 * opened with MODE_MULTI_PROCESS so that other processes of the app read the same file. Setters
 * commit synchronously and return this, which allows chained calls as in Push.
 */
package com.renrirex.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class SPPush {
	
	private final static String SHARED_PREF_NAME = "gcmfile";
	private final static String PREF_PUSH_TOKEN =  "pushToken";
	private final static String PREF_APP_VERSION =  "appVersion";
	
	private Context C;
	private SharedPreferences SP;

	public SPPush(Context c){
		C = c;
		SP = C.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Returns -1 when no version has been stored. getPushToken likewise returns an empty string
	 * when no token is set.
	 */
	public int getAppVersion(){
		return SP.getInt(PREF_APP_VERSION, -1);
	}
	public SPPush setAppVersion(int appV){
		SP.edit().putInt(PREF_APP_VERSION, appV).commit();
		return this;
	}
	
	public String getPushToken(){
		return SP.getString(PREF_PUSH_TOKEN, "");
	}
	public SPPush setPushToken(String id){
		SP.edit().putString(PREF_PUSH_TOKEN, id).commit();
		return this;
	}
	
	public void deleteSharedPreferences(){
		SP.edit().clear().commit();
	}
}
