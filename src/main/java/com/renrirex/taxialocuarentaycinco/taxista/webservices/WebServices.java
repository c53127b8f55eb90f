package com.renrirex.taxialocuarentaycinco.taxista.webservices;

import com.renrirex.taxialocuarentaycinco.taxista.util.Constantes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Llamadas sincronas a los servicios web de la central; se usan fuera del hilo principal.
 */
public class WebServices {

	/**
	 * Envia los parametros por POST (formulario) a la url y devuelve el cuerpo de la respuesta.
	 * codificacion es el charset del formulario; null usa el de HTTP por defecto (ISO-8859-1).
	 */
	public static String Servicio_http(String url, List<NameValuePair> parametros, String codificacion)
			throws ClientProtocolException, IOException {
		String formulario = URLEncodedUtils.format(parametros, codificacion);
		HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Constantes.TIMEOUT esta en segundos
			conexion.setConnectTimeout(Constantes.TIMEOUT * 1000);
			conexion.setReadTimeout(Constantes.TIMEOUT * 1000);
			conexion.setDoOutput(true);
			conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream salida = conexion.getOutputStream();
			salida.write(formulario.getBytes("ISO-8859-1"));
			salida.close();
			InputStream entrada = conexion.getInputStream();
			ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
			byte[] bloque = new byte[4096];
			for (int leidos; (leidos = entrada.read(bloque)) != -1; ) {
				cuerpo.write(bloque, 0, leidos);
			}
			return cuerpo.toString("UTF-8");
		} finally {
			conexion.disconnect();
		}
	}

}
