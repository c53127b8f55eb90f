package com.renrirex.taxialocuarentaycinco.taxista.bean;

/**
 * Un mensaje del historial: su texto y el dia y hora en que se envio.
 */
public class MensajesBean {

	private String mensaje;
	private String tiempo;

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public String getTiempo() {
		return tiempo;
	}

	public void setTiempo(String tiempo) {
		this.tiempo = tiempo;
	}

}
