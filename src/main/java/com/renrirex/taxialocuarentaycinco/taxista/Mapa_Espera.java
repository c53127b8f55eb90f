/*
 * Keeps a driver's waiting screen polling a server for an assigned ride while it tracks the device
 * location. onResume connects the location client, seeds the coordinates through localizar, and
 * starts a Handler loop; once the coordinates are nonzero, each pass runs an AsyncTask that posts
 * the driver id, the coordinates and the busy flag. A "true" reply stops the loop and opens
 * Mapa_Entrante with the ride details. The inherited latitudVaria and longitudVaria fields are
 * shared by the location callbacks, the loop and both requests, while the deactivate button posts
 * a Volley request that returns to MenuTaxista and finishes on success.
 */
package com.renrirex.taxialocuarentaycinco.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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

public class Mapa_Espera extends BaseActivityServicios {
	
	/**
	 * Keys read from the JSON replies of both web services.
	 */
	private final static String TAG_SUCCESS   = "success";
    private final static String TAG_MENSAJE   = "mensaje";
    private final static String TAG_ID_SERVICIO = "idServicio";
    private final static String TAG_RESERVA = "reserva";
    
	/**
	 * Shared by the deactivation request only; it is made non-cancelable in onCreate so the user
	 * cannot dismiss it while the request is pending.
	 */
	private ProgressDialog pDialog;

    /**
     * Last parsed reply of the deactivation request.
     */
    private JSONObject jsonObjectResponse = null;
    /**
     * Last parsed reply of the polling request.
     */
    private JSONObject jsonObjectResponseSolicitud = null;

	/**
	 * Read once in onCreate and sent with both the polling and the deactivation requests, so a
	 * request can be built only after cargarDatos has run.
	 */
	private String idConductor;

    private Button btnDesactivar;
	Button btnSwitch;
	
    private final static int INTERVAL = 12000;
    //CLAVE DE EJECUCION DEL HANDLER
    private Handler mHandler = new Handler();
    
    private final String TAG = getClass().getSimpleName();
    
