/*
 * STAND-IN for the client of Google's push service (play-services-gcm is served here at no
 * version). Only the members the app calls. A push reaches the app as a broadcast
 * "com.google.android.c2dm.intent.RECEIVE" whose optional extra "message_type" says what it is.
 * register() cannot reach Google here and always fails, as a device without the service would.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "message";
	public static final String MESSAGE_TYPE_DELETED = "deleted";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		throw new IOException("El servicio de push no esta disponible");
	}

	// Sin "message_type" es un mensaje normal
	public String getMessageType(Intent intent) {
		String tipo = intent.getStringExtra("message_type");
		return tipo != null ? tipo : MESSAGE_TYPE_MESSAGE;
	}

}
