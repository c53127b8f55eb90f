package com.renrirex.taxialocuarentaycinco.taxista;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.renrirex.taxialocuarentaycinco.taxista.util.ConnectionUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;

public abstract class BaseActivityServicios extends FragmentActivity
		implements
			LocationListener,
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {
	protected JSONObject jsonObjectResponseAlerta = null;
	// Define an object that holds accuracy and frequency parameters
	protected static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(10000) // 10 seconds
			.setFastestInterval(6 * 1000) // 6 seconds
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	protected GoogleApiClient mLocationClient;

	protected double latitudVaria = 0.0;
	protected double longitudVaria = 0.0;

	// Crea el cliente de ubicacion si aun no existe
	protected void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new GoogleApiClient.Builder(getApplicationContext())
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
	}

	// Verifica la conexion a Internet
	protected boolean hasInternetConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return ConnectionUtil.isOnline(connectivityManager);
	}

	// Bloquear Pantalla mantendra en activo el dispositivo.
	protected void unLockScreenCPU() {
		// Bloquear Pantalla evitando que se apague.
		// Desbloquear Pantalla cpu dormido
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Forcing screen on and bright.
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(
				(
						PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
				), "My_App"
		);
		wl.acquire();

		// Desbloquera el CPU.
		wl.release();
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
