/*
 * Keeps the current service request and its client's details as strings in the private preferences
 * file "cliente", with one static getter and setter per key. Each getter opens a fresh
 * SharedPreferences handle and returns null when its key was never written. Each setter goes
 * through setString, which writes synchronously with commit. Values survive process restarts until
 * deleteSharedPreferences empties the whole file, so callers share this state through the file
 * rather than through fields.
 */
package com.renrirex.taxialocuarentaycinco.taxista.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPCliente {

    /**
     * File name kept apart from the "conductor" file in SPTaxista, so clearing one store leaves
     * the other untouched.
     */
    private static final String SHARED_PREF_NAME = "cliente";

    /**
     * Keys inside the "cliente" file; each one is used by exactly one getter/setter pair below.
     */
    private static final String PREF_ID_SERVICIO = "idServicio";
    private static final String PREF_EMPRESA     = "empresa";
    private static final String PREF_PASAJERO    = "pasajero";
    private static final String PREF_ORIGEN_NOMBRE = "origen";
    /**
     * Coordinates are kept as text, so callers of getOrigenLat and getOrigenLon must parse the
     * string themselves and handle null.
     */
    private static final String PREF_ORIGEN_LAT = "latOrigen";
    private static final String PREF_ORIGEN_LON = "lonOrigen";
    private static final String PREF_ORIGEN_REFERENCIA = "refOrigen";
    private static final String PREF_DESTINO_NOMBRE = "destino";
    private static final String PREF_DESTINO_REFERENCIA = "refDestino";
    private static final String PREF_TIPO_SERVICIO     = "tipoServicio";
    private static final String PREF_TARIFA     = "tarifa";
    private static final String PREF_CORREO		  = "clienteCorreo";
    private static final String PREF_NOMBRES	  = "clienteNombres";
    private static final String PREF_APELLIDOS	  = "clienteApellidos";
    private static final String PREF_CELULAR	  = "clienteCelular";
    private static final String PREF_TIPO_CLIENTE = "tipoCliente";

    /**
     * MODE_PRIVATE limits the file to this app. The handle is fetched on each call instead of
     * being cached, so no Context is held in a static field.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getEmpresa(Context c) {
        return getPrefs(c).getString(PREF_EMPRESA, null);
    }

    public static void setEmpresa(Context c, String s) {
        setString(c, PREF_EMPRESA, s);
    }

    public static String getPasajero(Context c) {
        return getPrefs(c).getString(PREF_PASAJERO, null);
    }

    public static void setPasajero(Context c, String s) {
        setString(c, PREF_PASAJERO, s);
    }

    public static String getOrigen(Context c) {
        return getPrefs(c).getString(PREF_ORIGEN_NOMBRE, null);
    }
    public static void setOrigen(Context c, String s) {
        setString(c, PREF_ORIGEN_NOMBRE, s);
    }

    public static String getOrigenLat(Context c) {
        return getPrefs(c).getString(PREF_ORIGEN_LAT, null);
    }
    public static void setOrigenLat(Context c, String s) {
        setString(c, PREF_ORIGEN_LAT, s);
    }

    public static String getOrigenLon(Context c) {
        return getPrefs(c).getString(PREF_ORIGEN_LON, null);
    }
    public static void setOrigenLon(Context c, String s) {
        setString(c, PREF_ORIGEN_LON, s);
    }

    public static String getOrigenRef(Context c) {
        return getPrefs(c).getString(PREF_ORIGEN_REFERENCIA, null);
    }
    public static void setOrigenRef(Context c, String s) {
        setString(c, PREF_ORIGEN_REFERENCIA, s);
    }

    public static String getDestino(Context c) {
        return getPrefs(c).getString(PREF_DESTINO_NOMBRE, null);
    }
    public static void setDestino(Context c, String s) {
        setString(c, PREF_DESTINO_NOMBRE, s);
    }

    public static String getDestinoRef(Context c) {
        return getPrefs(c).getString(PREF_DESTINO_REFERENCIA, null);
    }
    public static void setDestinoRef(Context c, String s) {
        setString(c, PREF_DESTINO_REFERENCIA, s);
    }

    public static String getTipoServicio(Context c) {
        return getPrefs(c).getString(PREF_TIPO_SERVICIO, null);
    }
    public static void setTipoServicio(Context c, String s) {
        setString(c, PREF_TIPO_SERVICIO, s);
    }

    public static String getTarifa(Context c) {
        return getPrefs(c).getString(PREF_TARIFA, null);
    }
    public static void setTarifa(Context c, String s) {
        setString(c, PREF_TARIFA, s);
    }

    public static String getCorreo(Context c) {
        return getPrefs(c).getString(PREF_CORREO, null);
    }
    public static void setCorreo(Context c, String s) {
        setString(c, PREF_CORREO, s);
    }

    public static String getNombres(Context c) {
        return getPrefs(c).getString(PREF_NOMBRES, null);
    }
    public static void setNombres(Context c, String s) {
        setString(c, PREF_NOMBRES, s);
    }

    public static String getApellidos(Context c) {
        return getPrefs(c).getString(PREF_APELLIDOS, null);
    }
    public static void setApellidos(Context c, String s) {
        setString(c, PREF_APELLIDOS, s);
    }

    public static String getCelular(Context c) {
        return getPrefs(c).getString(PREF_CELULAR, null);
    }
    public static void setCelular(Context c, String s) {
        setString(c, PREF_CELULAR, s);
    }

    public static String getTipoCliente(Context c) {
        return getPrefs(c).getString(PREF_TIPO_CLIENTE, null);
    }
    public static void setTipoCliente(Context c, String s) {
        setString(c, PREF_TIPO_CLIENTE, s);
    }

    public static String getIdServicio(Context c) {
        return getPrefs(c).getString(PREF_ID_SERVICIO, null);
    }
    public static void setIdServicio(Context c, String s) {
        setString(c, PREF_ID_SERVICIO, s);
    }

    /**
     * Joins the two name parts with one space. A missing part becomes the text "null": first names
     * "Ana" with no stored surname give "Ana null".
     */
    public static String getClienteFullname(Context c) {
        return getNombres(c) + " " + getApellidos(c);
    }

    /**
     * commit() writes to disk before returning, so a getter called right afterwards sees the new
     * value; its boolean success result is ignored. A null value removes the key, after which the
     * matching getter returns null again.
     */
    private static void setString(Context c, String key, String value) {
        getPrefs(c).edit().putString(key, value).commit();
    }

    /**
     * Clears every key in "cliente" at once; afterwards every getter in this class returns null.
     */
    public static void deleteSharedPreferences(Context c) {
        SharedPreferences pref = c.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }

}
