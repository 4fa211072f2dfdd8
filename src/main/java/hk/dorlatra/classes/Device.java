/*
 * Identifies this install to the backend. The constructor reads ANDROID_ID, the package
 * versionCode and the last push registration id kept in Config.settings, so Config.init must have
 * run first. A new registration id comes either from the XG push library through registerQQ or
 * from Google Cloud Messaging through registerInBackground. Both routes end in setRegistrationId,
 * which stores and posts the id only when it differs. loginTrack and replace post the same device
 * fields through AppHttpClient and return the raw reply.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Device {
	public static final String EXTRA_MESSAGE = "message";

	private GoogleCloudMessaging gcm;

	private Context ctx;
	private Config cfg;
	private TelephonyManager tm;

	/**
	 * Sent as "id" by replace; it stays "" until setReplaceDeviceId is called.
	 */
	private String replaceDeviceId = "";
	private String registrationId = "";
	private String deviceId = "";
	private String signupCode = "";
	private String versionCode = "";
	private String phoneNumber = "";
	private String deviceType = "Android";
	/**
	 * Set on the first change and never cleared here, so every later sendRegistrationIdToBackend
	 * call posts again.
	 */
	private boolean registrationIdChanged = false;
	private boolean registrationIdSent = false;

	public Device(Context context) {
		ctx = context;
		cfg = Config.getConfig();

		deviceId = Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		Log.i(Config.LOG_TAG, "2 deviceId="+deviceId);
		Log.i(Config.LOG_TAG,
				"Device init deviceId: " + deviceId + " ANDROID_ID="
						+ Settings.Secure.getString(ctx.getContentResolver(),
								Settings.Secure.ANDROID_ID));
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			// Stays "" if the package lookup fails, and is sent that way by loginTrack and
			// replace.
			versionCode = pinfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e1) {
			Log.i(Config.LOG_TAG, "NameNotFoundException: ");
			e1.printStackTrace();
		} 
		gcm = GoogleCloudMessaging.getInstance(ctx);
		// "" when nothing is stored, so the first token received always counts as a change.
		registrationId = Config.settings.getString("registrationId", "");
		if (registrationId.equals("")) {
			Log.i(Config.LOG_TAG, "registrationId is empty ");
		} else {
			Log.i(Config.LOG_TAG, "registrationId is " + registrationId);
		}
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	// 注册信鸽 registerQQ
	public void registerQQ() {
		Log.i(Config.LOG_TAG, " 注册 registerQQ");
		XGPushManager.registerPush(ctx, new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
				Log.i(Config.LOG_TAG, " 注册 registerQQ token: "+data.toString());
				setRegistrationId(data.toString());
			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
				Log.i(Config.LOG_TAG, " 注册失败，错误码：" + errCode + ",错误信息：" + msg);
			}
		});
		// 获取token
		String token = XGPushConfig.getToken(ctx);
		if (!token.equals("")) {
			Log.i(Config.LOG_TAG, " 注册 XGPushConfig token: "+token);
			setRegistrationId(token);
		}
		
		
	}

	// 注册 google
	public void registerInBackground() {
		Log.i(Config.LOG_TAG, " 注册 google");
		new RegTokenTask().execute(null, null, null);
	}

	/**
	 * commit writes synchronously before the post. Both run on the caller's thread, which may be
	 * the push callback or the AsyncTask worker.
	 */
	public void setRegistrationId(String newRegistrationId) {
		if (!registrationId.equals(newRegistrationId)) {
			registrationIdChanged = true;
			registrationId = newRegistrationId;
			Config.settings.edit().putString("registrationId", registrationId)
					.commit();
			sendRegistrationIdToBackend();
		}
	}

	/**
	 * Posts to "device/updateRegistrationId"; the reply is only logged, and nothing retries on
	 * failure.
	 */
	public void sendRegistrationIdToBackend() {
		if (registrationIdChanged) {
			AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("deviceId", deviceId));
			nvps.add(new BasicNameValuePair("registrationId", registrationId));
			nvps.add(new BasicNameValuePair("deviceType", deviceType));
			String ret = httpClient.doPost("device/updateRegistrationId",
					nvps);
			Log.i(Config.LOG_TAG,
					"sendRegistrationIdToBackend registrationId="
							+ registrationId + " deviceId=" + deviceId
							+ " ret=" + ret);
		}
	}

	public void setDeviceType(String type) {
		this.deviceType = type;
	}

	public void setSignupCode(String code) {
		this.signupCode = code;
	}

	/**
	 * The request is made on the caller's thread, and the response string is returned unparsed.
	 * signupCode is "" unless setSignupCode ran.
	 */
	public String loginTrack() {
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("versionCode", versionCode));
		nvps.add(new BasicNameValuePair("signupCode", signupCode));
		nvps.add(new BasicNameValuePair("deviceId", deviceId));
		nvps.add(new BasicNameValuePair("deviceType", deviceType));
		nvps.add(new BasicNameValuePair("model", Build.MODEL));
		nvps.add(new BasicNameValuePair("version", Build.VERSION.RELEASE));
		nvps.add(new BasicNameValuePair("registrationId", registrationId));
		String ret = httpClient.doPost("device/loginTrack",
				nvps);
		return ret;
	}

	/**
	 * Same fields as loginTrack, plus "id" naming the record to replace, posted to
	 * "device/replace".
	 */
	public String replace() {
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("id", replaceDeviceId));
		nvps.add(new BasicNameValuePair("versionCode", versionCode));
		nvps.add(new BasicNameValuePair("signupCode", signupCode));
		nvps.add(new BasicNameValuePair("deviceId", deviceId));
		nvps.add(new BasicNameValuePair("deviceType", deviceType));
		nvps.add(new BasicNameValuePair("model", Build.MODEL));
		nvps.add(new BasicNameValuePair("version", Build.VERSION.RELEASE));
		nvps.add(new BasicNameValuePair("registrationId", registrationId));
		String ret = httpClient.doPost("device/replace",
				nvps);
		return ret;
	}

	public void setReplaceDeviceId(String newId) {
		replaceDeviceId = newId;
	}

	/**
	 * doInBackground always returns "", so onPostExecute logs an empty message. An IOException is
	 * only logged and leaves the stored registration id unchanged.
	 */
	private class RegTokenTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			Log.i(Config.LOG_TAG, "registerInBackground start ");
			String msg = "";
			try {
				// Re-fetched if null so register always has an instance.
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(ctx);
				}
				setRegistrationId(gcm.register(Config.GCM_SENDER_ID));
			} catch (IOException ex) {
				Log.i(Config.LOG_TAG, "Error :" + ex.getMessage());
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			Log.i(Config.LOG_TAG, msg);
		}

	}
}
