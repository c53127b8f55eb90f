/*
 * Tests the driver menu and the screens it opens, most of them starting from a fresh login as
 * driver 1. They check the greeting and the rating from the central, and that an unknown session
 * clears itself and returns to Login. They check that logging out invalidates the session at the
 * central, as well as the message and service histories when full, empty or with the central
 * stopped. They also check that going available sends the phone's position.
 */
package com.renrirex.taxialocuarentaycinco.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renrirex.taxialocuarentaycinco.taxista.adapter.MensajesAdapter;
import com.renrirex.taxialocuarentaycinco.taxista.util.Constantes;
import com.renrirex.taxialocuarentaycinco.taxista.util.SPTaxista;
import com.renrirex.taxialocuarentaycinco.taxista.webservices.WebServices;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends ConCentral {

	private final Context app = RuntimeEnvironment.getApplication();

	private MenuTaxista menu() throws Exception {
		return sesion("juan.perez@taxi45.pe", "clave123");
	}

	@Test
	public void bienvenidaYCalificacion() throws Exception {
		MenuTaxista menu = menu();
		assertEquals("Bienvenido Juan Pérez", ((TextView) menu.findViewById(R.id.lblNombresApellidos)).getText().toString());
		RatingBar rating = menu.findViewById(R.id.rtgBarConductor);
		// The rating arrives after the screen opens, so the test waits for it; 4.5 comes from the
		// stub data.
		esperar(() -> rating.getRating() == 4.5f);
	}

	@Test
	public void sesionDesconocidaVuelveALogin() throws Exception {
		// Session 99 is not in the stub data, so the menu must clear the session and return to
		// Login with msj_sesion_no_encontrada.
		SPTaxista.setIdSesion(app, "99");
		SPTaxista.setIdConductor(app, "1");
		SPTaxista.setToken(app, "viejo");
		Robolectric.buildActivity(MenuTaxista.class).setup();
		abrir(Login.class);
		assertNull(SPTaxista.getIdSesion(app));
		assertEquals(app.getString(R.string.msj_sesion_no_encontrada), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cerrarSesion() throws Exception {
		MenuTaxista menu = menu();
		// Session id and token are read before logout clears them, so they can be replayed to the
		// central afterwards.
		String idSesion = SPTaxista.getIdSesion(app);
		String token = SPTaxista.getToken(app);
		menu.findViewById(R.id.btnCerrarSesion).performClick();
		abrir(Login.class);
		assertNull(SPTaxista.getIdSesion(app));
		// Validating the old session directly at the central must give success false, showing that
		// logout reached the central and not only local storage.
		JSONObject r = new JSONObject(WebServices.Servicio_http(Constantes.VALIDAR_SESION_TAXISTA, Arrays.asList(
				new BasicNameValuePair("idSesion", idSesion), new BasicNameValuePair("idConductor", "1"),
				new BasicNameValuePair("token", token)), null));
		assertEquals("false", r.getString("success"));
	}

	// Mensajes de la central (CP) y del conductor (CO) en sus dos filas
	@Test
	public void historialDeMensajes() throws Exception {
		menu().findViewById(R.id.btnMensajes).performClick();
		HistorialMensajes historial = abrir(HistorialMensajes.class);
		ListView lista = historial.findViewById(R.id.lv_mensajes);
		// The list fills only after the central answers, so the test waits for the two rows.
		esperar(() -> lista.getAdapter().getCount() == 2);
		MensajesAdapter adapter = (MensajesAdapter) lista.getAdapter();
		// The rows use different view types, 1 for the first and 0 for the second, so each sender
		// gets its own layout.
		assertEquals(1, adapter.getItemViewType(0));
		assertEquals(0, adapter.getItemViewType(1));
		TextView texto = adapter.getView(0, null, lista).findViewById(R.id.tv_mensaje);
		assertEquals("Dirígete a la zona de Miraflores", texto.getText().toString());
	}

	@Test
	public void historialDeServicios() throws Exception {
		menu().findViewById(R.id.btnHistorial).performClick();
		HistorialServicios historial = abrir(HistorialServicios.class);
		ListView lista = historial.findViewById(R.id.lvHistorialServicios);
		esperar(() -> lista.getAdapter().getCount() == 1);
		TextView cliente = lista.getAdapter().getView(0, null, lista).findViewById(R.id.tvCliente);
		assertEquals("María López", cliente.getText().toString());
	}

	// Rosa no tiene mensajes ni servicios: aviso y la pantalla se cierra
	@Test
	public void historialesVaciosSeCierran() throws Exception {
		sesion("rosa.diaz@taxi45.pe", "clave456");
		HistorialMensajes mensajes = Robolectric.buildActivity(HistorialMensajes.class).setup().get();
		// Each screen shows a toast and finishes when the central returns an empty list; waiting
		// on isFinishing covers the reply's delay.
		esperar(mensajes::isFinishing);
		assertEquals("No hay ninguna conversacion", ShadowToast.getTextOfLatestToast());
		HistorialServicios servicios = Robolectric.buildActivity(HistorialServicios.class).setup().get();
		esperar(servicios::isFinishing);
		assertEquals("No hay ningun servicio realizado", ShadowToast.getTextOfLatestToast());
	}

	// Sin la central, los historiales cierran su dialogo de carga y avisan
	@Test
	public void historialesSinCentral() throws Exception {
		central.detener();
		// Only the driver id is stored, with no session, which is all these screens are given
		// here.
		SPTaxista.setIdConductor(app, "1");
		Robolectric.buildActivity(HistorialMensajes.class).setup();
		// The latest dialog is the loading dialog; the wait ends once it is hidden after the
		// failed request.
		esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.msj_error_conexion), ShadowToast.getTextOfLatestToast());
		Robolectric.buildActivity(HistorialServicios.class).setup();
		// For the service history only the closing of the dialog is checked, not the toast.
		esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	// La central recibe la posicion del conductor y lo marca disponible
	@Test
	public void ponerseDisponible() throws Exception {
		// The position is set before login so the phone already has a last known fix when the menu
		// uses it.
		posicionDelTelefono(-12.046, -77.043);
		MenuTaxista menu = menu();
		menu.findViewById(R.id.btnCambiarDisponibilidad).performClick();
		abrir(Mapa_Espera.class);
		// The menu finishes as it opens the waiting map; the central keeps the coordinates as the
		// same text that was given.
		assertTrue(menu.isFinishing());
		assertEquals("1", central.conductor("1").get("disponible"));
		assertEquals("-12.046", central.conductor("1").get("latitud"));
		assertEquals("-77.043", central.conductor("1").get("longitud"));
	}

}
