/*
 * Shows the server reply passed in as the "ret" extra and lists the devices it names so the user
 * can pick one to replace. findViewsById and setListView each parse the same JSON string on their
 * own, so a missing key in one only logs and leaves that view unset. A tap stores the device id on
 * the shared device config and starts replaceRunnable on a new thread. That thread posts the
 * server's message to handler for a toast and, when the reply code is 1, returns the reply to the
 * caller with RESULT_OK and closes.
 */
package hk.dorlatra;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignupReplaceActivity extends SchoolAppAty {
	private Bundle extras;
	private String ret;
	private Button view_submit;
	private ArrayList<HashMap<String, Object>> devices;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		extras = getIntent().getExtras();
		// ret holds the JSON text that both the message view and the device list are built from.
		ret = extras.getString("ret");
		Log.i("schoolapp", "SignupReplaceActivity ret: " + ret);
		setContentView(R.layout.signup_replace);
		findViewsById();
		setListView();
		setListener();
	}

	private void findViewsById() {
		TextView tv_msg = (TextView) findViewById(R.id.signupMsg);

		try {
			JSONObject json = new JSONObject(ret);
			// getString throws when "msg" is absent; the catch then only logs, and the view keeps
			// its layout text.
			tv_msg.setText(json.getString("msg"));

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", "json Exception: " + e.getMessage());
		}
	}

	private void setListener() {

	}

	private void setListView() {
		JSONObject json;
		JSONArray jsonRet;
		int layoutList = R.layout.list_device;

		try {
			json = new JSONObject(ret);
			jsonRet = json.getJSONArray("devices");
			// An empty devices array leaves devices null and sets no adapter or click listener, so
			// the list stays blank.
			if (jsonRet.length() != 0) {
				devices = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < jsonRet.length(); i++) {
					JSONObject json_data = jsonRet.getJSONObject(i);
					// With deviceType "phone" and model "X1", the title is the replace string
					// followed by " phone X1".
					String title = getString(R.string.replace) + " "
							+ json_data.getString("deviceType") + " "
							+ json_data.getString("model");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemTitle", title);
					// The id is kept in the map only for the click handler; the adapter binds just
					// ItemTitle.
					map.put("id", json_data.getString("id"));
					devices.add(map);
				}
				ListView lv = (ListView) findViewById(R.id.deviceList);
				SimpleAdapter listAdapter = new SimpleAdapter(this, devices,
						layoutList, new String[] { "ItemTitle" }, new int[] { R.id.ItemTitle });
				lv.setAdapter(listAdapter);
				lv.setTextFilterEnabled(true);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position is used as an index into devices, the same list handed to the
						// adapter.
						HashMap<String, Object> map = devices.get(position);
						// The chosen id goes onto the shared device object rather than into the
						// runnable, which calls replace() with no arguments.
						cfg.getDevice().setReplaceDeviceId(
								(String) map.get("id"));
						Log.i("schoolapp", "replace: " + map.toString());
						// The request runs off the UI thread, and each tap starts a new thread.
						Thread replaceThread = new Thread(new replaceRunnable());
						replaceThread.start();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", "json Exception: " + e.getMessage());
		}
	}

	/**
	 * Shows the text stored under "reason" in the message bundle as a long toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Toast.makeText(SignupReplaceActivity.this,
					msg.getData().getString("reason"), Toast.LENGTH_LONG).show();
		}
	};
	private View.OnClickListener submitListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cfg.getPty("buySignupCodeUrl")));
			startActivity(i);			
		}
	};
	
	/**
	 * Any exception, including a reply that lacks code or msg, is only logged, so no toast is
	 * shown and the screen stays open.
	 */
	class replaceRunnable implements Runnable {

		public void run() {
			JSONObject json;
			int code;
			String msg, ret;
			Message message;
			Bundle bundle;
			try {
				ret = cfg.getDevice().replace();
				json = new JSONObject(ret);
				code = json.getInt("code");
				msg = json.getString("msg");
				message = new Message();
				bundle = new Bundle();
				bundle.putString("reason", msg);
				message.setData(bundle);
				// The message is sent before the code check, so failure messages are toasted too.
				handler.sendMessage(message);
				if (code == 1) {
					Intent intent = new Intent();
					// The caller gets the replace reply under the same "ret" key that opened this
					// screen.
					intent.putExtra("ret", ret);
					setResult(RESULT_OK, intent);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(this.toString(),
						"replace device Exception " + e.getMessage());
			}
		}
	}
}
