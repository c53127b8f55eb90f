/*
 * Keeps a session id, conductor id, token and name parts as strings in the private preferences
 * file "conductor", following the same pattern as the client store. Getters return null for keys
 * that were never written, and setters commit synchronously through setString.
 * deleteSharedPreferences empties the whole file, leaving every getter returning null.
 */
package com.renrirex.taxialocuarentaycinco.taxista.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPTaxista {

    private static final String SHARED_PREF_NAME = "conductor";

    private static final String PREF_ID_SESION = "idSesion";
    private static final String PREF_ID_CONDUCTOR = "idConductor";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_NOMBRES = "nombres";
    private static final String PREF_APELLIDOS = "apellidos";

    /**
     * A new handle is obtained per call, so no Context is stored statically.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getIdSesion(Context c) {
        return getPrefs(c).getString(PREF_ID_SESION, null);
    }

    public static void setIdSesion(Context c, String s) {
        setString(c, PREF_ID_SESION, s);
    }

    public static String getIdConductor(Context c) {
        return getPrefs(c).getString(PREF_ID_CONDUCTOR, null);
    }

    public static void setIdConductor(Context c, String s) {
        setString(c, PREF_ID_CONDUCTOR, s);
    }

    public static String getToken(Context c) {
        return getPrefs(c).getString(PREF_TOKEN, null);
    }

    public static void setToken(Context c, String s) {
        setString(c, PREF_TOKEN, s);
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

    /**
     * Concatenates the two name parts with one space. If one part was never set it appears as
     * "null", for example "Luis null".
     */
    public static String getConductorFullname(Context c) {
        return getNombres(c) + " " + getApellidos(c);
    }

    /**
     * commit() blocks until the write is done and ignores its result. Writing null removes the
     * key.
     */
    private static void setString(Context c, String key, String value) {
        getPrefs(c).edit().putString(key, value).commit();
    }

    /**
     * Wipes all five keys together.
     */
    public static void deleteSharedPreferences(Context c) {
        SharedPreferences pref = c.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }

}
