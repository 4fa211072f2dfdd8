package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.MsgMgr;
import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List fragment showing the messages held by MsgMgr
 * 
 */
public class MsgFragment extends SchoolAppListFragment {
	private MsgMgr msgMgr;

	/**
	 * Created on the main thread, so handleMessage runs there and may touch the views and adapter.
	 */
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The spinner stops on every result, including a count of zero.
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");
			// A fragment that has left its screen shows nothing.
			if (cnt > 0 && isAdded()) {
				Toast.makeText(getActivity(), cnt + " " + getString(R.string.newMessages),
						Toast.LENGTH_LONG).show();
				// The list reloads only when new messages arrived.
				refreshList();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		msgMgr = cfg.getMsgMgr();
		items = msgMgr.getMessages();

		// if there are no messages yet, the adapter will show a dummy list
		int layoutList = R.layout.list_msg;
		// With no stored messages the adapter is bound to the activity's dummy list; refreshList
		// later swaps its contents in place.
		if (items.size() == 0) {
			items = ((SchoolAppAty) getActivity()).getDummyList();
		}
		listAdapter = new SimpleAdapter(getActivity(), items, layoutList,
				new String[] { "icon", "ItemTitle", "ItemDate" }, new int[] {
						R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate });

		setListAdapter(listAdapter);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		populate();
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);
		HashMap<String, String> map = (HashMap<String, String>) items
				.get(position);
		Intent intent = new Intent();
		// pushType picks the target screen: 2 opens a notice by refId, 3, 4 and 6 open their
		// module screens, and any other value opens this message by its own id. A missing or
		// non-numeric pushType throws.
		int pushType = Integer.valueOf(map.get("pushType"));
		switch (pushType) {
		case 2:
			intent.putExtra("id", map.get("refId"));
			intent.setClass(getActivity(), NtcDetailAty.class);
			break;
		case 3:
			intent.setClass(getActivity(), HwkAty.class);
			break;
		case 4:
			intent.setClass(getActivity(), LveAty.class);
			break;
		case 6:
			intent.setClass(getActivity(), AttAty.class);
			break;
		default:
			intent.putExtra("id", map.get("id"));
			intent.setClass(getActivity(), MsgDetailAty.class);
			break;
		}

		startActivity(intent);
	}

	/**
	 * An event similar to listener to trigger when data get refreshed from
	 * server
	 */
	public void refreshList() {
		ArrayList<HashMap<String, String>> tmpItems = msgMgr.getMessages();
		// An empty result keeps the current rows, including the dummy list.
		if (tmpItems.size() != 0) {
			// The list is cleared and refilled in place because the adapter holds this same list
			// object; assigning a new list would leave the adapter showing stale rows.
			items.clear();
			items.addAll(tmpItems);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Override default populate method when a pull down to refresh swipe occurs
	 */
	@Override
	protected void populate() {
		// Without a network no thread is started, so the swipe spinner is not cleared here.
		if (!cfg.isNetworkAvailable()) {
			Toast.makeText(getActivity(), getString(R.string.noNetwork), Toast.LENGTH_LONG)
					.show();
		}
		else {
			Thread popThread = new Thread(new MsgRunnable());
			popThread.start();
		}
	}

	/**
	 * Fetches new messages in the background and reports the count to
	 * msgHandler
	 */
	class MsgRunnable implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			// getNew is called on the worker thread; its count is handed to msgHandler in the
			// "cnt" key.
			int cnt = cfg.getMsgMgr().getNew();
			Bundle bundle = new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}
}