    //ESTADO DE PASAJERO(1 = ocupado, 0 = desocupado)
 	String OCUPADO="0";
 	/**
 	 * Sets OCUPADO from its checked state; btnSwitch also flips OCUPADO, going by the label text,
 	 * so whichever control was used last decides the value sent on the next poll.
 	 */
 	ToggleButton TB;
 	TextView tvOcupado;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.servicio_espera);
                
        Log.d(TAG, "onCreate");
        
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("...");
        pDialog.setCancelable(false);
        
        tvOcupado = (TextView) findViewById(R.id.tvOcupado);

		TB = (ToggleButton) findViewById(R.id.tbOcupado);

		TB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (TB.isChecked()) {
					OCUPADO = "1";
					Log.v("Cambiando", "OCUPADO " + OCUPADO);
					tvOcupado.setText("Ocupado");
				} else {
					OCUPADO = "0";
					Log.v("Cambiando", "OCUPADO " + OCUPADO);
					tvOcupado.setText("Disponible");
				}
			}
		});
        
        btnSwitch = (Button) findViewById(R.id.btnSwitch);
		
        btnSwitch.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View view) {
				
				// The label text is the state here: "Ocupado" switches to available ("0", green)
				// and "Disponible" switches to busy ("1", red); any other text changes nothing.
				if(tvOcupado.getText().toString().equals("Ocupado")){
					OCUPADO="0";
					tvOcupado.setTextColor(Color.GREEN);
					tvOcupado.setText("Disponible");
					btnSwitch.setBackgroundColor(Color.GREEN);
				}else if(tvOcupado.getText().toString().equals("Disponible")){
					OCUPADO="1";
					tvOcupado.setTextColor(Color.RED);
					tvOcupado.setText("Ocupado");
					btnSwitch.setBackgroundColor(Color.RED);
				}
				
			}
		});
		
		btnDesactivar = (Button) findViewById(R.id.btnDesactivar);
		
		// cargarDatos runs before any click handler can start a request, so idConductor is set
		// before it is sent.
		unLockScreenCPU();
        
        cargarDatos();
        
        btnDesactivar.setOnClickListener(new View.OnClickListener() {       	
			@Override
			public void onClick(View view) {
				desactivarDisponibilidad();
			}
		});

    }
    
    @Override
	protected void onResume() {
		// The client must exist before connect; onConnected then subscribes to fused location
		// updates.
		setUpLocationClientIfNeeded();
		mLocationClient.connect();
		
		// Seeds the coordinates before the loop's first pass, which checks them for zero.
		localizar();
		
		//PREPARANDO QUE CORRA EL HILO
        mHandler.postDelayed(loopConsultarSolicitud, 0);	
		super.onResume();
		
    	// Registered only between onResume and onPause, so messages broadcast while the screen is
    	// paused are not forwarded.
    	registerReceiver(BR, new IntentFilter("MENSAJERE_RECIBIDO"));

		Log.d("TOKEN", "onResume");

	}
    
    @Override
	public void onPause() {
        unregisterReceiver(BR);
    	super.onPause();
    	
        Log.d("TOKEN", "onPause");
	}
    
    @Override
	protected void onDestroy() {
		// Stops the polling loop so no pending post runs after the activity is gone.
		mHandler.removeCallbacks(loopConsultarSolicitud);
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		super.onDestroy();
	}
    
    private void cargarDatos() {
		idConductor = SPTaxista.getIdConductor(this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		
		// Updates the shared coordinates that the next poll and any deactivation request will
		// send.
		if(location != null){
			latitudVaria = location.getLatitude();
			longitudVaria = location.getLongitude();
			Log.d(TAG, latitudVaria + " " + longitudVaria);
		}

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// REQUEST and mLocationClient come from the base activity; updates are delivered to
		// onLocationChanged.
		LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, REQUEST, this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
	
	private Runnable loopConsultarSolicitud = new Runnable(){
	    @Override 
	    public void run() {	    	
	    	// A zero coordinate counts as "no position yet", so no request is sent and a toast is
	    	// shown instead; the loop still reschedules itself either way.
	    	if(latitudVaria != 0.0 && longitudVaria != 0.0){
	    		//EJECUTAR TAREA
	    		new consultarSolicitud().execute("");
	    	}else{
	    		Toast.makeText(getApplicationContext(), R.string.msj_buscando_ubicacion, Toast.LENGTH_LONG).show();
	    	}
	        
	    	// Clearing pending posts first keeps at most one scheduled pass even if the Runnable
	    	// was posted more than once.
	    	mHandler.removeCallbacks(loopConsultarSolicitud);
	    	//INICIANDO EL HANDLER
	    	mHandler.postDelayed(this,Constantes.TIMERUNNABLE);
	    }
	};

	private void showProgressDialog() {
		pDialog.show();
	}

	private void hideProgressDialog() {
		// Guarded so a dismiss is not attempted on a dialog that is not showing.
		if (this.pDialog.isShowing())
			this.pDialog.dismiss();
	}

	/**
	 * The raw reply is kept in a field and doInBackground returns null; onPostExecute runs on the
	 * main thread after doInBackground finishes, so it reads the field rather than its argument.
	 */
	private class consultarSolicitud extends AsyncTask<String, Void, String> {
		
		private String response;

		@Override
		protected String doInBackground(String... params) {

			response = consultarSolicitudWS();

			return null;
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null reply (network or protocol failure in consultarSolicitudWS) is ignored and
			// polling continues on the next pass.
			if (response != null) {
				try {
					jsonObjectResponseSolicitud = new JSONObject(response);
					Log.d(TAG, response);

					String success = jsonObjectResponseSolicitud.getString(TAG_SUCCESS);

					if (success.equals("true")) {
						// Polling stops before the ride screen opens, so the same assignment does
						// not open it again on the next pass.
						mHandler.removeCallbacks(loopConsultarSolicitud);//PARAMOS EL HILO

                        int reserva = jsonObjectResponseSolicitud.getInt(TAG_RESERVA);
                        int idServicio = jsonObjectResponseSolicitud.getInt(TAG_ID_SERVICIO);
                        String nombre = jsonObjectResponseSolicitud.getString("nombre");
                        Log.v("nombre consulta ws",">" +nombre);
                        String zona = jsonObjectResponseSolicitud.getString("zona");
                        String direccion = jsonObjectResponseSolicitud.getString("direccion");
                        
                        //LANZAMOS NUEVA ACTIVIDAD MENSAJE ENTRANTE
                        Intent intent = new Intent(getApplicationContext(), Mapa_Entrante.class);
                        // NEW_TASK is needed because the application context, not the activity,
                        // starts the activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("reserva", reserva);
                        intent.putExtra("idServicio", idServicio);
                        intent.putExtra("nombre", nombre);
                        intent.putExtra("zona", zona);
                        intent.putExtra("direccion", direccion);
                       
                        getApplicationContext().startActivity(intent);

						Log.d(TAG, "Solicitud existente");
					} else if (success.equals("false")) {
						Log.d(TAG, "Solicitud no existente");
					}
				} catch (JSONException jsone) {
					// A reply that is not valid JSON, or that lacks one of the expected keys, is
					// shown in two toasts and polling goes on.
					Log.d(TAG, response);
					Toast.makeText(getApplicationContext(), "JSONE : " + jsone.getMessage(),Toast.LENGTH_SHORT).show();
					Toast.makeText(getApplicationContext(), "JSON : " + response, Toast.LENGTH_LONG).show();
				}
			}

		}

	}
	
	private String consultarSolicitudWS() {
		
		// Stays null if the call throws, which onPostExecute treats as "no reply".
		String resultado = null;

		List<NameValuePair> parametros = new ArrayList<NameValuePair>(3);
		
		Log.v("idcon ", ">" +idConductor);
		Log.v("lat lon", ">"+latitudVaria + " - " + longitudVaria);
		parametros.add(new BasicNameValuePair("idConductor", idConductor));
		parametros.add(new BasicNameValuePair("latitud", latitudVaria + ""));
		parametros.add(new BasicNameValuePair("longitud", longitudVaria + ""));
		parametros.add(new BasicNameValuePair("ocupado", OCUPADO));
		

		try {
			Log.v("url ", ">" + Constantes.CONSULTA_SOLICITUD);
			resultado = WebServices.Servicio_http(Constantes.CONSULTA_SOLICITUD,parametros, null);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return resultado;
	}
	
	private void desactivarDisponibilidad() {
		// Without a connection, nothing is sent and the exit dialog from Dialogs is shown instead.
		if (hasInternetConnection()) {

			pDialog.setMessage(getResources().getString(R.string.msj_cambiando_disponibilidad));
			showProgressDialog();

			RequestQueue queue = Volley.newRequestQueue(this);

			StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.CONSULTA_DESACTIVAR_TAXISTA ,
					new Response.Listener<String>() {                //EXITO
				
						@Override
						public void onResponse(String response) {
							try {								
								
								jsonObjectResponse = new JSONObject(response);
								Log.d(TAG, response);

								String success = jsonObjectResponse.getString(TAG_SUCCESS);

								// On success the next screen is started, polling is stopped and
								// this activity finishes; otherwise the server's mensaje is shown
								// and the driver stays on this screen.
								if (success.equals("true")) {
									
									startActivity(new Intent(Mapa_Espera.this, MenuTaxista.class));
									
									Log.d(TAG, "Disponibilidad desactivada");
									
									
									mHandler.removeCallbacks(loopConsultarSolicitud);
									
									finish();

								} else {
									String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
									
									showToastString(mensaje);

									Log.d(TAG, "Disponibilidad no desactivada");
								}

							} catch (JSONException e) {
								showToast(R.string.msj_error_conexion);
							}
							// Runs after both the success branch and the JSON error branch, so the
							// dialog is hidden whichever way the reply is handled.
							hideProgressDialog();
						}
					}, new Response.ErrorListener() {          //ERROR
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
					// Sends the same shared coordinates that the polling request uses, as strings.
					params.put("latitud", "" + latitudVaria);
					params.put("longitud", "" + longitudVaria);

					return params;
				}
			};
			// Http TimeOut
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// No Caché
			stringRequest.setShouldCache(false);
			// Adding request to request queue
			queue.add(stringRequest);
		} else {
			AlertDialog.Builder dialog = new Dialogs().dialogoSalir(Mapa_Espera.this);
			dialog.show();
		}
	}
	
	private void localizar(){
		// Runs only when either coordinate is still zero, so a fix already received from
		// onLocationChanged is not overwritten.
		if ((latitudVaria == 0.0) || (longitudVaria == 0.0)) {

			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			// With enabledOnly set to true, null means no enabled provider meets the criteria,
			// which skips the last-known lookup.
			String proveedor = locationManager.getBestProvider(criteria, true);
			// Sin proveedor activo se usa la ubicacion por defecto
			Location location = proveedor != null ? locationManager.getLastKnownLocation(proveedor) : null;

			if (location != null) {
				
				latitudVaria = location.getLatitude();
				longitudVaria = location.getLongitude();
				
				Log.d(TAG,"Posicion encontrada");

				} else {

					// UBICACION POR DEFECTO
					latitudVaria = -12.0123456789;
					longitudVaria = -77.0987654321;
					
					Log.d(TAG,"Posicion no encontrada");

				}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first back press is consumed, so the driver cannot leave with back; leaving
	    // goes through btnDesactivar, which first tells the server.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0) {
	    	return true;	       
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Forwards the broadcast's mensaje and flag_respuesta extras to MensajeRecibido; NEW_TASK and
     * SINGLE_TOP match the flags used for the ride screen.
     */
    BroadcastReceiver BR = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String mensaje = intent.getStringExtra("mensaje");
            String flag_respuesta = intent.getStringExtra("flag_respuesta");
            
            Intent enviar =new Intent(getApplicationContext(), MensajeRecibido.class);
             enviar.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
             enviar.putExtra("mensaje", mensaje);
             enviar.putExtra("flag_respuesta", flag_respuesta);
             
             startActivity(enviar);

        }	
    };
    
}
