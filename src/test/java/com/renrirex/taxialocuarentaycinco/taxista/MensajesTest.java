/*
 * Covers messages pushed from the central. push sends the ordered broadcast that Google's service
 * would deliver and runs the GcmIntentService it starts. For a driver with a session this must
 * open MensajeRecibido. With flag_respuesta "0" only OK is offered. With "1" the driver replies
 * with free text or a preset option, and the central stores the reply prefixed with CO:. Without a
 * session nothing is shown, and registering for push without Play services reports an error.
 */
package com.renrirex.taxialocuarentaycinco.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renrirex.taxialocuarentaycinco.taxista.gcm.GcmIntentService;
import com.renrirex.taxialocuarentaycinco.taxista.util.Constantes;
import com.renrirex.tools.Push;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MensajesTest extends ConCentral {

	private final Context app = RuntimeEnvironment.getApplication();

	/** El push de la central, ordenado como lo entrega el servicio de Google, hasta que lo atiende GcmIntentService. */
	private void push(String mensaje, String flagRespuesta) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("op", "mensaje_recibido");
		push.putExtra("mensaje", mensaje);
		push.putExtra("flag_respuesta", flagRespuesta);
		app.sendOrderedBroadcast(push, null);
		// Idling after the broadcast lets the receiver start the service; the test then checks the
		// service intent and runs it by hand, since Robolectric only records started services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent servicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), servicio.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, servicio).handleIntent();
		// A second idle runs whatever the service posted back to the main thread before the caller
		// looks for the new activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MensajeRecibido recibir(String flagRespuesta) throws Exception {
		// Logging in first stores the session; without it the message is dropped, as
		// sinSesionSeDescarta shows.
		sesion("juan.perez@taxi45.pe", "clave123");
		push("Acérquese a la central", flagRespuesta);
		MensajeRecibido recibido = abrir(MensajeRecibido.class);
		assertEquals("Acérquese a la central",
				((TextView) recibido.findViewById(R.id.tv_mensaje_recibido)).getText().toString());
		return recibido;
	}

	@Test
	public void mensajeSinRespuestaSeCierraConOk() throws Exception {
		MensajeRecibido recibido = recibir("0");
		assertEquals(View.GONE, recibido.findViewById(R.id.ll_respuesta).getVisibility());
		recibido.findViewById(R.id.btn_ok).performClick();
		assertTrue(recibido.isFinishing());
	}

	@Test
	public void respuestaPersonalizada() throws Exception {
		MensajeRecibido recibido = recibir("1");
		recibido.findViewById(R.id.btn_responder).performClick();
		// An empty reply is refused with a toast and the screen stays open; the second click, with
		// text, sends.
		assertEquals("Escriba la respuesta", ShadowToast.getTextOfLatestToast());
		((EditText) recibido.findViewById(R.id.et_mensaje_personalizado)).setText("Voy en camino");
		recibido.findViewById(R.id.btn_responder).performClick();
		// The test waits for the screen to finish and only then checks that the central holds
		// CO:Voy en camino.
		esperar(recibido::isFinishing);
		assertTrue(central.mensajes("1").contains("CO:Voy en camino"));
	}

	@Test
	public void respuestaPredeterminada() throws Exception {
		MensajeRecibido recibido = recibir("1");
		recibido.findViewById(R.id.rbtn_predeterminado).performClick();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		dialogo.findViewById(R.id.btn_enviar).performClick();
		// Send with no option chosen shows a toast and keeps the dialog open; after the first
		// radio button is checked, its label is what the central must receive.
		assertEquals("Seleccione una opcion", ShadowToast.getTextOfLatestToast());
		RadioGroup opciones = dialogo.findViewById(R.id.rgrp_opc_pred);
		RadioButton primera = (RadioButton) opciones.getChildAt(0);
		primera.setChecked(true);
		dialogo.findViewById(R.id.btn_enviar).performClick();
		esperar(recibido::isFinishing);
		assertTrue(central.mensajes("1").contains("CO:" + primera.getText()));
	}

	// Sin conductor con sesion el mensaje se descarta
	@Test
	public void sinSesionSeDescarta() {
		push("Hola", "0");
		// Every broadcast sent so far is scanned, and none may carry the MENSAJE_RECIBIDO action.
		for (Intent enviado : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertTrue(!GcmIntentService.MENSAJE_RECIBIDO.equals(enviado.getAction()));
		}
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	// Sin Play services (como aqui) Push responde RESP_ERROPLAYSERVICE y no guarda token
	@Test
	public void registroPushSinPlayServices() throws Exception {
		// Integer.MIN_VALUE marks that no callback has come yet, so the wait ends on any response
		// code.
		final int[] respuesta = {Integer.MIN_VALUE};
		new Push(app, Constantes.ID_PROYECT_PUSH, r -> respuesta[0] = r).ProcessIdPush();
		esperar(() -> respuesta[0] != Integer.MIN_VALUE);
		assertEquals(Push.RESP_ERROPLAYSERVICE, respuesta[0]);
	}

}
