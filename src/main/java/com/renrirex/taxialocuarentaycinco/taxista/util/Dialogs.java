/*
 * Helpers for an exit dialog that sends the user to network settings, and for short toasts.
 */
package com.renrirex.taxialocuarentaycinco.taxista.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.renrirex.taxialocuarentaycinco.taxista.R;

public class Dialogs {

	
/**
 * Returns the builder unbuilt, so the caller must show it. The positive button opens Wi-Fi
 * settings and the negative one opens data roaming settings; both launch through the given
 * context.
 */
public AlertDialog.Builder dialogoSalir(final Context activity){
    AlertDialog.Builder builder=new AlertDialog.Builder(activity);
    builder.setTitle(R.string.dia_salir_titulo);
	builder.setMessage(R.string.dia_salir_mensaje);
		builder.setPositiveButton(R.string.dia_salir_wifi,new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
	builder.setNegativeButton(R.string.dia_salir_datosmoviles, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
			}
		});
		return builder;
	
  
}

/**
 * Takes a string resource id and shows it for the short duration.
 */
protected void showToast(Context activity, int message) {
	Toast.makeText(activity,message, Toast.LENGTH_SHORT).show();
}

}
