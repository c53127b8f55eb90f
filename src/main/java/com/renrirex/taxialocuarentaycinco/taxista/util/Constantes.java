/*
 * Builds every web service address once, when the class is first loaded, by joining DOMINIO, the
 * "ws/" segment and a script name. Callers read the fields directly, so the taxista.dominio
 * property only takes effect if it is set before anything touches this class. The push sender id
 * and the integer timing values stand apart from the URLs.
 */
package com.renrirex.taxialocuarentaycinco.taxista.util;

/**
 * Clase encargada de construir la url que se enviará al webservice
 */

public class Constantes {

	/**
	 * Every endpoint is built from DOMINIO, so changing it moves all of them. SERVICIO and
	 * SERVICIO_PUSH both append "ws/" and resolve to the same base. The JVM property
	 * "taxista.dominio" points DOMINIO at another address.
	 */
	public static final String DOMINIO = System.getProperty("taxista.dominio", "https://backend.example/alo45satelital/");
	public static final String SERVICIO = DOMINIO+"ws/";
	public static final String SERVICIO_PUSH = DOMINIO+"ws/";
	/**
	 * Static finals are initialized in declaration order, and Java rejects a forward reference by
	 * simple name, so SERVICIO must stay above every endpoint built from it.
	 */
	public static final String VALIDAR_SESION_TAXISTA = SERVICIO+"ws_cond_verificarSesion.php";
	public static final String ID_PROYECT_PUSH = "YOUR_GCM_SENDER_ID";
	public static final String WS_REGISTRAR_PUSH = SERVICIO + "ws_registrar_push.php";
	public static final String CANCELAR_SOLICITUD = SERVICIO + "ws_cli_cancelarServicio.php";
	public static final String CAMBIAR_ESTADO_SOLICITUD = SERVICIO + "ws_cond_cambiarEstadoSolicitudServicio.php";

	/**
	 * For example, this resolves to DOMINIO followed by "ws/ws_cond_login.php"; every endpoint
	 * here follows the same pattern.
	 */
	public static final String INICIAR_SESION_TAXISTA = SERVICIO + "ws_cond_login.php";
	public static final String INICIAR_SESION_TAXISTA_TOKEN = SERVICIO + "ws_cond_loginTokenPush.php";
	public static final String CERRAR_SESION_TAXISTA = SERVICIO + "ws_cond_cerrarSesion.php";
	public static final String CONSULTA_SOLICITUD = SERVICIO + "ws_cond_consultarSiHaySolicitud.php";
	public static final String CONSULTA_CLIENTE_CANCELO_SERVICIO = SERVICIO + "ws_cond_consultarSiClienteCancelo.php";
	public static final String ACEPTAR_SOLICITUD = SERVICIO + "ws_cond_aceptarSolicitudServicio.php";
	public static final String CONSULTA_ACTIVAR_TAXISTA = SERVICIO + "ws_cond_cambiarEstadoActivo.php";
	public static final String REGISTRAR_TIPO_PAGO = SERVICIO + "ws_cond_registrarPago.php";
	public static final String CONSULTA_DESACTIVAR_TAXISTA = SERVICIO + "ws_cond_cambiarEstadoNoDisponible.php";
	public static final String ENVIAR_ALERTA = SERVICIO + "ws_cond_enviarAlerta.php";
	public static final String URL_HISTORIAL_MENSAJES = SERVICIO + "ws_cond_historialMensajes.php";
	public static final String URL_HISTORIAL_SERVICIOS = SERVICIO + "ws_cond_historialServicios.php";
	public static final String URL_RESPONDER_MENSAJE = SERVICIO + "ws_cond_responderMensaje.php";
	public static final String CONSULTAR_DETALLE_SERVICIO = SERVICIO + "ws_cond_detalleServicio.php";

	public static final String CONSULTAR_PUNTUACION = SERVICIO + "ws_cond_obtenerCalificacion.php";
	
	public static final String ACTUALIZAR_POSICION = SERVICIO + "ws_cond_actualizarCoords.php";
	/**
	 * Plain numbers, independent of DOMINIO; their units are set by the code that reads them.
	 */
	public static final int TIMEOUT = 45;
	public static final int TIMEOUTBITCH = 15000;
	public static final int TIMEESPERA = 60000;
	public static final int TIMERUNNABLE = 16000;

}
