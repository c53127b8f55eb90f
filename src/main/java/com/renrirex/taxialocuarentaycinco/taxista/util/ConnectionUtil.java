package com.renrirex.taxialocuarentaycinco.taxista.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Estado de la conexion a Internet.
 */
public class ConnectionUtil {

	// true cuando hay una red activa y conectada
	public static boolean isOnline(ConnectivityManager connectivityManager) {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

}
