/*
 * Drives the driver's main menu: on creation it loads the stored session data, fills the greeting
 * and asks the server to validate the session, and a valid session then leads to fetching the
 * driver's rating for the rating bar. Each server call is a Volley POST built the same way. It
 * shows the shared progress dialog, sends form parameters, parses a JSON reply whose "success"
 * field is compared with the string "true", and hides the dialog on reply or error. Buttons switch
 * availability (opening the waiting map and finishing this screen), close the session, or open the
 * message and service histories. While resumed, the screen keeps the latest position in inherited
 * fields, which are sent when availability is switched, and passes message broadcasts on to a
 * message screen.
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
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuTaxista extends BaseActivityServicios {
    // Tags del servicio web
    private static final String TAG_SUCCESS = "success";
	private static final String TAG_MENSAJE = "mensaje";
	private static final String TAG_CALIFICACION = "calificacion";

    // JSON de respuesta
    private JSONObject jsonObjectResponse = null;

    /**
     * One progress dialog is shared by all requests; each request method replaces its message
     * first, and it is hidden rather than dismissed so the next request can show it again.
     */
    private ProgressDialog pDialog;

    private TextView lblNombresApellidos;
    private RatingBar rtgBar;
    private Button btnCambiarDisponibilidad;
    private Button btnCerrarSesion;
    private Button btnHistorial;
    private Button btnMensajes;

    /**
     * Loaded once from SPTaxista in cargarNombresYDatos and sent as POST parameters, so they must
     * be filled before any request is queued.
     */
    private String idConductor;
    private String idSesion;
    private String token;
    private double latitud = 0;
    private double longitud = 0;

    private final String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_taxista_activity);

        // Not cancelable, so the user cannot close it while a request is in flight; the
        // placeholder message is overwritten by each request method.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("...");
        pDialog.setCancelable(false);

        lblNombresApellidos = (TextView) findViewById(R.id.lblNombresApellidos);
        btnCambiarDisponibilidad = (Button) findViewById(R.id.btnCambiarDisponibilidad);
        btnCerrarSesion = (Button) findViewById(R.id.btnCerrarSesion);
        rtgBar = (RatingBar) findViewById(R.id.rtgBarConductor);

        // Order matters: validarSesion's getParams reads idSesion, idConductor and token, which
        // cargarNombresYDatos fills from stored preferences.
        cargarNombresYDatos();
        validarSesion();

        btnCambiarDisponibilidad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cambiarDisponibilidad();
            }
        });

        btnCerrarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cerrarSesion();
            }
        });
        
        btnMensajes = (Button)findViewById(R.id.btnMensajes);
        btnMensajes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent hMensajes = new Intent(MenuTaxista.this, HistorialMensajes.class);
				startActivity(hMensajes);
			}
		});
        
        btnHistorial = (Button)findViewById(R.id.btnHistorial);
        btnHistorial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent hServicios = new Intent(MenuTaxista.this, HistorialServicios.class);
				startActivity(hServicios);
			}
		});
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
        // The location client is set up if needed and connected on each resume; once it is
        // connected, onConnected subscribes this activity to location updates.
        setUpLocationClientIfNeeded();
        mLocationClient.connect();
        // Fills the coordinates from the last known fix if no update has arrived yet, so an
        // availability change sent before the first update still carries a position.
        localizar();
        // Registered on every resume for the action "MENSAJERE_RECIBIDO"; while it is registered,
        // each such broadcast opens MensajeRecibido.
        registerReceiver(BR, new IntentFilter("MENSAJERE_RECIBIDO"));
    }

    @Override
    protected void onPause(){
    	super.onPause();
    }
    
    @Override
    protected void onRestart(){
    	super.onRestart();
    	// Coming back to this screen after it was stopped validates the session again, so a
    	// session that the server no longer recognises sends the driver back to Login.
    	validarSesion();
    }

    @Override
    protected void onDestroy(){
        Log.d(TAG, "onDestroy");
        if(mLocationClient != null) {
            mLocationClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, so the previous coordinates stay in place.
        if(location != null){
            latitudVaria = location.getLatitude();
            longitudVaria = location.getLongitude();
            Log.d(TAG, latitudVaria + " " + longitudVaria);
        }
    }

    @Override
    public void onConnected(Bundle bundle){
    	// Updates use the inherited REQUEST settings and are delivered to onLocationChanged on
    	// this activity.
    	LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, REQUEST, this);
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    private void cargarNombresYDatos(){
        String bienvenido = getResources().getString(R.string.lbl_bienvenido);
        // The greeting is the localized lbl_bienvenido text, a space, then the stored full name.
        lblNombresApellidos.setText(bienvenido + " " + SPTaxista.getConductorFullname(this));

        idSesion = SPTaxista.getIdSesion(this);
        idConductor = SPTaxista.getIdConductor(this);
        token = SPTaxista.getToken(this);
    }

    private void localizar() {
        // Either coordinate being exactly 0 counts as having no position yet; for example,
        // latitude -12.05 with longitude 0 still triggers a lookup.
        if(latitudVaria==0 || longitudVaria==0){
            LocationManager lm =  (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(true);
            // Picks the best enabled provider for fine accuracy with altitude;
            // getLastKnownLocation returns a cached fix without waiting for a new one.
            String provider = lm.getBestProvider(criteria, true);
            Location location = lm.getLastKnownLocation(provider);
            // Both branches leave non-zero coordinates, so later calls to localizar skip the
            // lookup until the values are reset.
            if(location != null){
                latitudVaria = location.getLatitude();
                longitudVaria = location.getLongitude();
                Log.d(TAG, "Posicion encontrada");
            }else{
            	// Posicion por defecto cuando no hay ultima ubicacion conocida
            	latitudVaria = -12.0123456789; longitudVaria = -77.0987654321;
                Log.d(TAG, "Posicion no encontrada");
            }
        }
    }

    private void cambiarDisponibilidad(){
        // Without connectivity no request is sent, and the dialog built by Dialogs.dialogoSalir is
        // shown instead.
        if(hasInternetConnection()){
            pDialog.setMessage(getResources().getString(R.string.msj_cambiando_disponibilidad));
            showProgressDialog();

            // A new request queue is created on each call.
            RequestQueue requestQueue = Volley.newRequestQueue(MenuTaxista.this);
            String url = Constantes.CONSULTA_ACTIVAR_TAXISTA;
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObjectResponse = new JSONObject(response);

                        Log.d(TAG, response);

                        // The field is read as a string, so both a JSON boolean true and the
                        // string "true" match; any other value takes the failure branch.
                        String flag = jsonObjectResponse.getString(TAG_SUCCESS);
                        if(flag.equals("true")){
                            // On activation the waiting map opens and this menu is finished, so
                            // Back does not return here.
                            startActivity(new Intent(MenuTaxista.this, Mapa_Espera.class));
                            Log.d(TAG, "Disponibilidad activada");
                            finish();
                        }else{
                            String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
                            showToastString(mensaje);
                            Log.d(TAG, "Disponibilidad no activada");
                        }
                    } catch(JSONException e) { }

                    // Runs after both branches and also after a parse failure, because the empty
                    // catch falls through to this line.
                    hideProgressDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgressDialog();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> parametros = new HashMap<String, String>();
                    parametros.put("idConductor", idConductor);
                    // Coordinates are sent as decimal text from the inherited fields; for example,
                    // -12.05 becomes "-12.05".
                    parametros.put("latitud", "" + latitudVaria);
                    parametros.put("longitud", "" + longitudVaria);

                    return parametros;
                }
            };

            // 45-second initial timeout per attempt, with Volley's default retry count and backoff
            // multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Caching is off, so each POST goes to the server.
            stringRequest.setShouldCache(false);
            requestQueue.add(stringRequest);
        }else{
            Dialogs d = new Dialogs();
            AlertDialog.Builder dialogo1 = d.dialogoSalir(MenuTaxista.this);
            dialogo1.show();
        }
    }

    /**
     * Called from validarSesion's success branch, where the dialog is already showing, so this
     * method only changes its message and does not show it again.
     */
    private void jsonObtenerPuntuacion(){
        if(hasInternetConnection()){
            pDialog.setMessage(getResources().getString(R.string.msj_obteniendo_puntuacion));

            RequestQueue requestQueue = Volley.newRequestQueue(MenuTaxista.this);
            String url = Constantes.CONSULTAR_PUNTUACION;
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObjectResponse = new JSONObject(response);

                        Log.d(TAG, response);

                        String flag = jsonObjectResponse.getString(TAG_SUCCESS);
                        if(flag.equals("true")){
                            // The rating is read as a double and narrowed to float for the
                            // RatingBar; for example, 4.5 becomes 4.5f.
                            double puntuacion_double = jsonObjectResponse.getDouble(TAG_CALIFICACION);
                            llenarRatingBar((float) puntuacion_double);
                            Log.d(TAG, "Puntuacion obtenida");
                        }else {
                            String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
                            showToastString(mensaje);
                            Log.d(TAG, "Puntuacion no obtenida");
                            // When the server reports failure, its message is shown and the menu
                            // is finished.
                            finish();
                        }
                    }catch(JSONException e){}

                    hideProgressDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgressDialog();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> parametros = new HashMap<String, String>();
                    parametros.put("idConductor", idConductor);
                    return parametros;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringRequest.setShouldCache(false);
            requestQueue.add(stringRequest);
        }else{
            Dialogs d = new Dialogs();
            AlertDialog.Builder dialogo1 = d.dialogoSalir(MenuTaxista.this);
            dialogo1.show();
        }
    }

    private void llenarRatingBar(float puntuacion) {
        rtgBar.setRating(puntuacion);
    }

    private void cerrarSesion(){
        if(hasInternetConnection()){
            pDialog.setMessage(getResources().getString(R.string.msj_cerrando_sesion));
            showProgressDialog();

            RequestQueue requestQueue = Volley.newRequestQueue(MenuTaxista.this);
            String url = Constantes.CERRAR_SESION_TAXISTA;
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObjectResponse = new JSONObject(response);

                        Log.d(TAG, response);

                        String flag = jsonObjectResponse.getString(TAG_SUCCESS);
                        // Only a confirmed close clears stored data and returns to Login;
                        // otherwise the driver stays on the menu and the stored session is kept.
                        if(flag.equals("true")){
                            eliminarSharedPreferences(R.string.msj_sesion_eliminada);
                            Log.d(TAG, "Cierre de sesion correcto");
                        }else{
                            Log.d(TAG, "Cierre de sesion fallido");
                        }
                    }catch(JSONException e){}

                    hideProgressDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgressDialog();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> parametros = new HashMap<String, String>();
                    // Sends the same three credentials that validarSesion sends.
                    parametros.put("idSesion", idSesion);
                    parametros.put("idConductor", idConductor);
                    parametros.put("token", token);
                    return parametros;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringRequest.setShouldCache(false);
            requestQueue.add(stringRequest);
        }else{
            Dialogs d = new Dialogs();
            AlertDialog.Builder dialogo1 = d.dialogoSalir(MenuTaxista.this);
            dialogo1.show();
        }
    }

    /**
     * Clears all stored driver preferences, opens Login, shows the given string resource as a
     * toast, then finishes this screen so Back does not return to it.
     */
    private void eliminarSharedPreferences(int mensaje){
        SPTaxista.deleteSharedPreferences(this);
        Log.d(TAG, "SP eliminado");
        startActivity(new Intent(MenuTaxista.this, Login.class));
        Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void validarSesion(){
        if(hasInternetConnection()){
            pDialog.setMessage(getResources().getString(R.string.msj_validando_sesion));
            showProgressDialog();

            RequestQueue requestQueue = Volley.newRequestQueue(MenuTaxista.this);
            String url = Constantes.VALIDAR_SESION_TAXISTA;
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObjectResponse = new JSONObject(response);

                        Log.d(TAG, response);

                        String flag = jsonObjectResponse.getString(TAG_SUCCESS);
                        // On a valid session the progress dialog stays up and
                        // jsonObtenerPuntuacion takes it over, hiding it after the rating reply.
                        if(flag.equals("true")){
                            Log.d(TAG, "Sesion encontrada");
                            jsonObtenerPuntuacion();
                        }else{
                            Log.d(TAG, "Sesion no encontrada");
                            // The dialog is hidden before this screen is left for Login.
                            hideProgressDialog();
                            eliminarSharedPreferences(R.string.msj_sesion_no_encontrada);
                        }
                    }catch(JSONException e){}
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgressDialog();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> parametros = new HashMap<String, String>();
                    parametros.put("idSesion", idSesion);
                    parametros.put("idConductor", idConductor);
                    parametros.put("token", token);
                    return parametros;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringRequest.setShouldCache(false);
            requestQueue.add(stringRequest);
        }else{
            Dialogs d = new Dialogs();
            AlertDialog.Builder dialogo1 = d.dialogoSalir(MenuTaxista.this);
            dialogo1.show();
        }
    }

    private void showProgressDialog(){
        pDialog.show();
    }

    private void hideProgressDialog(){
        // Hiding only when visible; hide rather than dismiss keeps the dialog reusable by later
        // requests.
        if(pDialog.isShowing())
            pDialog.hide();
    }
    
    /**
     * Passes message broadcasts on to MensajeRecibido, copying the "mensaje" and "flag_respuesta"
     * extras unchanged.
     */
    BroadcastReceiver BR = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String mensaje = intent.getStringExtra("mensaje");
			String flag_respuesta = intent.getStringExtra("flag_respuesta");
			
			Intent i = new Intent(getApplicationContext(), MensajeRecibido.class);
			// NEW_TASK is needed because the activity is started from the application context;
			// SINGLE_TOP reuses an instance already on top instead of stacking another.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("mensaje", mensaje);
			i.putExtra("flag_respuesta", flag_respuesta);
			startActivity(i);
		}
    };

}
