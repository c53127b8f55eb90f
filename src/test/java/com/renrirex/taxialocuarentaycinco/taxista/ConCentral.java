package com.renrirex.taxialocuarentaycinco.taxista;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.renrirex.taxialocuarentaycinco.taxista.util.Constantes;

import com.renrirex.taxialocuarentaycinco.taxista.util.SPTaxista;

import java.net.URI;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import central.ServidorCentral;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base de las pruebas: el reemplazo de la central en la direccion de Constantes.DOMINIO, con los
 * datos de stubs/central.tsv, nuevo en cada prueba.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConCentral {

	protected ServidorCentral central;

	@Before
	public void iniciarCentral() throws Exception {
		central = new ServidorCentral(URI.create(Constantes.DOMINIO).getPort(), Paths.get("stubs/central.tsv"));
		central.iniciar();
	}

	@After
	public void detenerCentral() {
		central.detener();
	}

	/** Una posicion del GPS. */
	protected static Location posicion(double latitud, double longitud) {
		Location posicion = new Location(LocationManager.GPS_PROVIDER);
		posicion.setLatitude(latitud);
		posicion.setLongitude(longitud);
		return posicion;
	}

	/** La ultima posicion conocida del telefono. */
	protected static void posicionDelTelefono(double latitud, double longitud) {
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(posicion(latitud, longitud));
	}

	/** Corre el hilo principal (respuestas de Volley y AsyncTask) hasta que se cumpla la condicion. */
	protected static void esperar(Callable<Boolean> condicion) throws Exception {
		long fin = System.currentTimeMillis() + 15000;
		while (!condicion.call()) {
			if (System.currentTimeMillis() > fin) {
				fail("La condicion no se cumplio a tiempo");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** La siguiente actividad que la app inicio, esperando a que la inicie. */
	protected static Intent siguiente() throws Exception {
		final Intent[] intent = new Intent[1];
		esperar(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return intent[0];
	}

	/** Inicia de verdad la actividad que la app pidio, comprobando su clase. */
	protected static <T extends Activity> T abrir(Class<T> clase) throws Exception {
		Intent intent = siguiente();
		assertNotNull(intent.getComponent());
		if (!intent.getComponent().getClassName().equals(clase.getName())) {
			fail("Se esperaba " + clase.getSimpleName() + " y se inicio " + intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	/** Inicia sesion desde Login, como el conductor, y devuelve el menu que se abre. */
	protected static MenuTaxista sesion(String correo, String clave) throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.txtUsuario)).setText(correo);
		((EditText) login.findViewById(R.id.txtClave)).setText(clave);
		login.findViewById(R.id.btnLogin).performClick();
		esperar(() -> SPTaxista.getIdSesion(login) != null);
		return abrir(MenuTaxista.class);
	}

}
