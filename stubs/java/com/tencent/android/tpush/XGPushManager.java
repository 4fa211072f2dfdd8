/*
 * Stand-in for the XG push SDK (not served by any registry here). registerPush makes this device's
 * token itself, instead of asking XG's servers, keeps it for XGPushConfig.getToken and hands it to
 * the callback at once, on the caller's thread.
 */
package com.tencent.android.tpush;

import android.content.Context;

import java.util.UUID;

public class XGPushManager {
	public static void registerPush(Context context, XGIOperateCallback callback) {
		String token = XGPushConfig.getToken(context);
		if (token.equals("")) {
			token = "xg-" + UUID.randomUUID();
			XGPushConfig.prefs(context).edit().putString("token", token).commit();
		}
		callback.onSuccess(token, 0);
	}
}
