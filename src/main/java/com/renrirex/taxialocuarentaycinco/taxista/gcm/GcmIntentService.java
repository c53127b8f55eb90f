/*
 * Handles incoming cloud messages on the IntentService worker thread. Send-error and deleted
 * notices are ignored, and a normal message is acted on only while a driver id is saved and its
 * "op" extra equals "mensaje_recibido". In that case the message's extras are rebroadcast under
 * the MENSAJE_RECIBIDO action to any registered listener. A notification that plays the default
 * notification sound is then posted.
 */
package com.renrirex.taxialocuarentaycinco.taxista.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renrirex.taxialocuarentaycinco.taxista.util.SPTaxista;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    public static final String MENSAJE_RECIBIDO="MENSAJERE_RECIBIDO";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // A message with no extras is dropped before its type is examined.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                if(SPTaxista.getIdConductor(this)!=null){
                    Log.d("debugg","Notificacion recibida: "+extras.toString());

                    if("mensaje_recibido".equals(extras.getString("op"))){
                        Intent mi = new Intent();
                        mi.setAction(MENSAJE_RECIBIDO);
                        mi.putExtras(extras);
                        // The broadcast is ordered, so registered receivers get it one after
                        // another and any of them can abort it; the empty final receiver runs
                        // last, with result code RESULT_OK unless a receiver changed it.
                        sendOrderedBroadcast(mi,null, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                            }
                        }, null, Activity.RESULT_OK, null, null);
                        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(this);
                        mBuilder.setSound(alarmSound);
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // The fixed id 1 makes each new message replace the previous notification
                        // instead of adding another.
                        notificationManager.notify(1, mBuilder.build());
                    }
                }

            }
        }
    }

}
