/*
 * Walks a taxi service through its screens against the stub central. The waiting map receives
 * request 101. The incoming screen accepts it, rejects it, times out or sees the client cancel.
 * Mapa_Cliente shows and contacts the client, Mapa_Finalizar runs the trip and Mapa_TipoPago
 * records the payment. The helpers chain these steps from a fresh login, so each test starts at
 * the screen it needs. avanzar moves time on the main looper, and the central's call counts and
 * stored fields show what the app sent.
 */
package com.renrirex.taxialocuarentaycinco.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renrirex.taxialocuarentaycinco.taxista.util.Constantes;
import com.renrirex.taxialocuarentaycinco.taxista.util.SPCliente;
import com.renrirex.taxialocuarentaycinco.taxista.webservices.WebServices;

import java.time.Duration;
import java.util.Collections;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ServicioTest extends ConCentral {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void dispositivo() {
		// La posicion del telefono y un tono de llamada, que el telefono trae
		posicionDelTelefono(-12.046, -77.043);
		// Registering the default ringtone with a 1000 ms duration and no preparation delay lets a
		// MediaPlayer on that URI prepare under Robolectric.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static void avanzar(int segundos) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
	}

	// Pasados los segundos, la central no recibio otra llamada al script
	private void sinMasLlamadas(String script, int segundos) throws Exception {
		// The count is read first, then the clock is moved; a real second of sleep and an idle let
		// any request begun on another thread reach the central before the counts are compared.
		int antes = central.llamadas(script);
		avanzar(segundos);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(antes, central.llamadas(script));
	}

	// Con una respuesta que no es JSON, el dialogo de espera se cierra y se avisa al conductor
	private void avisaRespuestaNoValida(Runnable accion) throws Exception {
		// Clearing toasts first makes the wait end only on a toast caused by this action.
		ShadowToast.reset();
		accion.run();
		esperar(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.msj_error_conexion), ShadowToast.getTextOfLatestToast());
		// The latest dialog is the wait dialog, which must be closed by then.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// El cliente cancela desde su app
	private static void clienteCancela(String idServicio) throws Exception {
		// The central's answer is ignored; only the cancellation it records matters.
		WebServices.Servicio_http(Constantes.CANCELAR_SOLICITUD,
				Collections.singletonList(new BasicNameValuePair("idServicio", idServicio)), null);
	}

	/**
	 * Each helper builds on the one before it: espera logs in and goes available, entrante waits
	 * for the offered request, cliente accepts it, and tipoPago starts and ends the trip.
	 */
	private Mapa_Espera espera() throws Exception {
		sesion("juan.perez@taxi45.pe", "clave123").findViewById(R.id.btnCambiarDisponibilidad).performClick();
		return abrir(Mapa_Espera.class);
	}

	private Mapa_Entrante entrante() throws Exception {
		espera();
		return abrir(Mapa_Entrante.class);
	}

	private Mapa_Cliente cliente() throws Exception {
		entrante().findViewById(R.id.btnAceptarSolicitud).performClick();
		return abrir(Mapa_Cliente.class);
	}

	private Mapa_TipoPago tipoPago() throws Exception {
		cliente().findViewById(R.id.btnIniciarServicio).performClick();
		abrir(Mapa_Finalizar.class).findViewById(R.id.btnFinalizar).performClick();
		return abrir(Mapa_TipoPago.class);
	}

	@Test
	public void esperaRecibeLaSolicitud() throws Exception {
		espera();
		// The started intent is read before it is launched, so its extras can be checked: request
		// 101 from the stub data, with reserva and idServicio as ints.
		Intent intent = siguiente();
		assertEquals(Mapa_Entrante.class.getName(), intent.getComponent().getClassName());
		assertEquals("Ana Gómez", intent.getStringExtra("nombre"));
		assertEquals("Miraflores", intent.getStringExtra("zona"));
		assertEquals("Av. Larco 123", intent.getStringExtra("direccion"));
		assertEquals(0, intent.getIntExtra("reserva", -1));
		assertEquals(101, intent.getIntExtra("idServicio", -1));
	}

	// Destruida la pantalla de espera, deja de consultar
	@Test
	public void esperaDestruidaDejaDeConsultar() throws Exception {
		// Both stub requests are cancelled first, so polling finds nothing and the screen keeps
		// polling until it is destroyed.
		clienteCancela("101");
		clienteCancela("102");
		sesion("juan.perez@taxi45.pe", "clave123").findViewById(R.id.btnCambiarDisponibilidad).performClick();
		ActivityController<Mapa_Espera> controlador = Robolectric.buildActivity(Mapa_Espera.class, siguiente()).setup();
		esperar(() -> central.llamadas("ws_cond_consultarSiHaySolicitud.php") > 0);
		controlador.pause().stop().destroy();
		// Moving the clock 17 s gives any remaining timer the chance to fire.
		sinMasLlamadas("ws_cond_consultarSiHaySolicitud.php", 17);
	}

	// Ocupado no recibe solicitudes; al volver a disponible llega la siguiente consulta
	@Test
	public void ocupadoNoRecibeSolicitudesYDesactivar() throws Exception {
		sesion("juan.perez@taxi45.pe", "clave123").findViewById(R.id.btnCambiarDisponibilidad).performClick();
		// The screen is created and started but not resumed, so the busy switch is set before
		// resume.
		ActivityController<Mapa_Espera> controlador = Robolectric.buildActivity(Mapa_Espera.class, siguiente()).create().start();
		Mapa_Espera espera = controlador.get();
		TextView estado = espera.findViewById(R.id.tvOcupado);
		espera.findViewById(R.id.btnSwitch).performClick();
		assertEquals("Ocupado", estado.getText().toString());
		controlador.resume();
		// The central must record ocupado 1, and one more second must start no incoming screen.
		esperar(() -> "1".equals(central.conductor("1").get("ocupado")));
		avanzar(1);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		espera.findViewById(R.id.btnSwitch).performClick();
		assertEquals("Disponible", estado.getText().toString());
		// After switching back to available, 16 s on the clock bring a poll that finds request
		// 101.
		avanzar(16);
		abrir(Mapa_Entrante.class);

		espera.findViewById(R.id.btnDesactivar).performClick();
		abrir(MenuTaxista.class);
		// Deactivating returns to the menu and sets disponible 0 at the central.
		assertEquals("0", central.conductor("1").get("disponible"));
	}

	@Test
	public void entranteAceptarGuardaElCliente() throws Exception {
		Mapa_Entrante entrante = entrante();
		assertEquals("Ana Gómez", ((TextView) entrante.findViewById(R.id.tvNombre)).getText().toString());
		assertEquals("Miraflores", ((TextView) entrante.findViewById(R.id.tvZona)).getText().toString());
		assertEquals("Av. Larco 123", ((TextView) entrante.findViewById(R.id.tvDirecion)).getText().toString());
		assertEquals(app.getString(R.string.lbl_servicio_entrante),
				((TextView) entrante.findViewById(R.id.lblServicioEntrando)).getText().toString());
		entrante.findViewById(R.id.btnAceptarSolicitud).performClick();
		Intent intent = siguiente();
		assertEquals(Mapa_Cliente.class.getName(), intent.getComponent().getClassName());
		// Here the service id travels as a string, while the waiting screen passed it as an int.
		assertEquals("101", intent.getStringExtra("idServicio"));
		// Accepting stores the client's phone and origin in SPCliente and marks the request
		// aceptada at the central.
		assertEquals("987654321", SPCliente.getCelular(app));
		assertEquals("Av. Larco 123", SPCliente.getOrigen(app));
		assertEquals("aceptada", central.solicitud("101").get("estado"));
	}

	// Rechazada (estado 4), la solicitud vuelve a esperar
	@Test
	public void entranteRechazar() throws Exception {
		Mapa_Entrante entrante = entrante();
		entrante.findViewById(R.id.btnCancelarSolicitud).performClick();
		esperar(entrante::isFinishing);
		// Rejecting also clears ofrecidaA, so the request is offered to no one.
		assertNull(central.solicitud("101").get("ofrecidaA"));
		assertEquals("espera", central.solicitud("101").get("estado"));
		// Cerrada la pantalla, ya no consulta si el cliente cancelo
		sinMasLlamadas("ws_cond_consultarSiClienteCancelo.php", 17);
	}

	// Aceptar, detalle, rechazar y tiempo agotado con respuestas que no son JSON
	@Test
	public void entranteRespuestasNoValidas() throws Exception {
		Mapa_Entrante entrante = entrante();
		// Faults are switched on one at a time: accept fails, then accept works but the detail
		// call fails, then the state change used by reject fails. Because that fault is never
		// switched off, the 70 s timeout also gets an invalid answer, and the screen stays open
		// throughout.
		central.averiar("ws_cond_aceptarSolicitudServicio.php", true);
		avisaRespuestaNoValida(() -> entrante.findViewById(R.id.btnAceptarSolicitud).performClick());
		central.averiar("ws_cond_aceptarSolicitudServicio.php", false);
		central.averiar("ws_cond_detalleServicio.php", true);
		avisaRespuestaNoValida(() -> entrante.findViewById(R.id.btnAceptarSolicitud).performClick());
		central.averiar("ws_cond_cambiarEstadoSolicitudServicio.php", true);
		avisaRespuestaNoValida(() -> entrante.findViewById(R.id.btnCancelarSolicitud).performClick());
		avisaRespuestaNoValida(() -> avanzar(70));
		assertFalse(entrante.isFinishing());
	}

	// Sin respuesta en 70 s se marca como agotada (estado 3) y vuelve a esperar
	@Test
	public void entranteSinRespuesta() throws Exception {
		Mapa_Entrante entrante = entrante();
		// ofrecidaA 1 shows the request went to driver 1; after 70 s it is released.
		assertEquals("1", central.solicitud("101").get("ofrecidaA"));
		avanzar(70);
		esperar(entrante::isFinishing);
		assertNull(central.solicitud("101").get("ofrecidaA"));
	}

	@Test
	public void entranteClienteCancela() throws Exception {
		Mapa_Entrante entrante = entrante();
		clienteCancela("101");
		// 16 s on the clock let the cancel poll run and find the cancellation.
		avanzar(16);
		esperar(entrante::isFinishing);
		assertEquals(app.getString(R.string.msj_cliente_cancelo_servicio), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clienteDatosYPosicion() throws Exception {
		Mapa_Cliente cliente = cliente();
		assertEquals("Ana Gómez", ((TextView) cliente.findViewById(R.id.txtNombre)).getText().toString());
		assertEquals("Frente al parque Kennedy", ((TextView) cliente.findViewById(R.id.txtReferenciaOrigen)).getText().toString());
		assertEquals("Av. Javier Prado 456", ((TextView) cliente.findViewById(R.id.txtDestino)).getText().toString());
		// The fare is shown with the S/. prefix and two decimals.
		assertEquals("S/. 25.00", ((TextView) cliente.findViewById(R.id.txtTarifa)).getText().toString());
		assertEquals(View.VISIBLE, cliente.findViewById(R.id.relativeEmpresaPasajeroCliente).getVisibility());
		assertEquals("Andina SAC / Luis Torres",
				((TextView) cliente.findViewById(R.id.txtEmpresaPasajeroCliente)).getText().toString());

		// The location change is fed straight to the screen, and after 15 s on the clock the
		// central must hold latitude -12.1.
		cliente.onLocationChanged(posicion(-12.1, -77.02));
		avanzar(15);
		esperar(() -> "-12.1".equals(central.conductor("1").get("latitud")));

		// Empresa y pasajero solo para tipoCliente 2
		SPCliente.setTipoCliente(app, "1");
		// A new screen built after setting tipoCliente 1 must hide the company and passenger row.
		Mapa_Cliente otro = Robolectric.buildActivity(Mapa_Cliente.class).setup().get();
		assertEquals(View.GONE, otro.findViewById(R.id.relativeEmpresaPasajeroCliente).getVisibility());
	}

	@Test
	public void clienteSmsLlamadaYWaze() throws Exception {
		Mapa_Cliente cliente = cliente();
		cliente.findViewById(R.id.btnEnviarSMS).performClick();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		// With no option chosen, sending does nothing: the dialog stays open and no SMS app opens.
		dialogo.findViewById(R.id.btnEnviarMensaje).performClick();
		assertTrue(dialogo.isShowing());
		assertNull(shadowOf(cliente).getNextStartedActivity());
		((RadioButton) dialogo.findViewById(R.id.radio3)).setChecked(true);
		dialogo.findViewById(R.id.btnEnviarMensaje).performClick();
		assertFalse(dialogo.isShowing());
		Intent sms = shadowOf(cliente).getNextStartedActivity();
		assertEquals("987654321", sms.getStringExtra("address"));
		assertEquals(app.getString(R.string.txtMensajeOpcion4), sms.getStringExtra("sms_body"));

		cliente.findViewById(R.id.btnLlamar).performClick();
		Intent llamada = shadowOf(cliente).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		// The call uses ACTION_CALL with a tel: URI, which dials at once instead of opening the
		// dialer.
		assertEquals("tel:987654321", llamada.getDataString());

		cliente.findViewById(R.id.btnWaze).performClick();
		assertEquals("waze://?ll=-12.1211,-77.0297&navigate=yes", shadowOf(cliente).getNextStartedActivity().getDataString());
		// Sin Waze instalado se abre la tienda
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo tienda = new ResolveInfo();
		tienda.activityInfo = new ActivityInfo();
		tienda.activityInfo.packageName = "com.android.vending";
		tienda.activityInfo.name = "Tienda";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")), tienda);
		cliente.findViewById(R.id.btnWaze).performClick();
		assertEquals("market://details?id=com.waze", shadowOf(cliente).getNextStartedActivity().getDataString());
		assertEquals(app.getString(R.string.msj_no_tiene_waze), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clienteCanceladoCierraLaPantalla() throws Exception {
		Mapa_Cliente cliente = cliente();
		clienteCancela("101");
		avanzar(16);
		esperar(cliente::isFinishing);
		assertEquals(app.getString(R.string.msj_cliente_cancelo_servicio), ShadowToast.getTextOfLatestToast());
	}

	// Viaje: iniciar (5), posicion cada 15 s, finalizar (6)
	@Test
	public void viaje() throws Exception {
		cliente().findViewById(R.id.btnIniciarServicio).performClick();
		Mapa_Finalizar finalizar = abrir(Mapa_Finalizar.class);
		assertEquals("5", central.solicitud("101").get("estadoSolicitud"));
		finalizar.onLocationChanged(posicion(-12.09, -77.01));
		avanzar(15);
		esperar(() -> "-12.09".equals(central.conductor("1").get("latitud")));
		finalizar.findViewById(R.id.btnFinalizar).performClick();
		abrir(Mapa_TipoPago.class);
		assertEquals("6", central.solicitud("101").get("estadoSolicitud"));
	}

	@Test
	public void pagoConVale() throws Exception {
		Mapa_TipoPago pago = tipoPago();
		// With no voucher code the payment is refused with msj_codigo_vale, and a second later
		// still no tipoPago has reached the central.
		pago.findViewById(R.id.btnAceptarPago).performClick();
		assertEquals(app.getString(R.string.msj_codigo_vale), ShadowToast.getTextOfLatestToast());
		avanzar(1);
		assertNull(central.solicitud("101").get("tipoPago"));

		((EditText) pago.findViewById(R.id.edtVale)).setText("V-778");
		pago.findViewById(R.id.btnAceptarPago).performClick();
		abrir(Mapa_Espera.class);
		// A voucher payment is stored as tipoPago 1 with codVale, closes the request, clears the
		// stored service id and returns to waiting.
		assertEquals("1", central.solicitud("101").get("tipoPago"));
		assertEquals("V-778", central.solicitud("101").get("codVale"));
		assertEquals("cerrada", central.solicitud("101").get("estado"));
		assertNull(SPCliente.getIdServicio(app));
		// El servicio queda en el historial del conductor
		ListView lista = Robolectric.buildActivity(HistorialServicios.class).setup().get().findViewById(R.id.lvHistorialServicios);
		// The history now has two rows: the stub's earlier service and this one.
		esperar(() -> lista.getAdapter().getCount() == 2);
	}

	// tipoCliente 1: el pago en efectivo se registra al abrir la pantalla
	@Test
	public void pagoClienteTipo1EnEfectivo() throws Exception {
		// Cancelling 101 makes 102 the request offered next; it is a reservation, so the
		// reservation label shows.
		clienteCancela("101");
		Mapa_Entrante entrante = entrante();
		assertEquals(app.getString(R.string.lbl_reserva_entrante),
				((TextView) entrante.findViewById(R.id.lblServicioEntrando)).getText().toString());
		entrante.findViewById(R.id.btnAceptarSolicitud).performClick();
		abrir(Mapa_Cliente.class).findViewById(R.id.btnIniciarServicio).performClick();
		abrir(Mapa_Finalizar.class).findViewById(R.id.btnFinalizar).performClick();
		// Mapa_TipoPago moves on to the waiting map with no input, leaving tipoPago 0 at the
		// central.
		abrir(Mapa_TipoPago.class);
		abrir(Mapa_Espera.class);
		assertEquals("0", central.solicitud("102").get("tipoPago"));
		assertEquals("cerrada", central.solicitud("102").get("estado"));
	}

}
