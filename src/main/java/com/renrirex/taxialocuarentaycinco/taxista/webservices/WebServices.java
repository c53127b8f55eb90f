package com.renrirex.taxialocuarentaycinco.taxista.webservices;

import com.renrirex.taxialocuarentaycinco.taxista.util.Constantes;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Llamadas sincronas a los servicios web de la central; se usan fuera del hilo principal.
 */
public class WebServices {

	/**
	 * Envia los parametros por POST (formulario) a la url y devuelve el cuerpo de la respuesta.
	 * codificacion es el charset del formulario; null usa el de HTTP por defecto.
	 */
	public static String Servicio_http(String url, List<NameValuePair> parametros, String codificacion)
			throws ClientProtocolException, IOException {
		// Constantes.TIMEOUT esta en segundos
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(Constantes.TIMEOUT * 1000)
				.setSocketTimeout(Constantes.TIMEOUT * 1000)
				.build();
		CloseableHttpClient cliente = HttpClients.custom().setDefaultRequestConfig(config).build();
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(parametros, codificacion));
			return EntityUtils.toString(cliente.execute(post).getEntity());
		} finally {
			cliente.close();
		}
	}

}
