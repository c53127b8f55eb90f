/*
 * Drives the Login screen against the stub central. A correct login stores the session and driver
 * data and opens the menu. A wrong password shows the central's own message. Empty or malformed
 * input is refused with a toast and opens no screen. No network brings up the exit dialog.
 * ingresar builds a new Login each time, fills both fields and clicks login without waiting, so
 * each test waits for its own outcome.
 */
package com.renrirex.taxialocuarentaycinco.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.renrirex.taxialocuarentaycinco.taxista.util.SPTaxista;
import com.renrirex.tools.SPPush;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ConCentral {

	private Login ingresar(String usuario, String clave) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.txtUsuario)).setText(usuario);
		((EditText) login.findViewById(R.id.txtClave)).setText(clave);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	@Test
	public void credencialesCorrectasGuardanSesionYAbrenMenu() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The push token is stored before login so the test can check that the central received it
		// as tokenpn for driver 1.
		new SPPush(app).setPushToken("token-push-1");
		ingresar("juan.perez@taxi45.pe", "clave123");
		abrir(MenuTaxista.class);
		// Driver id 1 and the full name come from the stub data for this account.
		assertEquals("1", SPTaxista.getIdConductor(app));
		assertEquals("Juan Pérez", SPTaxista.getConductorFullname(app));
		// La central recibio el token de Push guardado en SPPush
		assertEquals("token-push-1", central.conductor("1").get("tokenpn"));
	}

	@Test
	public void claveIncorrectaMuestraElMensajeDeLaCentral() throws Exception {
		Login login = ingresar("juan.perez@taxi45.pe", "otra");
		// The toast text is sent by the central, so the test idles the main looper until it
		// appears; the session id must stay null afterwards.
		esperar(() -> "Correo o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(SPTaxista.getIdSesion(login));
	}

	@Test
	public void camposVaciosOCorreoInvalidoNoLlamanALaCentral() {
		Login login = ingresar("juan.perez@taxi45.pe", "");
		// These checks run right after the click with no waiting: an empty password gives
		// msg_credenciales and an address with no domain gives msg_email_incorrecto.
		assertEquals(login.getString(R.string.msg_credenciales), ShadowToast.getTextOfLatestToast());
		login = ingresar("juan.perez", "clave123");
		assertEquals(login.getString(R.string.msg_email_incorrecto), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	// Sin red: el dialogo de Dialogs.dialogoSalir lleva a los ajustes de Wi-Fi o de datos moviles
	@Test
	public void sinRedDialogoSalir() {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network is what ConnectionUtil.isOnline reports as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.dia_salir_titulo), shadowOf(dialogo).getTitle().toString());
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the click handler run and start its settings activity before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
		dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
	}

}
