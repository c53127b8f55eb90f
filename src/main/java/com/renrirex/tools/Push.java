/*
 * Obtains a push registration id off the main thread and reports the outcome through an IPush
 * callback. ProcessIdPush starts an AsyncTask that first checks Play Services. It reuses a token
 * cached in SPPush, or else registers with GoogleCloudMessaging using the sender id and caches the
 * new token with the app's version code. The result code reaches the callback on the UI thread in
 * onPostExecute, and getRegId holds the id from that point on.
 */
package com.renrirex.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class Push {

	Context C;
	private IPush IPUSH;
	private String SENDER_ID = "";
	private String REGID;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Codes passed to IPush.ReponseId: 1 means a usable id exists, 0 means registration hit an I/O
	 * failure, and the negative values cover the other outcomes.
	 */
	public static final int RESP_IOEXCEPTION  =  0;
	public static final int RESP_WORKOK = 1;
	public static final int RESP_NAMENOTFOUNDEXCEPTIONS = -2;
	public static final int RESP_NOTSUPPORTED = -3;
	public static final int RESP_ERROPLAYSERVICE = -4;
	public static final int RESP_EMPTYTOKEN = -5;

	public Push(Context c, String senderid, IPush ipush) {

		C = c;
		SENDER_ID = senderid;
		IPUSH = ipush;
	}

	public void ProcessIdPush(){
		registerInBackground();
	}

	public String getRegId(){
		return REGID;
	}

	// ----------------------------------------------------------------------//
	// ------------------PRIVATE FUNCTION------------------------------------//
	// ----------------------------------------------------------------------//

	private void registerInBackground() {

		new AsyncTask<Object, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Object... params) {
				Integer response;
				try {

					int respuesta = checkPlayServices();
					if (respuesta == RESP_WORKOK) {
						// A cached token skips registration, so later calls make no network
						// request.
						REGID = getRegistrationId();
						if (REGID.isEmpty()) {

							GoogleCloudMessaging gcm = GoogleCloudMessaging
									.getInstance(C);

							REGID = gcm.register(SENDER_ID);
							Log.v("_________________REGID", ": "
									+ (REGID == null ? "null" : "<redacted>"));
							Log.v("__________________SENDERID ", " : "
									+ SENDER_ID);

							if (REGID.isEmpty()) {
								response = RESP_EMPTYTOKEN;
							} else {
								// The token and current version code are stored together in the
								// "gcmfile" preferences, chained through SPPush's fluent setters.
								new SPPush(C)
								.setPushToken(REGID)
								.setAppVersion(getAppVersion());
								response = RESP_WORKOK;
							}
						} else {
							response = RESP_WORKOK;
						}

					} else {
						response = respuesta;
					}

				} catch (IOException ex) {

					// Within this block only gcm.register throws IOException, so this code means
					// the registration request itself failed.
					response = RESP_IOEXCEPTION;
				}

				return response;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Runs on the UI thread after doInBackground, so the callback may touch views
				// directly.
				IPUSH.ReponseId(result);
			}

		}.execute(null, null, null);

	}

	/**
	 * Maps Play Services availability to result codes: SUCCESS gives RESP_WORKOK, an error the
	 * user can resolve gives RESP_ERROPLAYSERVICE, and any other error gives RESP_NOTSUPPORTED.
	 */
	private int checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(C);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				return RESP_ERROPLAYSERVICE;
			} else {
				return RESP_NOTSUPPORTED;
			}
		}
		return RESP_WORKOK;
	}

	private String getRegistrationId() {

		String GcmRegId = new SPPush(C).getPushToken();
		if (GcmRegId.isEmpty()) {
			GcmRegId = "";
		}
		return GcmRegId;
	}

	/**
	 * Returns the manifest versionCode. If the package lookup fails, RESP_NAMENOTFOUNDEXCEPTIONS
	 * (-2) is returned in its place.
	 */
	private int getAppVersion() {
		try {
			PackageInfo packageInfo = C.getPackageManager()
					.getPackageInfo(C.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return  RESP_NAMENOTFOUNDEXCEPTIONS;
		}
	}

}
