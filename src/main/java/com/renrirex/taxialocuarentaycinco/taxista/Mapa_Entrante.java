/*
 * Shows an incoming ride request to the driver and settles it one of four ways: the driver
 * accepts, the driver rejects, a 70-second countdown runs out, or a repeating poll finds that the
 * client cancelled. Launch extras fill the screen and a ringtone plays. Each server call is a
 * Volley form POST that reads the coordinates in latitudVaria and longitudVaria only when the body
 * is built; location callbacks and localizar keep those values filled. Acceptance chains into a
 * details request, whose answer is saved to SPCliente before Mapa_Cliente opens. Each path that
 * closes the screen first cancels the countdown and removes the polling runnable, then calls
 * finish().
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
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renrirex.taxialocuarentaycinco.taxista.util.Constantes;
import com.renrirex.taxialocuarentaycinco.taxista.util.Dialogs;
import com.renrirex.taxialocuarentaycinco.taxista.util.SPCliente;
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

public class Mapa_Entrante extends BaseActivityServicios {
	/**
	 * Form keys for the POST bodies. The driver id and coordinates go with the accept, reject and
	 * timeout requests; the state key goes only with reject and timeout.
	 */
	private static final String TAG_IDCONDUCTOR="idConductor";
	private static final String TAG_LATITUD="latitud";
	private static final String TAG_LONGITUD="longitud";
	private static final String TAG_ESTADOSOLICITUD="estadoSolicitud";
	//
	private static final String TAG_SUCCESS="success";
	/**
	 * JSON keys read from the service-details response with getString. A missing key raises
	 * JSONException, and the catch block then treats the whole response as a connection error.
	 */
	private static final String TAG_MENSAJE="mensaje";
	private static final String TAG_EMPRESA="empresa";
	private static final String TAG_PASAJERO="pasajero";
	private static final String TAG_ORIGEN_NOMBRE="origen";
	private static final String TAG_ORIGEN_LAT="latOrigen";
	private static final String TAG_ORIGEN_LON="lonOrigen";
	private static final String TAG_ORIGEN_REFERENCIA="refOrigen";
	private static final String TAG_DESTINO_NOMBRE="destino";
	private static final String TAG_DESTINO_REFERENCIA="refDestino";
	private static final String TAG_TIPO="tipo";
	private static final String TAG_COSTO="costo";
	/*---*/
	private static final String TAG_CORREO="clienteCorreo";
	/**
	 * Client fields of the same details response. TAG_ID_SERVICIO also names the extra handed to
	 * Mapa_Cliente and the form key of the cancellation poll.
	 */
	private static final String TAG_NOMBRES="clienteNombres";
	private static final String TAG_APELLIDOS="clienteApellidos";
	private static final String TAG_CELULAR="clienteCelular";
	private static final String TAG_TIPO_CLIENTE="tipoCliente";
	private static final String TAG_ID_SERVICIO="idServicio";
	
	/**
	 * One dialog is shared by every request; each request only swaps its message before showing
	 * it.
	 */
	private ProgressDialog pDialog;
	private Ringtone ringtone;
	private Uri notification;
	/**
	 * Reused by the accept, reject and timeout responses; each response overwrites it.
	 */
	private JSONObject jsonObjectResponse=null;
	private JSONObject jsonObjectResponseDetalleServicio=null;
	private JSONObject jsonObjCancelServicio=null;
	/**
	 * Set true after a successful details answer or a successful rejection. While it is false,
	 * expiry of the countdown sends state 3.
	 */
	private boolean FLAG_ACEPTO_SERVICIO=false;
	private final String TAG=getClass().getSimpleName();
	TextView tvNombre,tvZona,tvDireccion;
	String nombre,zona,direccion;
	private Button btnAceptarSolicitud,btnCancelarSolicitud;
	CountDownTimer CDT;
	private TextView lblServicioEntrando;
	private String idConductor;
	private Handler mHandler;
	private Handler mHandlerCancelaronElServicio;
	/**
	 * A value of 1 selects the reservation label; any other value, including 0 from a missing
	 * extra, selects the ordinary service label.
	 */
	private int reserva;
	/**
	 * Sent as text by the cancellation poll; it becomes "0" when the launch intent carried no such
	 * extra.
	 */
	private int idServicio;
	
	/*Metodo ONCREATE*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servicio_entrante);
		Log.d(TAG, "onCreate");

		// Non-cancelable, so the driver cannot dismiss it while a request is in flight.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("...");
		pDialog.setCancelable(false);
		
		tvNombre=(TextView)findViewById(R.id.tvNombre);
		tvZona=(TextView)findViewById(R.id.tvZona);
		tvDireccion=(TextView)findViewById(R.id.tvDirecion);
		btnAceptarSolicitud=(Button)findViewById(R.id.btnAceptarSolicitud);
		btnCancelarSolicitud=(Button)findViewById(R.id.btnCancelarSolicitud);
		
		lblServicioEntrando=(TextView)findViewById(R.id.lblServicioEntrando);
        
        unLockScreenCPU();// desbloquear el celular
        // Must run after the findViewById calls above, because it writes into tvNombre, tvZona,
        // tvDireccion and lblServicioEntrando.
        cargarDatosyBorrarSPCliente();//carga los datos del cliente
        sonarRingtone();//suena un ringtone
        
		// The timer runs 70000 ms with 1000 ms ticks, and onTick does nothing. It starts here, so
		// the 70 seconds count from creation, not from onResume.
		CDT=new CountDownTimer(70000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
			
			@Override
			public void onFinish() {
				// si no se acepto a tiempo, se marca la solicitud como agotada
				if (FLAG_ACEPTO_SERVICIO==false) {
					// The timeout sends state 3, while a manual rejection sends state 4 to the
					// same endpoint.
					cambiarEstadoSolicitud(3);
				}
			}
		}.start();
		
		// The handler is created on the main thread, so the polling runnable and its AsyncTask
		// launches run there.
		mHandlerCancelaronElServicio=new Handler();
		
		btnAceptarSolicitud.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				aceptarSolicitud();
			}
		});
		
		btnCancelarSolicitud.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelarSolicitud();
			}
		});
	}
	
	
	/*Metodo ONRESUME*/
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// The location client comes from BaseActivityServicios; once connected, onConnected starts
		// the fused updates.
		setUpLocationClientIfNeeded();
	    mLocationClient.connect();
	    // Fills coordinates from the last known fix or a fallback, so requests sent before the
	    // first update still carry values.
	    localizar();
	    //verificar si el cliente cancelo su servicio al conductores 
	    mHandlerCancelaronElServicio.postDelayed(cancelaronElServicio, 0);
	    //registrar el recepctor de mensajes
	    registerReceiver(
				BR,
				new IntentFilter("MENSAJERE_RECIBIDO"));
		// The receiver and polling are set up before calling super.onResume().
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so messages are forwarded only while this
		// screen is in the foreground.
		super.onPause();
		//desregistrar el recepctor de mensajes
		unregisterReceiver(BR);
	}
	
	/*Metodo ONSTOP*/
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}
	
	/*Metodo Ondestroy*/
	@Override
	protected void onDestroy() {
		// The ringtone was assigned in onCreate, so it is stopped here if it is still sounding
		// when the screen is destroyed.
		if(ringtone.isPlaying()){
			ringtone.stop();
		}
		
		// Disconnecting ends the location updates requested in onConnected.
		if(mLocationClient!=null){
	        mLocationClient.disconnect();	        
	    }
		super.onDestroy();
	}
	
	/*CARGAR DATOS DEL CLIENTE*/
	private void cargarDatosyBorrarSPCliente() {
		// Read once here. cancelarSolicitud reads the id from SPTaxista again instead of using
		// this field.
		idConductor=SPTaxista.getIdConductor(Mapa_Entrante.this);
		
		// Missing int extras default to 0, and missing string extras come back null.
		reserva=getIntent().getIntExtra("reserva", 0);
		idServicio=getIntent().getIntExtra("idServicio", 0);
		nombre=getIntent().getStringExtra("nombre");
		Log.v("nombre intent ",">"+nombre);
		zona=getIntent().getStringExtra("zona");
		direccion=getIntent().getStringExtra("direccion");
		
		tvNombre.setText(nombre);
		tvDireccion.setText(direccion);
		tvZona.setText(zona);
		cambiarTipoServicio(reserva);
		// Clears stored client data, so only what guardarSPCliente writes after a successful
		// acceptance is present.
		SPCliente.deleteSharedPreferences(getApplicationContext());
	}
	
	/*CAMBIAR TIPO DE SERVICIO (RESERVA O SERVICIO)*/
	private void cambiarTipoServicio(int res) {
		if (res==1) {
			lblServicioEntrando.setText(R.string.lbl_reserva_entrante);
		}else{
			lblServicioEntrando.setText(R.string.lbl_servicio_entrante);
		}		
	}
	
	/*SONAR RINGTONE*/
	private void sonarRingtone() {
		// Uses the device default for TYPE_ALL and plays it once; onDestroy stops it if it is
		// still playing.
		notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        if(!ringtone.isPlaying()){
	        ringtone.play();
        }
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
		    // Only the coordinates are kept. Every later getParams call sends whatever pair was
		    // stored last.
		    latitudVaria=location.getLatitude();
		    longitudVaria=location.getLongitude();
		    Log.d("TOKEN", latitudVaria+" "+longitudVaria);
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// REQUEST and mLocationClient come from the base activity. This activity is the listener,
		// so each fix lands in onLocationChanged.
		LocationServices.FusedLocationApi
		.requestLocationUpdates(mLocationClient, REQUEST, this);  // LISTENER
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}
	
	private void showProgressDialog()
    {
        pDialog.show();
    }
    private void hideProgressDialog()
    {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
    
    /**
     * Reports a state change, which is only the timeout value 3 in this activity. On success the
     * screen closes; if the server refuses, its mensaje is shown and the screen stays open; with
     * no connection the exit dialog from Dialogs appears instead.
     */
    public void cambiarEstadoSolicitud(final int estado){
		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(R.string.msj_tiempo_agotado)); 
        	showProgressDialog();
        	
			RequestQueue requestQueue = Volley.newRequestQueue(this);
		    
			StringRequest stringRequest=new StringRequest(
				Request.Method.POST,
			    Constantes.CAMBIAR_ESTADO_SOLICITUD,
			    
				new Response.Listener<String>() {
			    	@Override
			    	public void onResponse(String response) {
			      
			    		try {
			    			Log.d("TOKEN", "entro al timeout");
		    				jsonObjectResponse=new JSONObject(response);
		    				String success = jsonObjectResponse.getString(TAG_SUCCESS);
		    				if (success.equals("true")) {
								// Stops the poll and the timer before finish(), so neither keeps
								// running after the screen closes.
								mHandlerCancelaronElServicio.removeCallbacks(cancelaronElServicio);
								CDT.cancel();
								finish();
								Log.d(TAG, "Solicitud rechazada");
							}else{
								String mensaje = jsonObjectResponse.getString(
										TAG_MENSAJE);
								showToastString(mensaje);
								Log.d(TAG, "Solicitud no rechazada");
							}
		    				Log.d(TAG, response);
		    			} catch (JSONException e) {
		    				showToast(R.string.msj_error_conexion);
		    			}
			    		hideProgressDialog();
			    	}
				},
		        
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgressDialog();
						showToast(R.string.msj_error_conexion);
					}
				}){
			    	@Override
			    	protected Map<String, String> getParams() {
			    		Map<String, String> parametros = new HashMap<String, String>();
						parametros.put(TAG_IDCONDUCTOR, idConductor);
						// The double is turned into text by concatenation, for example -12.5
						// becomes "-12.5".
						parametros.put(TAG_LATITUD, latitudVaria+"");
						parametros.put(TAG_LONGITUD, longitudVaria+"");
						parametros.put(TAG_ESTADOSOLICITUD, estado+"");
			    		return parametros;
			    	}
				};
			
				// Each attempt waits up to 45000 ms, with Volley's default retry count and
				// backoff. Caching is off, so every POST reaches the server.
				stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				stringRequest.setShouldCache(false);
				requestQueue.add(stringRequest);
		}else{
			Dialogs dlg = new Dialogs();
			AlertDialog.Builder builder = dlg.dialogoSalir(this);
            builder.show();
		}
	}
    
    /*Acepatar Solicitud*/
	public void aceptarSolicitud(){
		if (hasInternetConnection()) {
	        pDialog.setMessage(getResources().getString(R.string.msj_aceptando_servicio)); 
        	showProgressDialog();
        	
			RequestQueue requestQueue = Volley.newRequestQueue(this);
		    
			StringRequest stringRequest=new StringRequest(
				Request.Method.POST,
			    Constantes.ACEPTAR_SOLICITUD,
			    
				new Response.Listener<String>() {
			    	@Override
			    	public void onResponse(String response) { 
			    		try {
		    				jsonObjectResponse=new JSONObject(response);
		    				String success = jsonObjectResponse.getString(TAG_SUCCESS);
		    				if (success.equals("true")) {
		    					// Only a "true" success moves on to fetching the service details;
		    					// the dialog is hidden later, in that request's callbacks.
		    					consultarDetallesServicio();
								Log.d(TAG, "Solicitud aceptada");
							}else{
								hideProgressDialog();
								String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
								showToastString(mensaje);
								Log.d(TAG, "Solicitud no aceptada");
							}
		    				Log.d(TAG, response);
		    			} catch (JSONException e) {
		    				hideProgressDialog();
		    				showToast(R.string.msj_error_conexion);
		    			}
			    		
			    	}
				},
		        
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgressDialog();
						showToast(R.string.msj_error_conexion);
					}
				}){
			    	@Override
			    	protected Map<String, String> getParams() {
			    		Map<String, String> parametros = new HashMap<String, String>();
						parametros.put(TAG_IDCONDUCTOR, idConductor);
						parametros.put(TAG_LATITUD, latitudVaria+"");
						parametros.put(TAG_LONGITUD, longitudVaria+"");
						Log.d("TOKEN", "enviando lat "+ latitudVaria + " long = "+longitudVaria);
			    		return parametros;
			    	}
				};
			
				stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				stringRequest.setShouldCache(false);
				requestQueue.add(stringRequest);
		}else{
			Dialogs dlg = new Dialogs();
			AlertDialog.Builder builder = dlg.dialogoSalir(this);
            builder.show();
		}
	}
	
	/*Cancelar Solicitud*/
	public void cancelarSolicitud(){
		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(R.string.msj_cancelando_servicio));
			showProgressDialog();
			RequestQueue requestQueue = Volley.newRequestQueue(this);

			StringRequest stringRequest=new StringRequest(
					Request.Method.POST,
					Constantes.CAMBIAR_ESTADO_SOLICITUD,

					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) { 
							try {
								jsonObjectResponse=new JSONObject(response);
								String success = jsonObjectResponse.getString(TAG_SUCCESS);
								if (success.equals("true")) {									
									// Marks the request as handled, so the countdown's expiry
									// cannot also send state 3.
									FLAG_ACEPTO_SERVICIO=true;
									mHandlerCancelaronElServicio.removeCallbacks(cancelaronElServicio);
									CDT.cancel();
									finish();
									Log.d("TOKEN", "Solicitud rechazada correctamente");
								}else{
									hideProgressDialog();
									String mensaje = jsonObjectResponse.getString(
											TAG_MENSAJE);
									showToastString(mensaje);
									Log.d("TOKEN", "Solicitud no rechazada");
								}
								Log.d(TAG, response);
							} catch (JSONException e) {
								hideProgressDialog();
								showToast(R.string.msj_error_conexion);
							}

						}
					},

					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
							showToast(R.string.msj_error_conexion);
						}
					}){
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> parametros = new HashMap<String, String>();
					// Reads the driver id from SPTaxista at send time rather than using the
					// idConductor field.
					parametros.put(TAG_IDCONDUCTOR, SPTaxista.getIdConductor(getApplicationContext()));
					parametros.put(TAG_ESTADOSOLICITUD, "4");
					parametros.put(TAG_LATITUD, latitudVaria+"");
					parametros.put(TAG_LONGITUD, longitudVaria+"");
					Log.d("TOKEN", "cancelando lat"+latitudVaria+" lon = "+longitudVaria+"id con = "+
							SPTaxista.getIdConductor(getApplicationContext()));
					return parametros;
				}
			};

			stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			stringRequest.setShouldCache(false);
			requestQueue.add(stringRequest);
		}else{
			Dialogs dlg = new Dialogs();
			AlertDialog.Builder builder = dlg.dialogoSalir(this);
            builder.show();
		}
	}
	
	/*consultarDetallesServicio*/
	private void consultarDetallesServicio(){
		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(R.string.msj_detalles_servicio));

			RequestQueue requestQueue = Volley.newRequestQueue(this);

			StringRequest stringRequest=new StringRequest(
					Request.Method.POST,
					Constantes.CONSULTAR_DETALLE_SERVICIO,

					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) { 
							try {
								jsonObjectResponseDetalleServicio=new JSONObject(response);
								String success = jsonObjectResponseDetalleServicio.getString(TAG_SUCCESS);
								if (success.equals("true")) {	
									// The flag is set and the poll removed before the fields are
									// read, so a client-cancel result cannot close the screen
									// mid-handoff.
									FLAG_ACEPTO_SERVICIO=true;
									mHandlerCancelaronElServicio.removeCallbacks(cancelaronElServicio);
									String empresa = jsonObjectResponseDetalleServicio.getString(TAG_EMPRESA);
									String pasajero = jsonObjectResponseDetalleServicio.getString(TAG_PASAJERO);
									String origen = jsonObjectResponseDetalleServicio.getString(TAG_ORIGEN_NOMBRE);
									String origenLat = jsonObjectResponseDetalleServicio.getString(TAG_ORIGEN_LAT);
									String origenLon = jsonObjectResponseDetalleServicio.getString(TAG_ORIGEN_LON);
									String origenRef = jsonObjectResponseDetalleServicio.getString(TAG_ORIGEN_REFERENCIA);
									String destino = jsonObjectResponseDetalleServicio.getString(TAG_DESTINO_NOMBRE);
									String destinoRef = jsonObjectResponseDetalleServicio.getString(TAG_DESTINO_REFERENCIA);
									String tipo = jsonObjectResponseDetalleServicio.getString(TAG_TIPO);
									String costo = jsonObjectResponseDetalleServicio.getString(TAG_COSTO);
									
									String correo = jsonObjectResponseDetalleServicio.getString(TAG_CORREO);
									String nombres = jsonObjectResponseDetalleServicio.getString(TAG_NOMBRES);
									String apellidos = jsonObjectResponseDetalleServicio.getString(TAG_APELLIDOS);
									String celular = jsonObjectResponseDetalleServicio.getString(TAG_CELULAR);
									String tipoCliente = jsonObjectResponseDetalleServicio.getString(TAG_TIPO_CLIENTE);
									// This local String from the response shadows the int
									// idServicio field; the response value is the one saved and
									// passed on.
									String idServicio = jsonObjectResponseDetalleServicio.getString(TAG_ID_SERVICIO);
									
									// Client data is stored before Mapa_Cliente is started, so the
									// values are in place when it opens.
									guardarSPCliente(empresa,pasajero,origen,origenLat,origenLon,origenRef,destino,destinoRef,tipo,costo
											,correo,nombres,apellidos,celular,tipoCliente,idServicio);
									
									Intent intent=new Intent(getApplicationContext(), Mapa_Cliente.class);
									intent.putExtra(TAG_ID_SERVICIO, idServicio);
									startActivity(intent);
									CDT.cancel();
									finish();
									Log.d(TAG, "Detalles consultados");
								}else{
									String mensaje = jsonObjectResponseDetalleServicio.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Detalles no consultados");
								}
								// Runs after finish() on success as well, so the dialog is
								// dismissed whichever branch was taken.
								hideProgressDialog();
							} catch (JSONException e) {
								hideProgressDialog();
								showToast(R.string.msj_error_conexion);
							}
							Log.d(TAG, response);
						}
					},

					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
							showToast(R.string.msj_error_conexion);
						}
					}){
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> parametros = new HashMap<String, String>();
					// Only the driver id is sent; no service id goes with this request.
					parametros.put(TAG_IDCONDUCTOR, idConductor);
					return parametros;
				}
			};

			stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			stringRequest.setShouldCache(false);
			requestQueue.add(stringRequest);
		}else{
			Dialogs dlg = new Dialogs();
			AlertDialog.Builder builder = dlg.dialogoSalir(this);
            builder.show();
		}
	}
	
	/*ASYNCTASK QUE CONSULTA SI EL CLIENTE CANCELO EL SERVICIO*/
	private class consultarCancelacionDelCliente extends AsyncTask<String, Void, String>{
		private String response;
		@Override
		protected String doInBackground(String... params) {
			response=consultarSiCanceloServicio();
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (response!=null) {
				try {
					jsonObjCancelServicio=new JSONObject(response);
					Log.d(TAG, response);
					String success=jsonObjCancelServicio.getString(TAG_SUCCESS);
					// "true" means the client cancelled, so the screen closes; "false" means keep
					// waiting; any other value is only logged.
					if (success.equals("true")) {
						Log.d("TOKEN", "Cancelaron el servicio");
						showToastString(getResources().getString(R.string.msj_cliente_cancelo_servicio));
						CDT.cancel();
						mHandlerCancelaronElServicio.removeCallbacks(cancelaronElServicio);
						finish();// cancelo el servicio
					}else if(success.equals("false")){
						Log.d("TOKEN", "No cancenlaron el servicio");
					}else{
						Log.d("TOKEN", "no se sabe si cancelaron o no");
					}
				} catch (JSONException e) {
					Log.d("TOKEN", "exeption en consultar cancelacion de servicio");
				}
			}else{
				// A null body means the HTTP call threw. Only a log entry follows, and polling
				// goes on because the runnable reschedules itself on its own.
				Log.d("TOKEN", "Reponse null en consultar cancelacion de servicio");
			}
		}	
	}
	
	/**
	 * Each run starts a new task, removes any queued copies of itself, and posts itself again
	 * after Constantes.TIMERUNNABLE ms. Removing first leaves at most one pending post, even after
	 * onResume has posted again. A new task starts even if the previous one has not returned.
	 */
	private Runnable cancelaronElServicio=new Runnable() {
		@Override
		public void run() {
			new consultarCancelacionDelCliente().execute("");
			mHandlerCancelaronElServicio.removeCallbacks(cancelaronElServicio);
			mHandlerCancelaronElServicio.postDelayed(cancelaronElServicio, Constantes.TIMERUNNABLE);
		}
	};
	
	/**WEBSERVICE QUE CONSULTA SI EL CLIENTE CANCELO EL SERVICIO*/
	private String consultarSiCanceloServicio(){
		List<NameValuePair> parametros = new ArrayList<NameValuePair>(1);
		parametros.add(new BasicNameValuePair(TAG_ID_SERVICIO, ""+idServicio));
		Log.d("TOKEN", "idservicio es "+idServicio);
		String mensaje;
		try {
			mensaje = WebServices.Servicio_http(Constantes.CONSULTA_CLIENTE_CANCELO_SERVICIO,parametros,null);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			mensaje=null;
		} catch (IOException e) {
			e.printStackTrace();
			mensaje=null;
		}
		return mensaje;
	}
	
	/**
	 * Stores each detail field as text in SPCliente, one setter per value.
	 */
	private void guardarSPCliente(String empresa,String pasajero,String origen,String origenLat,String origenLon,String origenRef,String destino,String destinoRef,String tipo,String costo,
			String correo,String nombres,String apellidos,String celular,String tipoCliente,String idServicio){
		SPCliente.setEmpresa(this, empresa);
		SPCliente.setPasajero(this, pasajero);
		SPCliente.setOrigen(this, origen);
		SPCliente.setOrigenLat(this, origenLat);
		SPCliente.setOrigenLon(this, origenLon);
		SPCliente.setOrigenRef(this, origenRef);
		SPCliente.setDestino(this, destino);
		SPCliente.setDestinoRef(this, destinoRef);
		SPCliente.setTipoServicio(this, tipo);
		SPCliente.setTarifa(this, costo);
		SPCliente.setCorreo(this, correo);
		SPCliente.setNombres(this, nombres);
		SPCliente.setApellidos(this, apellidos);
		SPCliente.setCelular(this, celular);
		SPCliente.setTipoCliente(this, tipoCliente);
		SPCliente.setIdServicio(this, idServicio);
	}
	
	/**
	 * Searches only when either coordinate is exactly 0, so a real fix with longitude 0 still
	 * triggers a search. The best enabled provider is chosen with fine accuracy and altitude
	 * required, and its last known fix is used.
	 */
	private void localizar() {
		if(latitudVaria==0||longitudVaria==0){
			LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			//
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			String provider = lm.getBestProvider(criteria, true);
			//
			Location location = provider != null ? lm.getLastKnownLocation(provider) : null;
			if (location!=null) {
				latitudVaria=location.getLatitude();
				longitudVaria=location.getLongitude();
				Log.d(TAG, "Posicion encontrada");
			}else {
				// A fixed non-zero pair is used when there is no provider or no last fix. Because
				// the values are non-zero, later calls to localizar skip the search.
				latitudVaria=-12.0123456789;
				longitudVaria=-77.0987654321;
				Log.d(TAG, "Posicion no encontrada");
			}
		}
	}
	
	/**
	 * Back is ignored, so the screen ends only by accepting, rejecting, timing out or a client
	 * cancellation.
	 */
	@Override
	public void onBackPressed() {}
	
	/* BroadcastReceiver , RECEPCTOR DE MENSAJES*/
	BroadcastReceiver BR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String mensaje = intent.getStringExtra("mensaje");
			String flag_respuesta=intent.getStringExtra("flag_respuesta");

			Intent intentMensaje = new Intent(getApplicationContext(),
					MensajeRecibido.class);

			// SINGLE_TOP reuses a MensajeRecibido that is already on top instead of stacking
			// another copy.
			intentMensaje.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentMensaje.putExtra("mensaje", mensaje);
			intentMensaje.putExtra("flag_respuesta", flag_respuesta);
			startActivity(intentMensaje);
		}
	};
}
