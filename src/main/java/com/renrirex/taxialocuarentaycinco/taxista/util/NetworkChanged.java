package com.renrirex.taxialocuarentaycinco.taxista.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.CountDownTimer;
import android.util.Log;

/**
 * Broadcast Receiver que escucha los cambios de conexion
 */

public class NetworkChanged extends BroadcastReceiver {

	private Alarm alarm;

	/**
	 * Static, so it is shared by every receiver instance. While a 10 s timer is pending, later
	 * connectivity broadcasts are ignored, and the state acted on is the one when the timer ends.
	 */
	public static boolean firstIntentNetworkChanged = true;
	public Context contextGlobal = null;

	@Override
	public void onReceive(Context context, Intent intent){
		try {			
			if(!conectado(context)){
				if(NetworkChanged.firstIntentNetworkChanged){
					NetworkChanged.firstIntentNetworkChanged = false;
					// The application context is kept because onFinish runs after onReceive has
					// returned.
					contextGlobal = context.getApplicationContext();
					// 10000 ms in total with 1000 ms ticks. Ticks do nothing; only onFinish acts.
					// The timer posts to the main thread, where onReceive runs.
					new CountDownTimer(10000,1000) {
						
						@Override
						public void onTick(long millisUntilFinished) {
							
						}
						
						@Override
						public void onFinish() {
							Log.d("----------", "Network disconnected");

							alarm = new Alarm();
							programarAlarma();
							// Resetting the flag lets the next connectivity change start a new
							// timer.
							firstIntentNetworkChanged = true;
							contextGlobal = null;
						}
					}.start();
				}	
			}else{
				if(NetworkChanged.firstIntentNetworkChanged){
					NetworkChanged.firstIntentNetworkChanged = false;
					contextGlobal = context.getApplicationContext();
					new CountDownTimer(10000,1000) {
						
						@Override
						public void onTick(long millisUntilFinished) {
							
						}
						
						@Override
						public void onFinish() {
							Log.d("-------------", "Network connected");

							alarm = new Alarm();
							programarAlarma();
							
							firstIntentNetworkChanged = true;
							contextGlobal = null;
						}
					}.start();
				}
			}
		} catch (Exception e) {
			// On any failure the flag is reset, so later broadcasts are not blocked forever.
			firstIntentNetworkChanged = true;
			contextGlobal = null;
			Log.e("----------------", "Error on network changed handler: "+e.getMessage());
		}
	}

	// No active network, or one that is not connected, counts as disconnected. Read at each
	// broadcast and again when the wait ends.
	private static boolean conectado(Context context) {
		return ConnectionUtil.isOnline((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	// Connected sets the alarm; disconnected cancels it, whichever change started the wait: the
	// network may have come back or dropped again since.
	private void programarAlarma() {
		if (conectado(contextGlobal)) {
			alarm.setAlarm(contextGlobal);
		} else {
			alarm.cancelAlarm(contextGlobal);
		}
	}

}
