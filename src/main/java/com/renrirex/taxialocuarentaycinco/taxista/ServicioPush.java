/*
 * Handles incoming push intents on an IntentService worker thread: it asks GoogleCloudMessaging
 * for the message type and ignores send errors and deleted messages. For data messages it reads
 * the "op" extra and sends a broadcast whose action equals that op, with the payload strings
 * copied as extras.
 */
package com.renrirex.taxialocuarentaycinco.taxista;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renrirex.tools.Gcmbr;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class ServicioPush extends IntentService {
    public static final String TIPO_ESPECIES = "especies";
    public static final String TIPO_PUBLICACIONES = "publicaciones";
    public static final String TIPO_NOTICIAS = "noticias";
    public static final String TIPO_EVENTOS = "eventos";
    public static final String TIPO_ESTADISTICAS = "cuadro estadistico";
    
    /**
     * The name passed to IntentService names its worker thread.
     */
    public ServicioPush() {
        super("servicio_push");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	Log.d("TOKEN", "Estan entrando una notificacion ctm");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String tipo = gcm.getMessageType(intent);

        // Intents with no extras are skipped entirely.
        if(!extras.isEmpty()){
            // Errores de envio y mensajes eliminados se ignoran
            if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(tipo)){
            }else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(tipo)){
            }else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(tipo)){

                // "nueva_solicitud_servicio" forwards mensaje and reserva, while
                // "servicio_cancelado" forwards only mensaje; any other op sends nothing.
                if(extras.getString("op").equals("nueva_solicitud_servicio")){
                	Intent i = new Intent("nueva_solicitud_servicio");
                	i.putExtra("mensaje", extras.getString("mensaje"));
                	i.putExtra("reserva", extras.getString("reserva"));
                	sendBroadcast(i);
                }
                
                if (extras.getString("op").equals("servicio_cancelado")){
                	Log.d("TOKEN", "ENTRO A SERVICIO CANCELADO");
                	Intent i = new Intent("servicio_cancelado");
                	i.putExtra("mensaje", extras.getString("mensaje"));
                	sendBroadcast(i);
                }
                
                // Reached only for data messages; send-error and deleted types do not reach this
                // call.
                Gcmbr.completeWakefulIntent(intent);
            }
        }
    }


}
