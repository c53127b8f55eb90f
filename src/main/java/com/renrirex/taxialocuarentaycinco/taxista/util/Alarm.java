/*
 * Sends the driver's last known location to the central's position service each time a repeating
 * alarm fires. setAlarm schedules the alarm with RTC_WAKEUP, first firing now and then every
 * Constantes.TIMEESPERA milliseconds; cancelAlarm removes it. Both methods build the same
 * PendingIntent, so cancel matches the alarm that set scheduled. onReceive reads the driver id and
 * location on the calling thread and posts them from a new thread.
 */
package com.renrirex.taxialocuarentaycinco.taxista.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.renrirex.taxialocuarentaycinco.taxista.webservices.WebServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Alarma repetida que envia la ultima posicion conocida del conductor a la central.
 * NetworkChanged la programa cuando vuelve la red y la cancela cuando se pierde.
 */
public class Alarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// With no stored driver id there is no one to report, so nothing is sent.
		final String idConductor = SPTaxista.getIdConductor(context);
		if (idConductor == null) {
			return;
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With enabledOnly true, getBestProvider returns null when no provider is enabled; that
		// case and a provider with no fix both end without sending.
		String proveedor = lm.getBestProvider(new Criteria(), true);
		final Location location = proveedor != null ? lm.getLastKnownLocation(proveedor) : null;
		if (location == null) {
			return;
		}
		// La llamada a la red se hace fuera del hilo principal
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> parametros = new ArrayList<NameValuePair>(3);
				parametros.add(new BasicNameValuePair("idConductor", idConductor));
				// Coordinates become text by string concatenation, so -12.07 is sent as "-12.07".
				parametros.add(new BasicNameValuePair("latitud", "" + location.getLatitude()));
				parametros.add(new BasicNameValuePair("longitud", "" + location.getLongitude()));
				try {
					// A null encoding makes the form use ISO-8859-1, and the response body is
					// ignored.
					WebServices.Servicio_http(Constantes.ACTUALIZAR_POSICION, parametros, null);
				} catch (IOException e) {
					// A failed post is only logged; the next alarm sends a fresh location.
					AppLogger.logException(e);
				}
			}
		}).start();
	}

	public void setAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				Constantes.TIMEESPERA, pendingIntent(context));
	}

	public void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent(context));
	}

	private PendingIntent pendingIntent(Context context) {
		// The explicit intent to this receiver, request code 0 and no flags always give a matching
		// PendingIntent, so a second setAlarm replaces the earlier alarm and cancelAlarm finds it.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, Alarm.class), 0);
	}

}
