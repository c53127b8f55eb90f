/*
 * Holds one service from the driver's history as five plain strings (client, date, origin,
 * reference and cost), each with a getter and a setter; nothing is parsed or checked, so date and
 * cost keep exactly the text that was set.
 */
package com.renrirex.taxialocuarentaycinco.taxista.bean;

/**
 * Un servicio del historial del conductor.
 */
public class ServicioBean {

	private String cliente;
	private String fecha;
	private String origen;
	private String referencia;
	private String costo;

	public String getCliente() {
		return cliente;
	}

	public void setCliente(String cliente) {
		this.cliente = cliente;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getOrigen() {
		return origen;
	}

	public void setOrigen(String origen) {
		this.origen = origen;
	}

	public String getReferencia() {
		return referencia;
	}

	public void setReferencia(String referencia) {
		this.referencia = referencia;
	}

	public String getCosto() {
		return costo;
	}

	public void setCosto(String costo) {
		this.costo = costo;
	}

}
