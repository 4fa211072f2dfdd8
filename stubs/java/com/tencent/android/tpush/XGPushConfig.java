/*
 * Stand-in for the XG push SDK (not served by any registry here): the token registerPush gave.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {
	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("xg", Context.MODE_PRIVATE);
	}

	/**
	 * Empty until registerPush has given a token.
	 */
	public static String getToken(Context context) {
		return prefs(context).getString("token", "");
	}
}
