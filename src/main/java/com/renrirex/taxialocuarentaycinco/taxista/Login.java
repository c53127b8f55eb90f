/*
 * Signs a driver in with email and password. onCreate prepares the progress dialog, jumps straight
 * to MenuTaxista when a session id is already stored, and shows the exit dialog when there is no
 * connection. A button click checks connectivity, requires both fields to be non-empty and the
 * user to match the email pattern, reads the push token from SPPush, and calls jsonLogin, which
 * posts usuario, password and tokenpn. When the reply's success is "true", the five returned
 * fields are stored in SPTaxista before the menu opens; the stored session id is what lets later
 * launches skip this screen. Any other reply shows the server's mensaje.
 */
package com.renrirex.taxialocuarentaycinco.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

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
import com.renrirex.tools.SPPush;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity {
	private ProgressDialog pDialog;
	/**
	 * Keys read from the login reply; success is compared as a string, not a boolean.
	 */
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MENSAJE = "mensaje";
	private static final String TAG_ID_SESION = "idSesion";
	private static final String TAG_TOKEN = "token";
	private static final String TAG_NOMBRES = "nombres";
	private static final String TAG_APELLIDOS = "apellidos";
	private static final String TAG_ID_CONDUCTOR = "idConductor";

	private JSONObject jsonObjectResponse = null;
	private Button btnLogin;

	/**
	 * The simple class name, "Login", used as the log tag.
	 */
	private final String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		// Inicializamos el progresBar
		pDialog = new ProgressDialog(this);
		// Built once here and only shown or hidden by the helpers below; not cancelable, so the
		// user cannot dismiss it while the request runs.
		pDialog.setMessage(getResources().getString(R.string.msj_verificando_datos));
		pDialog.setCancelable(false);

		btnLogin = (Button) findViewById(R.id.btnLogin);

		// verifica si existen persistencias de datos iniciales.
		hayPersistenciaDatos();

		// validar si existe conexion a Internet
		if (!hasInternetConnection()) {
			@SuppressWarnings("deprecation")
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
			builder.show();
		}
		// Ir al login
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickLoginButton();
			}
		});

	}

	// Verifica si existen persistencia de datos al iniciar la intent.
	private void hayPersistenciaDatos() {
		// A non-null session id means a previous login stored it; finishing removes Login from the
		// back stack, so Back from the menu does not return here.
		if (SPTaxista.getIdSesion(this) != null) {
			startActivity(new Intent(this, MenuTaxista.class));
			finish();
		}
	}

	private void clickLoginButton() {
		// validar si existe conexion a Internet
		if (hasInternetConnection()) {
			EditText idusuario = (EditText) findViewById(R.id.txtUsuario);
			EditText idpass = (EditText) findViewById(R.id.txtClave);
			// Obtenemos los valores editables de los editText
			String usuario = idusuario.getText().toString().trim();
			String password = idpass.getText().toString().trim();

			// ###----------------------------------------------------------------
			// ###.... Funcion que optiene el token para Push
			// ###----------------------------------------------------------------
			SPPush spPush = new SPPush(getApplicationContext());

			String tok = spPush.getPushToken();

			// Verifica que [user y pasw] no esten vacios
			boolean filledFields = (
					usuario.length() > 0 && password.length() > 0
			);

			if (filledFields) {
				// Filldes [User y Pasw]
				boolean isEmailFormat = android.util.Patterns.EMAIL_ADDRESS.matcher(
						usuario
				).matches();
				if (isEmailFormat) {
					jsonLogin(usuario, password, tok);
				} else {
					showToast(R.string.msg_email_incorrecto);
				}
			} else {
				showToast(R.string.msg_credenciales);
			}
		} else {
			@SuppressWarnings("deprecation")
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
			builder.show();
		}
	}

	// Cargamos los datos del User mediante SharedPreference.
	private void setupTaxistaSharedPreferences(
			String idSesion,
			String idConductor,
			String token,
			String nombres,
			String apellidos
	) {
		// The session id written here is the value hayPersistenciaDatos checks on the next launch.
		SPTaxista.setIdSesion(this, idSesion);
		SPTaxista.setIdConductor(this, idConductor);
		SPTaxista.setToken(this, token);
		SPTaxista.setNombres(this, nombres);
		SPTaxista.setApellidos(this, apellidos);
	}

	// Accion cuando clickamos el boton Ingresar.
	private void jsonLogin(final String usuario, final String password, final String tok) {
		// The keyboard is hidden before the dialog appears, so it does not stay open over the
		// progress view.
		hideSoftKeyboard();
		showProgressDialog();

		// ###----------------------------------------------------------------
		// ###.... Funcion que optiene el token para Push
		// ###----------------------------------------------------------------
		final String regid = getRegistrationid();

		String url = Constantes.INICIAR_SESION_TAXISTA_TOKEN;

		RequestQueue queue = Volley.newRequestQueue(this);
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							jsonObjectResponse = new JSONObject(response);
							// On Android, getString turns a JSON boolean true into "true", so both
							// a boolean and the string "true" count as success.
							if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")) {
								String idSesion = jsonObjectResponse.getString(
										TAG_ID_SESION
								);
								String idConductor = jsonObjectResponse.getString(
										TAG_ID_CONDUCTOR
								);
								String token = jsonObjectResponse.getString(TAG_TOKEN);
								String nombres = jsonObjectResponse.getString(TAG_NOMBRES);
								String apellidos = jsonObjectResponse.getString(
										TAG_APELLIDOS
								);

								setupTaxistaSharedPreferences(
										idSesion,
										idConductor,
										token,
										nombres,
										apellidos
								);

								// The menu is started before finish, so the user lands there and
								// Back does not return to this form.
								startActivity(new Intent(Login.this, MenuTaxista.class));

								finish();

								Log.d(TAG, "Acceso Correcto");
							} else {
								String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
								showToastString(mensaje);

								Log.d(TAG, "Acceso Fallido");
							}
						} catch (JSONException e) {
							// Malformed JSON or a missing field shows the generic connection
							// error; the dialog is hidden on the next line in every case.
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
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// Al servidor
				params.put("usuario", usuario);
				params.put("password", password);
				// tokenpn is the value read from SPPush in clickLoginButton; if no token is
				// stored, whatever SPPush returns is sent.
				params.put("tokenpn", tok);

				return params;
			}
		};

		// Agregamos timeOut
		postRequest.setRetryPolicy(
				new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
				)
		);

		postRequest.setShouldCache(false);
		queue.add(postRequest);
	}

	// ###----------------------------------------------------------------
	// ###.... Funcion que optiene el token para Push
	// ###----------------------------------------------------------------
	private String getRegistrationid() {
		// Reads "registration_id" from the preferences file named after the Splash class; a
		// missing key gives "" and a debug log.
		final SharedPreferences prefs = getGCMPreferences(getApplicationContext());
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.d("debugg", "Registration not found.");
			return "";
		}
		return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		// The file name comes from Splash.class.getSimpleName(), so this reads the same
		// preferences file as any code that writes under that name.
		return getSharedPreferences(Splash.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	// Muestra un progress
	private void showProgressDialog() {
		pDialog.show();
	}

	// Esconde un progress
	private void hideProgressDialog() {
		// Only dismisses a dialog that is showing, so a second call on the same path does nothing.
		if (pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	// Hide the SoftKeyboard
	private void hideSoftKeyboard() {
		// getCurrentFocus is null when no view has focus; otherwise the focused view's window
		// token is needed to close the keyboard, with no extra flags.
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE
			);
			inputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(),
					0
			);
		}
	}
}
