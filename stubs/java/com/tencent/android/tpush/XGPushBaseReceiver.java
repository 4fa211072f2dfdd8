/*
 * Stand-in for the XG push SDK (not served by any registry here). The receiver turns the broadcast
 * of each action below into the matching callback, with the texts from the extras "title",
 * "content" and "custom_content" (and "token", "errorCode" for a registration).
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Dispatches on the intent's action alone: a broadcast with any other action is ignored, a
 * registration broadcast without errorCode reports 0, and onReceive here never calls
 * onUnregisterResult, onSetTagResult or onDeleteTagResult.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String ACTION_REGISTER_RESULT = "com.tencent.android.tpush.action.REGISTER_RESULT";
	public static final String ACTION_TEXT_MESSAGE = "com.tencent.android.tpush.action.TEXT_MESSAGE";
	public static final String ACTION_SHOWED = "com.tencent.android.tpush.action.SHOWED";
	public static final String ACTION_CLICKED = "com.tencent.android.tpush.action.CLICKED";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		String custom = intent.getStringExtra("custom_content");
		if (ACTION_SHOWED.equals(action)) {
			onNotifactionShowedResult(context, new XGPushShowedResult(title, content, custom));
		} else if (ACTION_CLICKED.equals(action)) {
			onNotifactionClickedResult(context, new XGPushClickedResult(title, content, custom));
		} else if (ACTION_TEXT_MESSAGE.equals(action)) {
			onTextMessage(context, new XGPushTextMessage(title, content, custom));
		} else if (ACTION_REGISTER_RESULT.equals(action)) {
			onRegisterResult(context, intent.getIntExtra("errorCode", 0),
					new XGPushRegisterResult(intent.getStringExtra("token")));
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
