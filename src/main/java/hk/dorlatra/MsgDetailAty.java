package hk.dorlatra;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.MsgMgr;
import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This Aty extends ModuleAty and use to show one particular message's detail and
 * send has read request to server
 * 
 */
public class MsgDetailAty extends ModuleAty {
	private MsgMgr msgMgr;
	private HashMap<String, String> msg;
	private String msgId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.msg_detail);
		msgMgr = cfg.getMsgMgr();
		// On a fresh start the id comes from the launching intent; after rotation it comes from
		// the saved bundle, so both paths must store under the keys used here.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			msgId = extras.getString("id");
		}
		else { msgId = savedInstanceState.getString("msgId"); }

		setView();
	}

	/**
	 * Save current state on rotated scenario
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stored before calling super so the id survives recreation; onCreate reads it back under
		// "msgId".
		savedInstanceState.putString("msgId", msgId);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * An helper function to set each TextView inside the activity
	 */
	private void setView() {
		// A missing message closes the activity at once, so no view below is touched with a null
		// map.
		msg = msgMgr.getMessageByPrefix(msgId);

		if (msg == null) {
			finish();
			return;
		}

		Log.i("schoolapp", "showDetail map=" + msg);
		TextView tv_sender = (TextView) findViewById(R.id.sender);
		// Sender and group are optional in the map; when absent the layout's own text stays in
		// place.
		if (msg.containsKey("sender")) {
			tv_sender.setText(msg.get("sender"));
		}
		TextView tv_toGroup = (TextView) findViewById(R.id.groupName);
		if (msg.containsKey("groupName")) {
			tv_toGroup.setText(msg.get("groupName"));
		}

		TextView tv_title = (TextView) findViewById(R.id.ItemTitle);
		tv_title.setText(msg.get("ItemTitle"));

		TextView publishDate = (TextView) findViewById(R.id.publishDate);
		publishDate.setText(msg.get("ItemDate"));

		// Runs after the views are filled, so the detail is shown even if marking as read is slow.
		updateIsRead();
	}

	/**
	 * Update the read status after the user has viewed the details of the
	 * message, unless it is already marked as read
	 */
	private void updateIsRead() {
		// Status "4" means read here; the local store and the map are updated before the thread
		// starts, so reopening the message does not post again.
		if (!msg.get("m2sStatus").equals("4")) {
			msgMgr.updateM2sStatus(msg.get("id"), 4);
			msg.put("m2sStatus", "4");
			// The post runs off the main thread because it does network I/O.
			Thread readThread = new Thread(new ReadRunnable());
			readThread.start();
		}
	}

	/**
	 * Reports the read status to the server
	 */
	class ReadRunnable implements Runnable {
		@Override
		public void run() {
			AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// Reads the id from the shared map; the map must still hold "id" when the thread runs.
			nvps.add(new BasicNameValuePair("messageId", msg.get("id")));
			httpClient.doPost("message/updateIsRead", nvps);
		}
	}
}
