/*
 * Process-wide settings and helpers shared through static fields and one eagerly built singleton.
 * init fills the static state once: it loads the prod or dev raw properties file chosen by the
 * manifest's "envMode" meta-data, opens the shared preferences, and sets appDir under public
 * external storage. The singleton creates each manager lazily, bound to the static ctx current at
 * that moment, and keeps it until resetAllManager clears it. Most members read ctx, settings,
 * properties or meta, so init must run first. The static helpers cover background downloads into
 * appDir, HTTP fetches into memory, bitmap rotation, padding and JSON-to-map conversion.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import hk.dorlatra.parent.wss.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class Config {
	public static final String APP_NAME	= "SchoolApp";
	public static final String GCM_MESSAGE_EXTRA = "pushMsg";
	public static final int GCM_NOTIFICATION_ID = 2002;
	public static final String LOG_TAG	= "schoolapp";
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String SHARE_TAG = "SchoolAppSettings";
	public static final int showStudentReqCode = 0x02;

	/**
	 * Passed to GoogleCloudMessaging.register by Device's background registration task; it is not
	 * final, so it can be assigned before registration runs.
	 */
	public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Set only at the end of init, so later init calls just replace ctx and leave properties,
	 * settings and appDir as first loaded.
	 */
	public static boolean initialized = false;

	public static String currentVersion = "0";

	/**
	 * Always ends in "/", so callers append a relative dir directly, e.g. appDir + "img/".
	 */
	public static String appDir;
	public static String appBgFilename;
	public static int screenW;
	public static int screenH;
	public static Properties properties;
	public static Context ctx;
	public static SharedPreferences settings;

	/**
	 * Built when the class loads, before init; the managers it caches read ctx only when first
	 * requested.
	 */
	private static Config cfg = new Config();

	private UserMgr userMgr;
	private SchoolMgr schoolMgr;
	private LveMgr lveMgr;
	private StudentMgr stuMgr;
	private CalMgr calMgr;
	private HwkMgr hwkMgr;
	private HwkReply hwkReply;
	private AttMgr attMgr;
	private MsgMgr msgMgr;
	private NtcMgr ntcMgr;
	private Device dvc;
	private Bundle pushMsgBundle;
	private ApplicationInfo meta;

	private Config() {
	}

	public static Config getConfig() {
		return cfg;
	}

	/**
	 * Saves the link's last path segment under appDir + dir on a background thread; an existing
	 * file is never downloaded again, and a failed run leaves no file.
	 */
	public static void download(String link, String dir) {
		// dir is concatenated as is. For link ".../a/b.jpg" and dir "img/", the file becomes
		// appDir + "img/b.jpg", named after the text after the last "/".
		File path = new File(appDir + dir);
		try {
			if (!path.exists()) {
				// A failed mkdirs is only logged. The download still starts, and the write then
				// fails inside DownloadRunnable, which removes the file.
				if (!path.mkdirs()) {
					Log.i(LOG_TAG, "Directory not created: " + appDir + dir);
				}
			}
		} catch (Exception e) {
			Log.i(LOG_TAG, "Directory create error: " + appDir + dir);
			e.printStackTrace();
		}
		String[] tmp = link.split("/");
		File file = new File(path, tmp[tmp.length - 1]);
		if (!file.exists()) {
			Log.i(LOG_TAG, "start download link=" + link + " to " + dir);

			Runnable runner = new DownloadRunnable(link, file);
			Thread downThread = new Thread(runner);
			downThread.start();
		} else {
            Log.i(LOG_TAG, "stop download file.exists: "+file.toString());
        }
	}

	/**
	 * Same flow as download, but the caller names the file instead of taking it from the link. The
	 * mkdirs result is not checked.
	 */
	public static void downloadAtt(String link, String dir, String filename) {
		File path = new File(appDir + dir);
		path.mkdirs();
		File file = new File(path, filename);
		if (!file.exists()) {
			Log.i(LOG_TAG, "start download link=" + link + " to " + dir);

			Runnable runner = new DownloadRunnable(link, file);
			Thread downThread = new Thread(runner);
			downThread.start();
		}
	}

	/**
	 * The whole body is buffered in memory in 1024-byte reads. HttpURLConnection.getInputStream
	 * throws IOException for error statuses, so callers get an exception for those and null only
	 * for other non-200 codes.
	 */
	public static byte[] getImage(String link) throws Exception {
		URL url = new URL(link);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10 * 1000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		if (conn.getResponseCode() == 200) {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			inStream.close();
			return outStream.toByteArray();
		}
		return null;
	}

	/**
	 * Each manager getter below follows this pattern: it is built on first call with the static
	 * ctx and reused until resetAllManager nulls it.
	 */
	public CalMgr getCalMgr() {
		if (calMgr == null)
			calMgr = new CalMgr(ctx);
		return calMgr;
	}

	public Device getDevice() {
		if (dvc == null)
			dvc = new Device(ctx);
		return dvc;
	}

    public HwkMgr getHwkMgr() {
		if (hwkMgr == null)
            hwkMgr = new HwkMgr(ctx);
		return hwkMgr;
	}
	public HwkReply getHwkReply() {
		if (hwkReply == null)
            hwkReply = new HwkReply(ctx);
		return hwkReply;
	}

	public AttMgr getAttMgr() {
		if (attMgr == null)
            attMgr = new AttMgr(ctx);
		return attMgr;
	}

	public MsgMgr getMsgMgr() {
		if (msgMgr == null)
            msgMgr = new MsgMgr(ctx);
		return msgMgr;
	}

    public NtcMgr getNtcMgr() {
        if (ntcMgr == null)
            ntcMgr = new NtcMgr(ctx);
        return ntcMgr;
    }

	public StudentMgr getStudentMgr() {
		if (stuMgr == null)
            stuMgr = new StudentMgr(ctx);
		return stuMgr;
	}

    public UserMgr getUserMgr() {
        if (userMgr == null)
            userMgr = new UserMgr(ctx);
        return userMgr;
    }

    public SchoolMgr getSchoolMgr() {
		if (schoolMgr == null)
			schoolMgr = new SchoolMgr(ctx);
		return schoolMgr;
	}

	public LveMgr getLveMgr() {
		if (lveMgr == null)
			lveMgr = new LveMgr(ctx);
		return lveMgr;
	}
	
	
	/**
	 * meta is set only by a successful init, so this depends on init having found the package
	 * info.
	 */
	public String getMeta(String key) {
		return meta.metaData.getString(key);
	}

	public SharedPreferences getSettings() {
		return settings;
	}
	
	/**
	 * Returns null for a key absent from the loaded file. getPty below does the same lookup.
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public Properties getProperties() {
		return properties;
	}
	
	public Bundle getPushMsgBundle() {
		return pushMsgBundle;
	}

	/**
	 * "MMM" is the month's short text in the default locale, so the result changes with the device
	 * language.
	 */
	public static String getYearAndMonth(Calendar cal) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM");
		return sdf.format(cal.getTime());
	}

	public void setPushMsgBundle(Bundle bundle) {
		this.pushMsgBundle = bundle;
	}

	public void unsetPushMsgBundle() {
		this.pushMsgBundle = null;
	}
	
	public String getPty(String key) {
		return properties.getProperty(key);
	}
	/**
	 * Both this and the static getString below resolve through the static ctx, not through this
	 * instance.
	 */
	public String getStr(int resId) {
		return ctx.getResources().getString(resId);
	}
	public static String getString(int resId) {
		return ctx.getResources().getString(resId);
	}
	public static String[] getStringArray(int resId) {
		return ctx.getResources().getStringArray(resId);
	}

    //print bundle content
	public static void prBundle(Bundle bundle) {
		Set<String> keys = bundle.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			Log.i(LOG_TAG, key + ": " + bundle.get(key).toString());
		}
	}
	/**
	 * True whenever the system reports an active network. Its connected state is not checked.
	 */
	public boolean isNetworkAvailable () {
		ConnectivityManager connectivityManager 
		      = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}
	
	/**
	 * Every value is turned into text by getString. An exception ends the loop and returns the
	 * keys copied so far.
	 */
	public static HashMap<String, String> json2map(JSONObject json) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			for( Iterator<String> nameItr = json.keys(); nameItr.hasNext(); ){
				String k = nameItr.next();
				map.put(k, json.getString(k));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * ctx is replaced on every call, even after initialization, so managers created afterwards
	 * bind to the newest context.
	 */
	public void init(Context context) {
		ctx = context;
		if (!initialized) {
			Log.i(LOG_TAG,"Config init properties");
			properties = new Properties();
			
			try {
				meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
				Log.i(LOG_TAG,"envMode=" + meta.metaData.getString("envMode"));
				InputStream rawResource;
                // Any envMode other than "prod" selects the dev file. Only NameNotFoundException
                // and IOException are caught here, and after either one the properties stay empty
                // while initialized still becomes true.
                if (meta.metaData.getString("envMode").equals("prod"))
					rawResource = ctx.getResources().openRawResource(R.raw.prod);
				else
					rawResource = ctx.getResources().openRawResource(R.raw.dev);
				properties.load(rawResource);
				rawResource.close();
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG,"Failed to load meta-data, NameNotFound: " + e.getMessage());
			} catch (IOException e) {
				Log.i(LOG_TAG,"Failed to open property file");
			}
			Log.i(LOG_TAG,"Config init SharedPreferences");
			// Device reads and writes "registrationId" through this same preferences object.
			settings = ctx.getSharedPreferences(SHARE_TAG, Context.MODE_PRIVATE);

			File path = Environment.getExternalStoragePublicDirectory(APP_NAME);
			appDir = path.getPath() + "/";
			Log.i(LOG_TAG,"appDir=" + appDir);
			appBgFilename = appDir + "bg.jpg";
			
			initialized = true;
		}
	}
	/**
	 * schoolMgr, attMgr, hwkReply and dvc are kept; stuMgr is dropped only when resetStu is true.
	 */
	public void resetAllManager(boolean resetStu) {
		hwkMgr = null;
		msgMgr = null;
		ntcMgr = null;
		userMgr = null;
		lveMgr = null;
		calMgr = null;
		if (resetStu)
			stuMgr = null;
	}

	/**
	 * Rotates about the centre with filtering. When a new bitmap results, the input is recycled,
	 * so the caller must use only the returned one. A null bitmap or 0 degrees returns the input
	 * untouched.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {

		if (degrees != 0 && bitmap != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(degrees, (float) bitmap.getWidth() / 2,
					(float) bitmap.getHeight() / 2);
			try {
				Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				if (bitmap != converted) {
					bitmap.recycle();
					bitmap = converted;
				}
			} catch (OutOfMemoryError ex) {
				throw ex;
			}
		}
		return bitmap;
	}
	/**
	 * lenTo equal to the length returns str as is. Example: ("7", 3, '0') gives "700".
	 */
	public static String rightPad(String str, Integer lenTo, char padChar) {
		// Equal length is returned early because the width would be 0 and "%0s" is rejected by
		// Formatter. A longer str gives a negative width read as the "-" flag, e.g. ("abcde", 3,
		// '0') builds "%-2s" and yields "abcde00".
		if (lenTo == str.length())
			return str;
		String paddedStr = String.format("%" + (lenTo - str.length()) + "s",
				"");
		paddedStr = paddedStr.replace(" ", String.valueOf(padChar));
		paddedStr = str + paddedStr;
		return paddedStr;
	}
	/**
	 * Mirror of rightPad: ("7", 3, '0') formats "%2s" to two spaces, replaces them and prefixes,
	 * giving "007". Equal length skips the format for the same "%0s" reason.
	 */
	public static String leftPad(String str, Integer lenTo, char padChar) {
		if (lenTo != str.length()) {
			String paddedStr = String.format("%" + (lenTo - str.length())
					+ "s", "");
			paddedStr = paddedStr.replace(" ", String.valueOf(padChar));
			paddedStr = paddedStr + str;
			return paddedStr;
		} else
			return str;
	}

	// download web file
	static class DownloadRunnable implements Runnable {
		String link;
		File file;

		public DownloadRunnable(String link, File file) {
			// store parameter for later use
			this.link = link;
			this.file = file;
		}

		/**
		 * The target file is created before the fetch; a failed or non-200 fetch closes and
		 * deletes it, so a later download tries again.
		 */
		public void run() {
			OutputStream os = null;
			try {
				// Opening the stream creates the file at once, so a repeat download call sees it
				// exist and skips while this fetch is still running.
				os = new FileOutputStream(file);
				byte[] data = Config.getImage(link);
				os.write(data);
				os.close();
				Log.i(LOG_TAG, "getImage ok: " + link + " save to: " + file);
			} catch (Exception e) {
				Log.i(LOG_TAG, "getImage Error writing " + file, e);
				try {
					if (os != null)
						os.close();
				} catch (IOException ioe) {
				}
				file.delete();
			}

		}
	}

}
