/*
 * Shows a message forwarded from the broadcast receiver, and flag_respuesta decides its form: "0"
 * gives a read-only view with an OK button, "1" gives a reply area. The reply is either typed text
 * or a choice made through DialogoMensajePredeterminado. enviarRespuesta posts the driver id with
 * the static mensaje_respuesta and closes the screen once the server reports success.
 */
package com.renrirex.taxialocuarentaycinco.taxista;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.renrirex.taxialocuarentaycinco.taxista.util.DialogoMensajePredeterminado;
import com.renrirex.taxialocuarentaycinco.taxista.util.SPTaxista;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MensajeRecibido extends Activity implements View.OnClickListener{

	private Button btn_responder, btn_ok;
	private RadioGroup rgrp_opcion;
	private RadioButton rbtn_predeterminado, rbtn_personalizado;
	private EditText et_mensaje_personalizado;
	private TextView tv_mensaje_recibido;
	private LinearLayout ll_respuesta;
	private String idConductor;
	/**
	 * Static, so its value is shared across instances and outlives this one. enviarRespuesta reads
	 * it only when Volley calls getParams, so whatever it holds at that moment is what gets sent.
	 */
	public static String mensaje_respuesta;

	/*
	 * Progress Dialog
	 */
	private ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mensaje_recibido);
		idConductor = SPTaxista.getIdConductor(this);

		inicializarUI();

		// Both extras are read without a null check. A flag other than "0" or "1" leaves both
		// views with their layout visibility.
		Bundle extras = getIntent().getExtras();
		String flag_respuesta = extras.getString("flag_respuesta");
		if(flag_respuesta.equals("0")){
			ll_respuesta.setVisibility(View.GONE);
			btn_ok.setVisibility(View.VISIBLE);
		}else if(flag_respuesta.equals("1")){
			ll_respuesta.setVisibility(View.VISIBLE);
			btn_ok.setVisibility(View.GONE);
		}

	}

	/**
	 * The empty body disables back, so the screen closes only through OK or a successful reply.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Picking the predefined option disables the text field and opens the dialog at once;
			// picking the custom option enables the field again.
			case R.id.rbtn_predeterminado:
				et_mensaje_personalizado.setEnabled(false);
				abrirDialogPredeterminado();
				break;
			case R.id.rbtn_personalizado:
				et_mensaje_personalizado.setEnabled(true);
				break;
			case R.id.btn_responder:
				// The branch is chosen by the checked button's visible label, so the labels in the
				// layout must stay exactly "Predeterminado" and "Personalizado" or neither branch
				// runs.
				int opcion = rgrp_opcion.getCheckedRadioButtonId();
				RadioButton rbtn = (RadioButton) findViewById(opcion);
				String op_text = (String) rbtn.getText();
				if(op_text.equals("Predeterminado")){
					abrirDialogPredeterminado();
				}else if(op_text.equals("Personalizado")){
					mensaje_respuesta = et_mensaje_personalizado.getText().toString().trim();
					// The text is trimmed first, so a reply made only of spaces counts as empty.
					if(mensaje_respuesta.length() > 0){
						//El mensaje se guarda en la variable estática mensaje_respuesta
						enviarRespuesta();
					}else{
						Toast.makeText(this, "Escriba la respuesta", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.btn_ok:
				finish();
				break;
		}

	}


	private void abrirDialogPredeterminado() {
		DialogoMensajePredeterminado mPredeterminado = new DialogoMensajePredeterminado(this, this);
		mPredeterminado.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPredeterminado.show();
	}

	/**
	 * Creates a new progress dialog on each call. getBoolean accepts true or the string "true";
	 * when success is false the screen stays open and shows the server's message.
	 */
	public void enviarRespuesta() {
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Enviando respuesta...");
		pDialog.setCancelable(false);
		pDialog.show();

		RequestQueue queue = Volley.newRequestQueue(MensajeRecibido.this);
		StringRequest postRequest = new StringRequest(Request.Method.POST, Constantes.URL_RESPONDER_MENSAJE,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Dismissed before parsing, so the dialog closes whatever the reply
						// contains.
						pDialog.dismiss();
						Log.d("debugg", "RESPONDER MENSAJE WS: " + response);
						try {
							JSONObject json = new JSONObject(response);
							Boolean success = json.getBoolean("success");
							if(success){
								Toast.makeText(MensajeRecibido.this, "Respuesta enviada a la Central", Toast.LENGTH_LONG).show();
								finish();
							}else{
								Toast.makeText(MensajeRecibido.this, json.getString("mensaje"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(MensajeRecibido.this, R.string.msj_error_conexion, Toast.LENGTH_LONG).show();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						Log.d("App", error.toString());
						Toast.makeText(MensajeRecibido.this, R.string.msj_error_conexion, Toast.LENGTH_LONG).show();
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("idConductor", idConductor);
				params.put("mensaje", mensaje_respuesta);
				//Mensaje estático
				return params;
			}
		};
		// Up to 45000 ms per attempt, with Volley's default retry count and backoff; caching is
		// off, so every reply is posted.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		postRequest.setShouldCache(false);
		queue.add(postRequest);
	}

	/**
	 * Shows the "mensaje" extra and wires this activity as the click listener for both buttons and
	 * both radio options.
	 */
	private void inicializarUI() {
		Bundle extras = getIntent().getExtras();
		String mensaje = extras.getString("mensaje");

		tv_mensaje_recibido = (TextView)findViewById(R.id.tv_mensaje_recibido);
		tv_mensaje_recibido.setText(mensaje);

		btn_responder = (Button)findViewById(R.id.btn_responder);
		btn_responder.setOnClickListener(this);

		btn_ok = (Button)findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);

		et_mensaje_personalizado = (EditText)findViewById(R.id.et_mensaje_personalizado);
		ll_respuesta = (LinearLayout)findViewById(R.id.ll_respuesta);

		rgrp_opcion = (RadioGroup)findViewById(R.id.rgrp_opcion);
		rbtn_predeterminado = (RadioButton)findViewById(R.id.rbtn_predeterminado);
		rbtn_predeterminado.setOnClickListener(this);
		rbtn_personalizado = (RadioButton)findViewById(R.id.rbtn_personalizado);
		rbtn_personalizado.setOnClickListener(this);

	}



}
