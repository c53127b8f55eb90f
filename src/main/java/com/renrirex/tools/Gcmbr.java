/*
 * Receives broadcasts and forwards each one, under a wake lock, to a service chosen at runtime.
 * Inside the package com.renrirex.taxialocuarentaycinco.taxista, it reads the service class name
 * from the application's manifest meta-data key "intent_service_push". It then re-targets the
 * incoming Intent to that component, starts it with startWakefulService and reports RESULT_OK to
 * the sender.
 */
package com.renrirex.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class Gcmbr extends WakefulBroadcastReceiver {

	public final String TAG = "___________GCMBR______________";
	private final String mKeyMetadata = "intent_service_push";
	private final String mPakage = "com.renrirex.taxialocuarentaycinco.taxista";

	@Override
	public void onReceive(Context context, Intent intent) {

		try {

			Log.v(TAG, "pakage name : " + context.getPackageName());

			// The service is looked up only in this app's own package, from the meta-data key
			// "intent_service_push".
			if (context.getPackageName().equals(mPakage) ) {
				// The target service class name is read from the manifest meta-data
				ApplicationInfo ai = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				Bundle aBundle = ai.metaData;
				// The meta-data string is used unchanged as the class name of the component.
				String intentService = aBundle.getString(mKeyMetadata);
				ComponentName comp = new ComponentName(context.getPackageName(), intentService);

				// startWakefulService keeps a wake lock held until the started service calls
				// completeWakefulIntent with this same Intent, so the device stays awake while the
				// message is handled.
				startWakefulService(context, intent.setComponent(comp));
				setResultCode(Activity.RESULT_OK);
			} else {
				ComponentName comp = new ComponentName(
						context.getPackageName(), "");
				startWakefulService(context, intent.setComponent(comp));
				setResultCode(Activity.RESULT_OK);
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.v(TAG, "NameNotFoundException : " + e.getMessage());
		}
	}

	public String getPakage() {
		return mPakage;
	}

	public String getKetMetadata() {
		return mKeyMetadata;
	}

}
