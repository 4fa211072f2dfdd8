package hk.dorlatra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.CalMgr;
import hk.dorlatra.parent.wss.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The schedule screen: this month's entries of the school's calendar, fetched again on a pull.
 */
public class SduAty extends ModuleAty {
	private CalMgr calMgr;
	private ListView lv;

	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			swipeLayout.setRefreshing(false);
			if (msg.getData().getInt("cnt") > 0) {
				showList();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_fragment);
		currentAty = "SduAty";
		calMgr = cfg.getCalMgr();
		lv = (ListView) findViewById(android.R.id.list);

		showList();
		populate();
	}

	private void showList() {
		String month = new SimpleDateFormat("yyyy-MM").format(new Date());
		ArrayList items = calMgr.getCalendars(month);
		if (items.size() == 0) {
			items = getDummyList();
		}
		lv.setAdapter(new SimpleAdapter(this, items, R.layout.list_msg,
				new String[] { "icon", "ItemTitle", "ItemDate" },
				new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate }));
	}

	@Override
	protected void populate() {
		if (!isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
		} else {
			Thread popThread = new Thread(new MsgRunnable());
			popThread.start();
		}
	}

	class MsgRunnable implements Runnable {
		public void run() {
			Message msg = new Message();
			int cnt = cfg.getCalMgr().getNew();
			Bundle bundle = new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}
}
