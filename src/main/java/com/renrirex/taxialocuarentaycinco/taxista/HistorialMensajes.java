/*
 * Loads a driver's message history from the server and shows it in a list. onCreate binds the
 * adapter to the list, reads the driver id from SPTaxista and calls cargarHistorialMensajes, which
 * shows a progress dialog and posts that id with Volley. The response listener expects a JSON
 * object; when its success flag is true, each entry of its mensajes array becomes a MensajesBean
 * that is handed to the adapter in one of two ways, depending on the sender code. An empty array
 * closes the screen with a notice, and a parse or network failure keeps it open with an error
 * toast.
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
import com.renrirex.taxialocuarentaycinco.taxista.adapter.MensajesAdapter;
import com.renrirex.taxialocuarentaycinco.taxista.bean.MensajesBean;
import com.renrirex.taxialocuarentaycinco.taxista.util.Constantes;
import com.renrirex.taxialocuarentaycinco.taxista.util.SPTaxista;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistorialMensajes extends Activity {
	private List<MensajesBean> mensajes = new ArrayList<MensajesBean>();
	private MensajesAdapter adapter;
	private ListView lv_mensajes;
	private ProgressDialog pDialog;
	String idConductor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historial_mensajes);
		// obtenemos el listview
		lv_mensajes = (ListView) findViewById(R.id.lv_mensajes);
		// The adapter receives the mensajes list, but rows loaded later are passed through the
		// adapter's own add methods rather than added to this list here.
		adapter = new MensajesAdapter(this, mensajes);
		lv_mensajes.setAdapter(adapter);
		idConductor = SPTaxista.getIdConductor(this);

		cargarHistorialMensajes();
	}

	private void cargarHistorialMensajes() {
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Cargando mensajes...");
		// Not cancelable, so the user cannot dismiss it while the request is pending; both
		// listeners dismiss it.
		pDialog.setCancelable(false);
		pDialog.show();

		String url = Constantes.URL_HISTORIAL_MENSAJES;

		// A new Volley queue is created on each call and used for this single request.
		RequestQueue queue = Volley.newRequestQueue(this);
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Dismissed first, so the dialog closes whatever the parse below does.
						pDialog.dismiss();

						Log.d("debugg", "HISTORIAL MENSAJES: " + response);
						try {
							JSONObject json = new JSONObject(response);
							Boolean success = json.getBoolean("success");

							// When success is false nothing is added, so the list stays empty and
							// the screen stays open.
							if (success) {
								// The array is read as a string and parsed again; this local name
								// hides the mensajes field inside the listener.
								JSONArray mensajes = new JSONArray(json.getString("mensajes"));
								if (mensajes.length() > 0) {
									for (int i = 0; i < mensajes.length(); i++) {
										// Obteniendo Objeto (JSON)
										JSONObject jsonObject = mensajes.getJSONObject(i);
										// Obteniendo data desde el jsonObject
										String remite = jsonObject.getString("remite");
										// Creamos el objeto Mensaje
										MensajesBean bean = new MensajesBean();
										bean.setMensaje(jsonObject.getString("mensaje"));
										bean.setTiempo(jsonObject.getString("diahora"));
										// Entries from "CP" go in as separator items and entries
										// from "CO" as normal items; any other sender code is
										// skipped.
										if (remite.equals("CP")) {
											adapter.addSeparatorItem(bean);
										} else if (remite.equals("CO")) {
											adapter.addItem(bean);
										}
									}
									// Notifying once after the loop redraws the list a single time
									// for the whole batch.
									adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(HistorialMensajes.this,
											"No hay ninguna conversacion", Toast.LENGTH_LONG)
											.show();
									finish();
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
							// A JSONException, including a missing key in any entry, ends the loop
							// and shows the connection error.
							Toast.makeText(HistorialMensajes.this, R.string.msj_error_conexion, Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("App", error.toString());
						pDialog.dismiss();
						Toast.makeText(HistorialMensajes.this, R.string.msj_error_conexion, Toast.LENGTH_LONG).show();
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				// Sent as the form body of the POST, so the server gets idConductor=<stored id>.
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

		// A 45000 ms timeout with Volley's default retry count and backoff multiplier; skipping
		// the cache means the history comes from the server and not from a stored response.
		postRequest.setShouldCache(false);
		queue.add(postRequest);
	}
}
