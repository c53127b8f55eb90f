/*
 * Loads the services a driver has completed and lists them. onCreate binds ServiciosAdapter to the
 * same serviciosList that the response handler later fills, reads the driver id from SPTaxista,
 * then calls cargarHistorialServicios. That method shows a non-cancelable progress dialog and
 * posts the id with Volley. The reply must be a bare JSON array; each element's fecha, origen,
 * referencia, costo and cliente are copied into a ServicioBean. An empty array closes the screen
 * with a notice, while a parse or network failure shows an error toast and leaves it open.
 */
package com.renrirex.taxialocuarentaycinco.taxista;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renrirex.taxialocuarentaycinco.taxista.adapter.ServiciosAdapter;
import com.renrirex.taxialocuarentaycinco.taxista.bean.ServicioBean;
import com.renrirex.taxialocuarentaycinco.taxista.util.Constantes;
import com.renrirex.taxialocuarentaycinco.taxista.util.SPTaxista;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistorialServicios extends Activity {
	private List<ServicioBean> serviciosList = new ArrayList<ServicioBean>();
	private ServiciosAdapter adapter;
	private ListView lvHistorialServicios;

	private ProgressDialog pDialog;
	String idConductor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historial_servicios);
		// obtenemos el listview
		lvHistorialServicios = (ListView) findViewById(R.id.lvHistorialServicios);
		// The adapter shares serviciosList, so beans added to the list show up once
		// notifyDataSetChanged is called.
		adapter = new ServiciosAdapter(this, serviciosList);
		lvHistorialServicios.setAdapter(adapter);
		idConductor = SPTaxista.getIdConductor(getApplicationContext());

		cargarHistorialServicios();
	}

	private void cargarHistorialServicios() {
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Cargando historial...");
		pDialog.setCancelable(false);
		pDialog.show();

		String url = Constantes.URL_HISTORIAL_SERVICIOS;

		// A fresh queue per call, used for this single request.
		RequestQueue queue = Volley.newRequestQueue(this);
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Dismissed before parsing, so the dialog closes on every response path.
						pDialog.dismiss();

						Log.d("debugg", "HISTORIAL SERVICIOS: " + response);
						try {
							// Unlike the messages endpoint, the reply has no success wrapper; a
							// JSON object instead of an array throws JSONException and ends up in
							// the error toast.
							JSONArray servicios = new JSONArray(response);

							if (servicios.length() > 0) {
								for (int i = 0; i < servicios.length(); i++) {
									// Obteniendo Objeto (JSON)
									JSONObject obj = servicios.getJSONObject(i);
									// Obteniendo data desde el jsonObject
									String fecha = obj.getString("fecha");
									// Every element must carry all five keys; a missing one throws
									// JSONException, which stops the loop.
									String origen = obj.getString("origen");
									String referencia = obj.getString("referencia");
									String costo = obj.getString("costo");
									String cliente = obj.getString("cliente");

									ServicioBean bean = new ServicioBean();
									bean.setCliente(cliente);
									bean.setFecha(fecha);
									bean.setOrigen(origen);
									bean.setReferencia(referencia);
									bean.setCosto(costo);
									// agregando el objeto servicioBean al array
									serviciosList.add(bean);
								}
								// se notifica que los datos han cambiado, para
								// que se actualice la lista en pantalla
								adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(
										HistorialServicios.this,
										"No hay ningun servicio realizado",
										Toast.LENGTH_LONG
								).show();
								// With no services there is nothing to show, so the activity
								// closes after the toast.
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(HistorialServicios.this, R.string.msj_error_conexion, Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("App", error.toString());
						pDialog.dismiss();
						Toast.makeText(HistorialServicios.this, R.string.msj_error_conexion, Toast.LENGTH_LONG).show();
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// Al servidor
				params.put("idConductor", idConductor);
				return params;
			}
		};

		// Agregamos timeOut
		postRequest.setRetryPolicy(
				new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
				)
		);

		// A 45000 ms initial timeout with Volley's default retry count and backoff; with caching
		// off, each visit fetches the list again.
		postRequest.setShouldCache(false);
		queue.add(postRequest);
	}
}
