package com.renrirex.taxialocuarentaycinco.taxista;

import static org.junit.Assert.assertTrue;

import com.renrirex.taxialocuarentaycinco.taxista.util.SPTaxista;
import com.renrirex.tools.SPPush;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InicioTest extends ConCentral {

	// Arranque como en el telefono: Splash pide el token de Push y abre Login
	@Test
	public void splashAbreLogin() throws Exception {
		Robolectric.buildActivity(Splash.class).setup();
		Login login = abrir(Login.class);
		System.out.println("Pantalla alcanzada: " + login.getClass().getSimpleName());
		// Sin Play services no hay token guardado
		assertTrue(new SPPush(login).getPushToken().isEmpty());
	}

	@Test
	public void loginConSesionGuardadaVaAlMenu() throws Exception {
		SPTaxista.setIdSesion(RuntimeEnvironment.getApplication(), "1");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertTrue(login.isFinishing());
		abrir(MenuTaxista.class);
	}

}
