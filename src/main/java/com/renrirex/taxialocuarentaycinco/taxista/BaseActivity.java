package com.renrirex.taxialocuarentaycinco.taxista;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.renrirex.taxialocuarentaycinco.taxista.util.ConnectionUtil;

public abstract class BaseActivity extends FragmentActivity {

	// Verifica la conexion a Internet
	protected boolean hasInternetConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return ConnectionUtil.isOnline(connectivityManager);
	}

	// Muestra un Toast con un recurso string (int)
	protected void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	// Muestra un Toast con un valor string
	protected void showToastString(String msj) {
		Toast.makeText(this, msj, Toast.LENGTH_SHORT).show();
	}

}
