/*
 * Shows a driver the details of an accepted ride, read from the stored client data, and runs two
 * repeating main-thread loops: one posts the driver's position every 15 seconds and one polls
 * every 16 seconds to see whether the client cancelled, closing the screen if so. The shared
 * latitude and longitude fields are filled by fused location callbacks or by a last-known or fixed
 * fallback in localizar, and are read by both the position upload and the start request. Buttons
 * let the driver send an SMS, call, navigate with Waze, or start the ride, which sends state 5 by
 * Volley and opens Mapa_Finalizar on success. onResume starts the cancellation polling and
 * registers the message receiver, onPause unregisters the receiver, and only onDestroy stops both
 * loops.
 */
package com.renrirex.taxialocuarentaycinco.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.renrirex.taxialocuarentaycinco.taxista.util.DialogoEnviarSMS;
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

public class Mapa_Cliente extends BaseActivityServicios {

    /**
     * Period in milliseconds of the position upload loop; the cancellation poll uses INTERVAL +
     * 1000, so 16000 ms.
     */
    private static final int INTERVAL = 15000;
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MENSAJE = "mensaje";
    /**
     * Holds the last parsed reply of the position upload; it is overwritten on each successful
     * parse.
     */
    private JSONObject jsonObjectResponsePosicion = null;
    private JSONObject jsonObjectResponseIniciar = null;
    /**
     * Created during field initialisation on the main thread, so its runnables run there, which is
     * where AsyncTask.execute must be called.
     */
    private Handler mHandler = new Handler();
    private final String TAG = getClass().getSimpleName();
    Handler mHandlerCancelaronElServicio;
    private String idConductor;
    private TextView txtNombre, txtOrigen, txtReferenciaOrigen, txtDestino, txtReferenciaDestino;
    private TextView txtTarifa;
    private TextView txtEmpresaPasajeroCliente;
    private Button btnIniciarServicio, btnEnviarSMS, btnLlamar, btnWaze;
    private ProgressDialog pDialog;
    String idServicio;
    private LinearLayout relativeEmpresaPasajeroCliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.servicio_cliente);
        Log.d(TAG, "onCreate");
        // Built here rather than at field level, but it is still on the main thread, so the
        // cancellation runnable also runs there.
        mHandlerCancelaronElServicio = new Handler();
        // Sent as the only parameter of the cancellation query, so this extra must be set by
        // whoever starts this activity.
        idServicio = getIntent().getStringExtra("idServicio");

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("...");
        // Not cancelable, so the dialog only closes through hideProgressDialog in the Volley
        // callbacks.
        pDialog.setCancelable(false);
        relativeEmpresaPasajeroCliente = (LinearLayout) findViewById(R.id.relativeEmpresaPasajeroCliente);
        txtNombre = (TextView) findViewById(R.id.txtNombre);
        txtOrigen = (TextView) findViewById(R.id.txtOrigen);
        txtDestino = (TextView) findViewById(R.id.txtDestino);
        txtReferenciaOrigen = (TextView) findViewById(R.id.txtReferenciaOrigen);
        txtReferenciaDestino = (TextView) findViewById(R.id.txtReferenciaDestino);
        txtTarifa = (TextView) findViewById(R.id.txtTarifa);
        txtEmpresaPasajeroCliente = (TextView) findViewById(R.id.txtEmpresaPasajeroCliente);
        btnEnviarSMS = (Button) findViewById(R.id.btnEnviarSMS);
        btnLlamar = (Button) findViewById(R.id.btnLlamar);
        btnWaze = (Button) findViewById(R.id.btnWaze);
        btnIniciarServicio = (Button) findViewById(R.id.btnIniciarServicio);
        unLockScreenCPU();
        cargarDatosSP();
        cargarDatosWidgets();
        // The first upload runs 15 s after creation, by which time onResume has run localizar and
        // usually set nonzero coordinates.
        mHandler.postDelayed(actualizacionposicion, INTERVAL);

        btnEnviarSMS.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                DialogoEnviarSMS enviarMensaje = new DialogoEnviarSMS(Mapa_Cliente.this, Mapa_Cliente.this);
                enviarMensaje.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                enviarMensaje.show();

                Log.d(TAG, "Opciones de SMS...");
            }
        });
        btnLlamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly instead of opening the dialer, which
                // requires the CALL_PHONE permission at run time.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + SPCliente.getCelular(getApplicationContext())));
                startActivity(intent);
                Log.d(TAG, "Llamando a cliente...");
            }
        });
        btnWaze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Navigates to the pickup point stored for the client, with coordinates in
                    // "lat,lon" order; navigate=yes asks Waze to start routing at once.
                    String url = "waze://?ll=" + SPCliente.getOrigenLat(getApplicationContext()) + "," + SPCliente.getOrigenLon(getApplicationContext()) + "&navigate=yes";
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // If Waze is not installed, open it in Google Play:
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                    startActivity(intent);

                    // The toast is shown after the store intent, so it appears over the store
                    // page.
                    Toast t = Toast.makeText(getApplicationContext(), R.string.msj_no_tiene_waze, Toast.LENGTH_LONG);
                    t.show();
                }
            }
        });
        btnIniciarServicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends state 5 with the current position; the outcome is handled asynchronously
                // in cambiarEstadoSolicitud.
                cambiarEstadoSolicitud(5);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        setUpLocationClientIfNeeded();
        mLocationClient.connect();
        // Delay 0 runs the first check right away; the runnable itself removes pending copies
        // before reposting, so repeated resumes still leave only one pending check.
        mHandlerCancelaronElServicio.postDelayed(cancelaronElServicio, 0);
        // Must stay paired with unregisterReceiver in onPause, since unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        registerReceiver(BR, new IntentFilter("MENSAJERE_RECIBIDO"));
        // Runs after connect is requested, giving the shared coordinates a value before the first
        // fused location update arrives.
        localizar();
    }

    private Runnable cancelaronElServicio = new Runnable() {
        @Override
        public void run() {
            new consultarCancelacionDelCliente().execute("");
            // Removing every pending copy before reposting keeps the loop to a single pending
            // check, even after onResume posted another one.
            mHandlerCancelaronElServicio.removeCallbacks(cancelaronElServicio);
            mHandlerCancelaronElServicio.postDelayed(cancelaronElServicio, INTERVAL + 1000);

        }
    };

    /**
     * Runs on the background thread of consultarCancelacionDelCliente; network errors are printed
     * and leave the result null.
     */
    private String consultarSiCanceloServicio() {
        String apiURI = Constantes.CONSULTA_CLIENTE_CANCELO_SERVICIO;
        String response = null;

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("idServicio", "" + idServicio));

        try {
            Log.d("TOKEN", "idservicio es " + idServicio);
            response = WebServices.Servicio_http(apiURI, nameValuePairs, null);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * doInBackground keeps the reply in a field and returns null, so onPostExecute reads that
     * field instead of its result argument.
     */
    private class consultarCancelacionDelCliente extends AsyncTask<String, Void, String> {
        private String response;

        @Override
        protected String doInBackground(String... params) {
            response = consultarSiCanceloServicio();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (response != null) {

                try {

                    JSONObject jsonObjCancelServicio = new JSONObject(response);
                    Log.d(TAG, response);
                    // getString throws JSONException when the key is absent, which falls into the
                    // catch below and only logs it.
                    String estatus = jsonObjCancelServicio.getString(TAG_SUCCESS);
                    if (estatus.equals("true")) {
                        Log.d("TOKEN", "Cancelaron el servicio");
                        showToastString(getResources().getString(R.string.msj_cliente_cancelo_servicio));
                        // Stops the polling loop before finish, so no further check is posted
                        // while the activity is closing.
                        mHandlerCancelaronElServicio.removeCallbacks(cancelaronElServicio);
                        finish();
                    } else if (estatus.equals("false")) {
                        Log.d("TOKEN", "No cancenlaron el servicio");
                    } else {
                        Log.d("TOKEN", "no se sabe si cancelaron o no");
                    }

                } catch (JSONException e) {
                    Log.d("TOKEN", "exeption en consultar cancelacion de servicio");

                }
            } else {
                Log.d("TOKEN", "Reponse null en consultar cancelacion de servicio");
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the client details, so values stored while the activity was stopped are shown on
        // return.
        cargarDatosWidgets();
        Log.d(TAG, "onRestart");
    }

    /**
     * Forwards the "mensaje" and "flag_respuesta" extras of each "MENSAJERE_RECIBIDO" broadcast to
     * MensajeRecibido; it only receives while the activity is between onResume and onPause.
     */
    BroadcastReceiver BR = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String mensaje = intent.getStringExtra("mensaje");
            String flag_respuesta = intent.getStringExtra("flag_respuesta");
            Intent i = new Intent(getApplicationContext(), MensajeRecibido.class);
            // SINGLE_TOP reuses a MensajeRecibido already on top instead of stacking a second one
            // for each new message.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("mensaje", mensaje);
            i.putExtra("flag_respuesta", flag_respuesta);
            startActivity(i);
        }

    };

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // The polling and upload loops are not stopped here and keep running while the activity is
        // paused or stopped.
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
        // Both loops must be removed here, otherwise their handlers would keep reposting runnables
        // that reference the destroyed activity.
        mHandler.removeCallbacks(actualizacionposicion);
        mHandlerCancelaronElServicio.removeCallbacks(cancelaronElServicio);
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        super.onDestroy();

    }

    /**
     * Uploads only when both coordinates are nonzero; a zero coordinate means no position is known
     * yet, so a toast is shown and the loop still reschedules.
     */
    private Runnable actualizacionposicion = new Runnable() {
        public void run() {
            // Enviando posicion cada intervalo al webservice
            if (latitudVaria != 0 && longitudVaria != 0) {
                new actualizarPosicion().execute("");
            } else {
                Toast.makeText(getApplicationContext(), R.string.msj_buscando_ubicacion, Toast.LENGTH_LONG).show();
            }
            // Clears any other pending copy so exactly one upload is scheduled INTERVAL
            // milliseconds from now.
            mHandler.removeCallbacks(actualizacionposicion);
            mHandler.postDelayed(this, INTERVAL);
        }
    };

    private void cargarDatosSP() {
        idConductor = SPTaxista.getIdConductor(this);
    }

    /**
     * Like the cancellation task, the reply is kept in a field; a parse failure or a missing
     * "success" key is ignored, and the next run is scheduled by the handler anyway.
     */
    private class actualizarPosicion extends AsyncTask<String, Void, String> {
        private String response;

        @Override
        protected String doInBackground(String... params) {
            response = enviarPosicion();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if (response != null) { // cuando no hay internet response es null
                    // Parsed and logged only; neither "true" nor "false" changes what the screen
                    // does.
                    jsonObjectResponsePosicion = new JSONObject(response);
                    Log.d(TAG, response);
                    String estatus = jsonObjectResponsePosicion.getString(TAG_SUCCESS);
                    if (estatus.equals("true")) {
                        Log.d(TAG, "Posicion actualizada");
                    } else if (estatus.equals("false")) {
                        Log.d(TAG, "Posicion no actualizada");
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is ignored, so the previous coordinates stay in use.
        if (location != null) {
            latitudVaria = location.getLatitude();
            longitudVaria = location.getLongitude();
            Log.d("TOKEN", "enviando" + latitudVaria + " " + longitudVaria);
        }

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Request location updates using static settings
        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, REQUEST, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    private void showProgressDialog() {
        pDialog.show();
    }

    private void hideProgressDialog() {
        // Guarded so a call when the dialog is already closed does nothing.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    private void cargarDatosWidgets() {

        // Client type "2" shows the company and passenger row as "empresa / pasajero"; any other
        // type hides it.
        if (SPCliente.getTipoCliente(getApplicationContext()).equals("2")) {
            relativeEmpresaPasajeroCliente.setVisibility(View.VISIBLE);
            txtEmpresaPasajeroCliente.setText(SPCliente.getEmpresa(getApplicationContext()) + " / " + SPCliente.getPasajero(getApplicationContext()));
        } else {
            relativeEmpresaPasajeroCliente.setVisibility(View.GONE);
        }
        txtNombre.setText(SPCliente.getClienteFullname(getApplicationContext()));
        txtOrigen.setText(SPCliente.getOrigen(getApplicationContext()));
        txtDestino.setText(SPCliente.getDestino(getApplicationContext()));
        txtReferenciaOrigen.setText(SPCliente.getOrigenRef(getApplicationContext()));
        txtReferenciaDestino.setText(SPCliente.getDestinoRef(getApplicationContext()));
        // The fare is shown with the "S/. " prefix, so a stored fare of 12.50 displays as "S/.
        // 12.50".
        txtTarifa.setText("S/. " + SPCliente.getTarifa(getApplicationContext()));
    }

    /**
     * Maps the option value to a message: 0 gives opcion4, 5 opcion1, 10 opcion2 and 15 opcion3;
     * any other value leaves the body empty.
     */
    public void enviarSMS(int mensaje) {
        String msj = "";
        switch (mensaje) {
            case 0:
                msj = getResources().getString(R.string.txtMensajeOpcion4);
                break;
            case 5:
                msj = getResources().getString(R.string.txtMensajeOpcion1);
                break;
            case 10:
                msj = getResources().getString(R.string.txtMensajeOpcion2);
                break;
            case 15:
                msj = getResources().getString(R.string.txtMensajeOpcion3);
                break;
        }
        // Opens the SMS composer with the client's number and text filled in; the driver still has
        // to send the message.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.putExtra("address", SPCliente.getCelular(getApplicationContext()));
        intent.putExtra("sms_body", msj);
        intent.setType("vnd.android-dir/mms-sms");
        startActivity(intent);

    }

    private String enviarPosicion() {
        String apiURI = Constantes.ACTUALIZAR_POSICION;
        String response = null;

        // Sends the driver id and the current shared coordinates, formatted with Java's default
        // double to string conversion.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("idConductor", idConductor));
        nameValuePairs.add(new BasicNameValuePair("latitud", "" + latitudVaria));
        nameValuePairs.add(new BasicNameValuePair("longitud", "" + longitudVaria));

        try {
            response = WebServices.Servicio_http(apiURI, nameValuePairs, null);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    private void localizar() {
        // Only fills in coordinates that are still zero, so a position from onLocationChanged is
        // never replaced by an older last-known one.
        if (latitudVaria == 0 || longitudVaria == 0) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(true);
            // With enabledOnly true, getBestProvider returns null when no matching provider is
            // enabled, which leads to the fixed fallback below.
            String provider = lm.getBestProvider(criteria, true);
            Location location = provider != null ? lm.getLastKnownLocation(provider) : null;

            if (location != null) {
                latitudVaria = location.getLatitude();
                longitudVaria = location.getLongitude();
                Log.d(TAG, "Posicion encontrada");
            } else {
                // Posicion por defecto
                latitudVaria = -12.0123456789;
                longitudVaria = -77.0987654321;
                Log.d(TAG, "Posicion no encontrada");
            }
        }
    }

    public void cambiarEstadoSolicitud(final int estado) {
        String URL = Constantes.CAMBIAR_ESTADO_SOLICITUD;

        if (hasInternetConnection()) {
            pDialog.setMessage(getResources().getString(R.string.msj_iniciando_servicio));
            showProgressDialog();
            // A new request queue is created on every call instead of reusing one.
            RequestQueue queue = Volley.newRequestQueue(this);

            // Volley calls both listeners on the main thread, so they can touch views and start
            // activities.
            StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObjectResponseIniciar = new JSONObject(response);
                        if (jsonObjectResponseIniciar.getString(TAG_SUCCESS).equals("true")) {
                            startActivity(new Intent(getApplicationContext(), Mapa_Finalizar.class));
                            // Only a "true" success opens Mapa_Finalizar and closes this screen;
                            // any other value shows the server's "mensaje" and keeps the driver
                            // here.
                            finish();
                            Log.d(TAG, "Servicio iniciado");
                        } else {
                            String mensaje = jsonObjectResponseIniciar.getString(TAG_MENSAJE);
                            showToastString(mensaje);
                            Log.d(TAG, "Servicio no iniciado");
                        }
                        Log.d(TAG, response);
                    } catch (JSONException e) {
                        // A malformed reply, or one with no "success" or "mensaje" key, is
                        // reported to the user as a connection error.
                        showToast(R.string.msj_error_conexion);
                    }
                    hideProgressDialog();
                }
            }, new Response.ErrorListener() {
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
                    params.put("latitud", "" + latitudVaria);
                    params.put("longitud", "" + longitudVaria);
                    params.put("estadoSolicitud", "" + estado);

                    return params;
                }
            };

            // Waits up to 45 s per attempt with Volley's default number of retries and backoff,
            // and is never served from cache.
            request.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setShouldCache(false);
            queue.add(request);
        } else {
            // With no connection, nothing is sent and a dialog from Dialogs.dialogoSalir is shown
            // instead.
            AlertDialog.Builder alertDialogBuilder = new Dialogs().dialogoSalir(this);
            alertDialogBuilder.show();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first back press so the driver cannot leave the ride with the back key;
        // held-key repeats still go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
