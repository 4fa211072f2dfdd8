package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.SchoolAppDBHelper;
import hk.dorlatra.parent.wss.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as a parent does, from MainActivity, against the stand-in school server
 * (stubs/server), which build/run.sh starts. Each test starts from the server's seed data and
 * from a fresh app: the app keeps its Config, database and HTTP client in static fields.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String SERVER = "http://127.0.0.1:8765/";
	static final String TEL = "91234567";
	static final String PASSWORD = "parent11";

	@Before
	public void freshAppAndServer() throws Exception {
		server("_reset", "");
		Constructor<Config> constructor = Config.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		setStatic(Config.class, "cfg", constructor.newInstance());
		Config.initialized = false;
		setStatic(SchoolAppDBHelper.class, "db", null);
		setStatic(AppHttpClient.class, "httpClient", null);
		setStatic(AddLveAty.class, "isPopulated", 0);
		// As on a device, the public folders (the app's SchoolApp) lie inside external storage.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Posts a form to the stand-in server and returns its reply. */
	static String server(String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return read(conn.getInputStream());
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	/** Points the app at a port where no server listens; returns the school server's address. */
	static String cutOff() {
		String school = Config.properties.getProperty("wsUrl");
		Config.properties.setProperty("wsUrl", "http://127.0.0.1:9/");
		return school;
	}

	/** The school's side adds a row, as its staff would publish it. */
	static void publish(String table, String row) throws Exception {
		server("_publish", "table=" + table + "&row=" + URLEncoder.encode(row, "UTF-8"));
	}

	/** The forms the server was sent on that path, oldest first. */
	static JSONArray posted(String path) throws Exception {
		JSONArray all = new JSONArray(read(new URL(SERVER + "_log").openStream()));
		JSONArray forms = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("path").equals(path)) {
				forms.put(all.getJSONObject(i).getJSONObject("form"));
			}
		}
		return forms;
	}

	/** Runs the main looper until the app's worker threads have brought about the condition. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void waitForLayout() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForPosts(final String path, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return posted(path).length() >= count;
			}
		});
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Starts the activity that the given one started, with the intent it started it with. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a finished activity's result back to the one that started it. */
	static void deliverResult(Activity to, Activity from) {
		ShadowActivity finished = shadowOf(from);
		shadowOf(to).receiveResult(from.getIntent(), finished.getResultCode(), finished.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list on a tabbed screen's page (NtcAty, HwkAty), once the pager has built it. */
	static ListView page(Activity screen, int position) throws Exception {
		ViewPager pager = (ViewPager) screen.findViewById(R.id.vPager);
		pager.setCurrentItem(position);
		waitForLayout();
		Field pages = pager.getAdapter().getClass().getDeclaredField("mapView");
		return (ListView) ((Map) pages.get(pager.getAdapter())).get("" + position);
	}

	/** Opens the screen of the message at that position in MsgAty's list, as a parent's tap does. */
	static Activity openMessage(MainActivity main, int position) throws Exception {
		MsgAty messages = next(openTile(main, 0), MsgAty.class);
		shadowOf((ListView) messages.findViewById(android.R.id.list)).performItemClick(position);
		Intent intent = shadowOf(messages).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static int count(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == count;
			}
		});
		return count;
	}

	/** Taps the home grid's tile at that position; returns MainActivity, which started its screen. */
	static MainActivity openTile(MainActivity main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.grid_home);
		shadowOf(grid).performItemClick(position);
		return main;
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void waitForFinish(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/** A guest starts the app and logs in; MainActivity gets LoginActivity's result. */
	static MainActivity logIn(String tel, String password) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = next(main, LoginActivity.class);
		type(login, R.id.tel, tel);
		type(login, R.id.passwd, password);
		login.findViewById(R.id.ok).performClick();
		waitForFinish(login);
		deliverResult(main, login);
		return main;
	}

	/** The parent with two students logs in; the sync ends with the push tokens posted. */
	static MainActivity signIn() throws Exception {
		MainActivity main = logIn(TEL, PASSWORD);
		waitForPosts("device/updateRegistrationId", 2);
		return main;
	}
}
