/*
 * Checks how connectivity changes drive the position Alarm. cambioDeRed switches the shadowed
 * active network on or off, sends the connectivity broadcast and advances the main looper by the
 * given seconds so delayed work runs. With the network up after 10 s the alarm is scheduled; with
 * it down after 10 s it is cancelled. The last test fires the alarm and waits for the central to
 * hold the position.
 */
package com.renrirex.taxialocuarentaycinco.taxista;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.renrirex.taxialocuarentaycinco.taxista.util.SPTaxista;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class RedTest extends ConCentral {

	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	private final ConnectivityManager conectividad = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * The default active network is kept here so it can be restored after being set to null.
	 */
	private final NetworkInfo red = conectividad.getActiveNetworkInfo();

	private void cambioDeRed(boolean conectado, int segundos) {
		shadowOf(conectividad).setActiveNetworkInfo(conectado ? red : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// idleFor moves the looper clock forward, running every task due within that many seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
	}

	// La red se cae y vuelve dentro de los 10 s: al terminar la espera se mira la red de ese momento
	@Test
	public void redQueVuelveMantieneLaAlarma() {
		cambioDeRed(true, 10);
		// 5 s offline plus 5 s back online reach the 10 s mark with the network up again, so the
		// alarm is present at both checks.
		cambioDeRed(false, 5);
		assertNotNull(alarmas.getNextScheduledAlarm());
		cambioDeRed(true, 5);
		assertNotNull(alarmas.getNextScheduledAlarm());
	}

	@Test
	public void desconectadoCancelaLaAlarma() {
		cambioDeRed(true, 10);
		assertNotNull(alarmas.getNextScheduledAlarm());
		cambioDeRed(false, 10);
		assertNull(alarmas.getNextScheduledAlarm());
	}

	// Al sonar la alarma con un conductor con sesion, la central recibe su ultima posicion
	@Test
	public void alarmaEnviaLaPosicion() throws Exception {
		SPTaxista.setIdConductor(app, "1");
		posicionDelTelefono(-12.07, -77.05);
		cambioDeRed(true, 10);
		// Firing the scheduled PendingIntent by hand delivers its broadcast; idling runs it, and
		// because the post goes out from its own thread, esperar waits for the central.
		alarmas.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		esperar(() -> "-12.07".equals(central.conductor("1").get("latitud")));
	}

}
