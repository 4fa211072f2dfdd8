/*
 * Receives callbacks from the XG push library, and most of them only log. When a notification is
 * shown, it parses the custom content as JSON and stores its pushType and payload in Config's push
 * bundle. It then starts a thread that calls getNew on the manager chosen by pushType.
 */
package hk.dorlatra;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import hk.dorlatra.classes.Config;

import org.json.JSONObject;

public class SchoolAppReceiver extends XGPushBaseReceiver {

	private Config cfg;
	
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		Log.i("schoolapp", "onRegisterResult 注册成功，设备token为：" + message.getToken());
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
		// Logs only when both the context and the message are present.
		if (context != null && xgPushTextMessage != null) {
			Log.i("schoolapp", "onTextMessage title=" + xgPushTextMessage.getTitle()  + " content=" + xgPushTextMessage.getContent() + " custom=" + xgPushTextMessage.getCustomContent());
		}
	}

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {
		Log.i("schoolapp", "onNotifactionClickedResult Content=" + xgPushClickedResult.getContent() + " title=" + xgPushClickedResult.getTitle() + " custom=" + xgPushClickedResult.getCustomContent());
	}

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {
		Log.i("schoolapp", "onNotifactionShowedResult Content=" + xgPushShowedResult.getContent() + " title=" + xgPushShowedResult.getTitle() + " custom=" + xgPushShowedResult.getCustomContent());
		
		// cfg must be set here, before the thread starts, because MsgRunnable reads this
		// receiver's field.
		cfg = Config.getConfig();
		
		try {
			// The custom content must be a JSON object with "pushType" and "payload". If either is
			// missing or the text is not JSON, the catch logs the error and nothing is stored or
			// started.
			JSONObject json = new JSONObject(xgPushShowedResult.getCustomContent());
			String pushType = json.getString("pushType");
			Bundle extras = new Bundle();
			extras.putString("pushType", pushType);
			extras.putString("payload", json.getString("payload"));
			
			// The bundle is stored before the thread starts, so it is already in Config when
			// getNew runs.
			cfg.setPushMsgBundle(extras);
			MsgRunnable r = new MsgRunnable();
			r.setPushType(pushType);
			Thread popThread = new Thread(r);
			popThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(this.toString(), "onNotifactionShowedResult Exception " + e.getMessage());
		}
	}
	
	class MsgRunnable implements Runnable {
		String pushType;
		int cnt = 0;
		
		public void setPushType (String t) {
			pushType = t;
		}
		
		public void run() {
			// "2" calls getNtcMgr, "3" calls getHwkMgr and "4" calls getLveMgr. Any other value,
			// such as "1" or "5", falls through to getMsgMgr.
			if (pushType.equals("2")) {
				cnt = cfg.getNtcMgr().getNew();
			} else if (pushType.equals("3")) {
				cnt = cfg.getHwkMgr().getNew();
			} else if (pushType.equals("4")) {
				cnt = cfg.getLveMgr().getNew();
			} else {
				cnt = cfg.getMsgMgr().getNew();
			}
		}
	}

}
