/*
 * Runs the screen where the driver closes a trip. Fused location updates and localizar() keep the
 * shared fields latitudVaria and longitudVaria filled. A Handler-driven runnable sends those
 * coordinates every 15 seconds through a background task. The finish button posts state 6 with the
 * same coordinates. On success it opens Mapa_TipoPago and closes this screen. While the activity
 * is resumed, "MENSAJERE_RECIBIDO" broadcasts open MensajeRecibido, and the back key is swallowed.
 */
package com.renrirex.taxialocuarentaycinco.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renrirex.taxialocuarentaycinco.taxista.util.Constantes;
import com.renrirex.taxialocuarentaycinco.taxista.util.Dialogs;
import com.renrirex.taxialocuarentaycinco.taxista.util.SPTaxista;
import com.renrirex.taxialocuarentaycinco.taxista.webservices.WebServices;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Mapa_Finalizar extends
		BaseActivityServicios {

	private final String TAG = getClass().getSimpleName();
	private Button btnFinalizar;
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MENSAJE = "mensaje";
	private JSONObject jsonObjectResponse = null;
	/**
	 * Holds the last parsed reply of the periodic position update, separate from
	 * jsonObjectResponse used by the state change.
	 */
	private JSONObject jsonObjectResponsePosicion = null;
	private ProgressDialog pDialog;

	/**
	 * Read once in onCreate and sent with every position and state request.
	 */
	private String idConductor;

	/**
	 * 15 seconds between position uploads, used for the first delay and for every reschedule.
	 */
	private static final int INTERVAL = 1000 * 15;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servicio_finalizar);
		Log.d(TAG, "onCreate");

		pDialog = new ProgressDialog(Mapa_Finalizar.this);
		pDialog.setMessage("...");
		pDialog.setCancelable(false);

		btnFinalizar = (Button) findViewById(R.id.btnFinalizar);

		unLockScreenCPU();
		cargarDatos();
		// Starts the upload loop; actualizacionposicion keeps reposting itself until onDestroy
		// removes it.
		mHandler.postDelayed(actualizacionposicion, INTERVAL);

		btnFinalizar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends the fixed state value 6 as estadoSolicitud.
				cambiarEstadoSolicitud(6);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		setUpLocationClientIfNeeded();
		// Connecting triggers onConnected, which subscribes this activity to location updates.
		mLocationClient.connect();
		// Paired with unregisterReceiver in onPause, so broadcasts are handled only while the
		// screen is in the foreground.
		registerReceiver(BR, new IntentFilter("MENSAJERE_RECIBIDO"));
		// Seeds the coordinates right away so uploads need not wait for the first location
		// callback.
		localizar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		unregisterReceiver(BR);
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Without this, the self-rescheduling runnable would keep firing after the activity is
		// gone.
		mHandler.removeCallbacks(actualizacionposicion);
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		super.onDestroy();
	}

	private void cargarDatos() {
		idConductor = SPTaxista.getIdConductor(Mapa_Finalizar.this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Overwrites whatever localizar() stored with each new fix; null fixes are ignored.
		if (location != null) {
			latitudVaria = location.getLatitude();
			longitudVaria = location.getLongitude();
			Log.d(TAG, "" + latitudVaria + " " + longitudVaria);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, REQUEST, this);
	}

	@Override
	public void onConnectionSuspended(int i) { }

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) { }

	/**
	 * doInBackground stores the reply in a field and returns null, so onPostExecute reads that
	 * field on the UI thread rather than its argument.
	 */
	private class actualizarPosicion extends AsyncTask<String, Void, String> {

		private String response;

		@Override
		protected String doInBackground(String... args) {
			response = enviarPosicion();
			return null;
		}

		@Override
		protected void onPostExecute(String args) {
			super.onPostExecute(args);
			try {
				// response is null when enviarPosicion caught a network exception, so nothing is
				// parsed or logged.
				if (response != null) {
					jsonObjectResponsePosicion = new JSONObject(response);

					Log.d(TAG, response);

					String success = jsonObjectResponsePosicion.getString(TAG_SUCCESS);

					// The server flag is compared as text; any value other than "true" or "false"
					// is silently ignored.
					if (success.equals("true")) {
						Log.d(TAG, "Posicion actualizada");
					} else if (success.equals("false")) {
						Log.d(TAG, "Posicion no actualizada");
					}
				}
			} catch (JSONException e) {
			}

		}

	}

	private void showProgressDialog() {
		pDialog.show();
	}

	private void hideProgressDialog() {
		if (pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	/**
	 * Runs on the background thread. Coordinates become decimal strings, e.g. -12.5 becomes
	 * "-12.5". Returns null if the HTTP call throws.
	 */
	private String enviarPosicion() {
		List<NameValuePair> parametros = new ArrayList<NameValuePair>(3);
		parametros.add(new BasicNameValuePair("idConductor", idConductor));
		parametros.add(new BasicNameValuePair("latitud", "" + latitudVaria));
		parametros.add(new BasicNameValuePair("longitud", "" + longitudVaria));
		String resultado = null;
		try {
			resultado = WebServices.Servicio_http(Constantes.ACTUALIZAR_POSICION, parametros, null);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resultado;
	}

	/**
	 * Shows a blocking progress dialog and posts the state change with Volley. The reply is parsed
	 * on the main thread. Only a "true" success flag moves on to payment; otherwise the server's
	 * mensaje is shown.
	 */
	public void cambiarEstadoSolicitud(final int estado) {
		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(R.string.msj_finalizando_servicio));
			showProgressDialog();
			// A new request queue is built on every call.
			RequestQueue queue = Volley.newRequestQueue(this);
			StringRequest str = new StringRequest(
					Request.Method.POST,
					Constantes.CAMBIAR_ESTADO_SOLICITUD,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								jsonObjectResponse = new JSONObject(response);
								// Finishing right after startActivity leaves Mapa_TipoPago as the
								// next screen.
								if(jsonObjectResponse.getString(TAG_SUCCESS).equals("true")){
									startActivity(new Intent(getApplicationContext(), Mapa_TipoPago.class));
									Mapa_Finalizar.this.finish();
									Log.d(TAG, "Servicio finalizado");
								} else {
									String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Servicio no finalizado");
								}
								Log.d(TAG, response);
							} catch (JSONException e) {
								showToast(R.string.msj_error_conexion);
							}
							// Reached after either branch and after a JSON error, so the dialog
							// never stays up once a reply arrives.
							hideProgressDialog();
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
							showToast(R.string.msj_error_conexion);
						}
					}) {

				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("idConductor", idConductor);
					params.put("estadoSolicitud", "" + estado);
					params.put("latitud", "" + latitudVaria);
					params.put("longitud", "" + longitudVaria);
					return params;
				}

			};

			// Se aumenta el tiempo inicial, numero de reitento y el multiplicador del tiempo inicial
			str.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// Caching is off so each attempt reaches the server.
			str.setShouldCache(false);
			queue.add(str);
		} else {
			// Without connectivity, nothing is sent and the dialog from Dialogs is shown instead.
			AlertDialog.Builder dialog = new Dialogs().dialogoSalir(Mapa_Finalizar.this);
			dialog.show();
		}
	}

	private void localizar() {
		// Runs only when a coordinate is exactly 0, the value before any fix arrives.
		if (latitudVaria == 0 || longitudVaria == 0) {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			// Passing true limits the choice to enabled providers, so provider may be null.
			String provider = lm.getBestProvider(criteria, true);
			// Sin proveedor habilitado se usa la posicion por defecto
			Location location = provider != null ? lm.getLastKnownLocation(provider) : null;
			if (location != null) {
				latitudVaria = location.getLatitude();
				longitudVaria = location.getLongitude();
				Log.d(TAG, "Posicion encontrada");
			} else {
				// Fixed fallback coordinates make both values nonzero, so the upload loop starts
				// sending them.
				latitudVaria = -12.0123456789;
				longitudVaria = -77.0987654321;
				Log.d(TAG, "Posicion no encontrada");
			}
		}
	}

	/**
	 * Forwards the broadcast's mensaje and flag_respuesta extras unchanged to MensajeRecibido.
	 */
	BroadcastReceiver BR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String mensaje = intent.getStringExtra("mensaje");
			String flag_respuesta = intent.getStringExtra("flag_respuesta");
			Intent i = new Intent(getApplicationContext(), MensajeRecibido.class);
			// NEW_TASK is set because the start uses the application context. SINGLE_TOP reuses
			// MensajeRecibido if it is already on top.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("mensaje", mensaje);
			i.putExtra("flag_respuesta", flag_respuesta);
			startActivity(i);
		}
	};

	private Runnable actualizacionposicion = new Runnable() {
		@Override
		public void run() {
			// While either coordinate is 0, the driver sees a searching toast and no request is
			// sent.
			if(latitudVaria == 0 || longitudVaria == 0) {
				Toast.makeText(getApplicationContext(), R.string.msj_buscando_ubicacion, Toast.LENGTH_LONG).show();
			} else {
				new actualizarPosicion().execute("");
			}
			// Removing pending copies before reposting keeps a single scheduled instance.
			mHandler.removeCallbacks(actualizacionposicion);
			mHandler.postDelayed(this, INTERVAL);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the first back press so the trip screen cannot be left that way; repeated key
		// events fall through to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
