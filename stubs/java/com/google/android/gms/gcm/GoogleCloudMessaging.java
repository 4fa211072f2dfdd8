/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no registry here serves. It holds
 * only the members Device and GcmIntentService call: register makes a token on this device and
 * keeps it, instead of asking Google's servers, and getMessageType reads the type the intent carries.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private Context ctx;

	private GoogleCloudMessaging(Context context) {
		ctx = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * The same token comes back for the same sender until the app's data is cleared.
	 */
	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = ctx.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String key = "token_" + senderIds[0];
		String token = prefs.getString(key, "");
		if (token.equals("")) {
			token = "gcm-" + UUID.randomUUID();
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}

	/**
	 * A message that names no type is an ordinary message.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
