/*
 * Static logging helpers that all write at error level under one shared tag, each gated on
 * IS_ENABLED.
 */
package com.renrirex.taxialocuarentaycinco.taxista.util;

import android.util.Log;

public final class AppLogger{


	/**
	 * False, so every method here returns without logging; setting it to true turns all of them on
	 * at once.
	 */
	private static final boolean IS_ENABLED = false;
	private static final String LOG_TAG = "tutaxi-taxista";
	
	private AppLogger(){
		
	}
	
	public static void logError(String message){
		if(IS_ENABLED){
			
			logWithTag(LOG_TAG, message);
		}
	}
	public static void logWebService(String message){
		if(IS_ENABLED){
			logWithTag(LOG_TAG, message);
		}
	}
	public static void logException(Exception message){
		if(IS_ENABLED){
			logWithTag(LOG_TAG, message.getMessage());
		}
	}
	public static void  logWithTag(String tag, String message){
		if(IS_ENABLED){
			Log.e(tag, message);
		}
	}
}
