/*
 * Runs the screen where the driver picks how a finished ride is paid: cash, or a voucher with a
 * code. registrarTipoPago posts that choice, and on success cambiarEstadoSolicitud posts state 0
 * with the driver's current coordinates, clears the client preferences and moves on to
 * Mapa_Espera. Meanwhile a Handler reruns actualizacionposicion every 15 seconds, which uploads
 * the position through an AsyncTask once both coordinates are non-zero. The coordinates come from
 * fused location updates requested in onConnected, and localizar fills them from the last known
 * fix, or a fixed fallback, while they are still zero. A receiver registered in onResume and
 * removed in onPause forwards incoming message broadcasts to MensajeRecibido.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class Mapa_TipoPago extends BaseActivityServicios{
    /**
     * Written by both Volley success listeners, the payment one and the state one; the position
     * task keeps its own object in jsonObjectResponsePosicion.
     */
    private JSONObject jsonObjectResponse = null;
    private JSONObject jsonObjectResponsePosicion = null;
    /*
     * Definiendo códigos reconocidos
     */
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MENSAJE = "mensaje";

    private ProgressDialog pDialog;
    private String idConductor, idServicio;

    /**
     * 15000 ms between position uploads; the first upload also waits this long after onCreate.
     */
    private static final int INTERVAL = 1000 * 15;
    /**
     * Built during construction on the main thread, so its runnable runs on the UI thread, which
     * is why the upload itself is pushed into an AsyncTask.
     */
    private Handler mHandler = new Handler();

    private RadioGroup radioGroup;
    private RadioButton rdVale;
    private EditText edtVale;
    private Button btnAceptarPago;
    /**
     * Last id read from the RadioGroup; it is -1 when no option is checked.
     */
    private int checkRadioButton;

    private final String TAG = getClass().getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.servicio_tipo_de_pago);
        Log.d(TAG, "onCreate");

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("...");
        // Not cancelable, so the driver cannot dismiss it while a request is still pending.
        pDialog.setCancelable(false);

        btnAceptarPago = (Button) findViewById(R.id.btnAceptarPago);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        edtVale = (EditText) findViewById(R.id.edtVale);
        rdVale = (RadioButton) findViewById(R.id.rdVale);

        unLockScreenCPU();
        // Must run before detectarTipoCliente, because for client type "1" that method sends the
        // payment at once and its getParams reads idConductor and idServicio.
        cargarDatos();

		/*
         * Si el tipo_cliente es 1 no se muestra la opción de pagar
		 * con vale.
		 */
        detectarTipoCliente();

        // Starts the polling loop; actualizacionposicion reschedules itself after each run.
        mHandler.postDelayed(actualizacionposicion, INTERVAL);


        btnAceptarPago.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                elegirTarifa();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // The client is connected on every resume, and onConnected then requests updates; it is
        // only disconnected in onDestroy.
        setUpLocationClientIfNeeded();

        mLocationClient.connect();

        // Paired with the unregister in onPause, so broadcasts that arrive while the screen is
        // paused are not forwarded.
        registerReceiver(BR, new IntentFilter("MENSAJERE_RECIBIDO"));

        // Only fills coordinates that are still 0, so a fix already received is kept.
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

        // Without this the self-rescheduling runnable keeps posting itself after the activity is
        // gone.
        mHandler.removeCallbacks(actualizacionposicion);
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        super.onDestroy();
    }


    private void cargarDatos() {
        idConductor = SPTaxista.getIdConductor(this);
        idServicio = SPCliente.getIdServicio(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored and the previous coordinates stay in place.
        if (location != null) {
            latitudVaria = location.getLatitude();
            longitudVaria = location.getLongitude();
            Log.d(TAG, latitudVaria + " " + longitudVaria);
        }

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, REQUEST, Mapa_TipoPago.this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private void showProgressDialog() {
        pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * For client type "1" the voucher option is hidden and cash (tipo 0, code "0") is registered
     * at once, without waiting for the button; for any other type the voucher option starts
     * checked.
     */
    private void detectarTipoCliente() {
        if (SPCliente.getTipoCliente(getApplicationContext()).equals("1")) {
            rdVale.setVisibility(View.GONE);
            edtVale.setVisibility(View.GONE);
            registrarTipoPago(0, "0");
        } else {
            rdVale.setChecked(true);
        }

    }

    // Servicio web: actualizar posicion del chofer
    private String enviarPosicion() {
        // Values are sent as text, so a latitude of -12.5 goes out as "-12.5".
        List<NameValuePair> parametros = new ArrayList<NameValuePair>(3);
        parametros.add(new BasicNameValuePair("idConductor", idConductor));
        parametros.add(new BasicNameValuePair("latitud", "" + latitudVaria));
        parametros.add(new BasicNameValuePair("longitud", "" + longitudVaria));
        String url = Constantes.ACTUALIZAR_POSICION;
        // Stays null when the call throws, and onPostExecute then does nothing.
        String Servicio_result = null;

        try {
            Servicio_result = WebServices.Servicio_http(url, parametros, null);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Servicio_result;
    }


    /**
     * Maps the checked button to a type: rdEfectivo gives 0 and rdVale gives 1. Any other id,
     * including -1 when nothing is checked, leaves -1, and nothing is sent. A voucher code is
     * trimmed before it is checked and sent, so "  AB12 " goes out as "AB12", while a blank field
     * only shows a toast.
     */
    private void elegirTarifa() {
        checkRadioButton = radioGroup.getCheckedRadioButtonId();
        int tipoPago = -1;
        switch (checkRadioButton) {
            case R.id.rdEfectivo:
                tipoPago = 0;
                break;
            case R.id.rdVale:
                tipoPago = 1;
                break;
        }
        if (tipoPago == 0) {
            registrarTipoPago(tipoPago, "0");
        } else if (tipoPago == 1) {
            if (edtVale.getText().toString().trim().equals("")) {
                showToast(R.string.msj_codigo_vale);
            } else {
                registrarTipoPago(tipoPago, edtVale.getText().toString()
                        .trim());
            }

        }


    }


    /**
     * Posts driver, service, type and voucher code. On a "true" success it chains into
     * cambiarEstadoSolicitud(0), which keeps the same progress dialog open. Any other reply, a
     * parse error or a network error hides the dialog and shows a toast.
     */
    private void registrarTipoPago(final int tipoPago, final String codVale) {
        hideSoftKeyboard();

        if (hasInternetConnection()) {
            // The message is changed again by cambiarEstadoSolicitud, so one dialog covers both
            // requests in turn.
            pDialog.setMessage(getResources()
                    .getString(R.string.msj_tipo_pago));
            showProgressDialog();


            // A fresh RequestQueue is created on each call.
            RequestQueue queue = Volley.newRequestQueue(this);
            StringRequest postRequest = new StringRequest(Request.Method.POST, Constantes.REGISTRAR_TIPO_PAGO,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObjectResponse = new JSONObject(response);
                                // Chequeando el Tag success
                                if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")) {
                                    // The dialog is deliberately left showing here; the next
                                    // request takes it over and dismisses it.
                                    cambiarEstadoSolicitud(0);
                                    Log.d(TAG, "Tipo de pago enviado");
                                } else {
                                    hideProgressDialog();
                                    String mensaje = jsonObjectResponse
                                            .getString(TAG_MENSAJE);
                                    showToastString(mensaje);
                                    Log.d(TAG, "Tipo de pago no enviado");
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
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("idConductor", idConductor);
                    params.put("idServicio", idServicio);
                    params.put("tipo", tipoPago + "");
                    params.put("codVale", codVale);

                    return params;
                }
            };
            // Each attempt may take up to 45000 ms, with Volley's default retry count and backoff.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Caching is off so every call reaches the server.
            postRequest.setShouldCache(false);
            queue.add(postRequest);
        } else {
            // With no connection nothing is sent, and only the dialog from Dialogs is shown.
            AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
            builder.show();
        }
    }

    /**
     * Posts the driver id, the latest coordinates and the given state. On a "true" success it
     * wipes the client preferences (which ends this service), opens Mapa_Espera and finishes.
     * Otherwise it stays on this screen and shows the server message. Both paths hide the dialog
     * after the try block.
     */
    public void cambiarEstadoSolicitud(final int estado) {

        if (hasInternetConnection()) {
            pDialog.setMessage(getResources()
                    .getString(R.string.msj_cambiando_estado));
            showProgressDialog();

            RequestQueue queue = Volley.newRequestQueue(this);
            StringRequest postRequest = new StringRequest(Request.Method.POST, Constantes.CAMBIAR_ESTADO_SOLICITUD,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObjectResponse = new JSONObject(response);
                                // Chequeando el Tag success
                                if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")) {
                                    /*
                                     * Se eliminan las SharedPreferences del cliente
									 * (incluye idServicio).
									 */
                                    SPCliente.deleteSharedPreferences(getApplicationContext());
                                    startActivity(new Intent(getApplicationContext(), Mapa_Espera.class));
                                    // Finishing after the start removes this screen from the back
                                    // stack, so the driver cannot return to a payment that was
                                    // already sent.
                                    finish();
                                    Log.d(TAG, "Estado servicio cambiado");
                                } else {
                                    String mensaje = jsonObjectResponse
                                            .getString(TAG_MENSAJE);
                                    showToastString(mensaje);
                                    Log.d(TAG, "Estado servicio no cambiado");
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
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("idConductor", idConductor);

                    //Las coordenadas se actualizan por LocationListener
                    params.put("latitud", latitudVaria + "");
                    params.put("longitud", longitudVaria + "");
                    params.put("estadoSolicitud", estado + "");
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            postRequest.setShouldCache(false);
            queue.add(postRequest);
        } else {
            AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
            builder.show();
        }
    }

    private void localizar() {
        // A value of exactly 0 in either coordinate is treated as "no position yet".
        if (latitudVaria == 0 || longitudVaria == 0) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria c = new Criteria();
            c.setAccuracy(Criteria.ACCURACY_FINE);
            c.setAltitudeRequired(true);
            // Only enabled providers are considered; null means none matches, which leads to the
            // fallback.
            String prov = lm.getBestProvider(c, true);
            Location location = prov != null ? lm.getLastKnownLocation(prov) : null;
            if (location != null) {
                latitudVaria = location.getLatitude();
                longitudVaria = location.getLongitude();
                Log.d(TAG, "Posicion encontrada");
            } else {
                // Fixed fallback coordinates keep the values non-zero, so the polling loop and the
                // state request have something to send even without a fix.
                latitudVaria = -12.0123456789;
                longitudVaria = -77.0987654321;
                Log.d(TAG, "Posicion no encontrada");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Se ignora la tecla atrás
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void hideSoftKeyboard() {
        // With no focused view there is no window token, so nothing is hidden.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    /**
     * Forwards the "mensaje" and "flag_respuesta" extras unchanged to MensajeRecibido, which reads
     * both of them in onCreate.
     */
    BroadcastReceiver BR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String mensaje = intent.getStringExtra("mensaje");
            String flag_respuesta = intent.getStringExtra("flag_respuesta");

            Intent i = new Intent(getApplicationContext(), MensajeRecibido.class);
            // NEW_TASK is set because the start goes through the application context; SINGLE_TOP
            // stops a second copy from stacking when MensajeRecibido is already on top.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("mensaje", mensaje);
            i.putExtra("flag_respuesta", flag_respuesta);

            startActivity(i);
        }
    };


    /*
     * Actualizacion de Coordenadas
     */
    private Runnable actualizacionposicion = new Runnable() {
        @Override
        public void run() {
            // While either coordinate is still 0, the upload is skipped and a "searching location"
            // toast is shown instead.
            if (latitudVaria != 0 && longitudVaria != 0) {
                new actualizarPosicion().execute("");
            } else {
                Toast.makeText(getApplicationContext(), R.string.msj_buscando_ubicacion,
                        Toast.LENGTH_LONG).show();
            }
            // Removing before reposting keeps at most one pending run, even if another post was
            // queued.
            mHandler.removeCallbacks(actualizacionposicion);
            mHandler.postDelayed(this, INTERVAL);
        }

    };

    /**
     * AsyncTask: actualiza la posicion del chofer.
     * Sin resultado.
     */
    private class actualizarPosicion extends AsyncTask<String, Void, String> {
        /**
         * The reply is kept in this field rather than returned: doInBackground sets it off the UI
         * thread and onPostExecute reads it afterwards on the UI thread.
         */
        private String response;

        @Override
        protected String doInBackground(String... params) {
            response = enviarPosicion();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (response != null) {
                try {
                    // Malformed JSON is dropped without notice, and a success value other than
                    // "true" or "false" is not logged.
                    jsonObjectResponsePosicion = new JSONObject(response);
                    Log.d(TAG, response);
                    String success = jsonObjectResponsePosicion
                            .getString(TAG_SUCCESS);
                    if (success.equals("true")) {
                        Log.d(TAG, "Posicion actualizada");
                    } else if (success.equals("false")) {
                        Log.d(TAG, "Posicion no actualizada");
                    }

                } catch (JSONException e) {
                }
            }

        }

    }


}
