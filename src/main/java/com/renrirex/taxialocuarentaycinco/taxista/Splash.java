package com.renrirex.taxialocuarentaycinco.taxista;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renrirex.taxialocuarentaycinco.taxista.util.Constantes;
import com.renrirex.tools.IPush;
import com.renrirex.tools.Push;

/**
 * Pantalla de inicio: pide el token de Push y luego abre el Login.
 */
public class Splash extends Activity implements IPush {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Push(this, Constantes.ID_PROYECT_PUSH, this).ProcessIdPush();
	}

	// Con o sin token se continua al Login
	@Override
	public void ReponseId(int response) {
		startActivity(new Intent(this, Login.class));
		finish();
	}

}
