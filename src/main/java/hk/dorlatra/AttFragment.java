/*
 * List fragment holding every attendance record from AttMgr, with dummy rows when there are none.
 * Once the hosting activity is created, populate starts a thread that fetches new records and
 * posts their count to msgHandler. For a positive count that handler toasts it and reloads the
 * list in place.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import hk.dorlatra.classes.AttMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AttFragment extends SchoolAppListFragment
{
	private AttMgr attMgr;

	public AttFragment()
	{
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		attMgr = cfg.getAttMgr();

		// items is the same list object the adapter receives, so later refreshes must change it in
		// place.
		items = attMgr.getMessages();

		int layoutList = R.layout.list_att;

		if (items.size() == 0){
			items = ((SchoolAppAty)getActivity()).getDummyList();
		}

		listAdapter = new SchoolAppAdapter(getActivity(), items, layoutList, new String[] {"inPicPath","outPicPath", "inTitle",
				"outTitle", "ItemDate", "inLate"},
				new int[] {R.id.inPicPath, R.id.outPicPath, R.id.inTitle, R.id.outTitle, R.id.ItemDate, R.id.inLate });
		setListAdapter(listAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every time the host activity is created, the fragment checks the network and starts a
		// load.
		populate();
	}

	public void refreshList(){
		ArrayList<HashMap<String, String>> tmpItems = attMgr.getMessages();
		// An empty result leaves the current rows, dummy or real, untouched.
		if(tmpItems.size() != 0){
			// clear and addAll keep the adapter's list object, so notifyDataSetChanged shows the
			// new rows; assigning a new list would not reach the adapter.
			this.items.clear();
			this.items.addAll(tmpItems);

			listAdapter.notifyDataSetChanged();
		}
	}

	Handler msgHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			swipeLayout.setRefreshing(false);

			int cnt = msg.getData().getInt("cnt");

			// The list is only refreshed when new records arrived and the fragment is still on its
			// screen; a zero count just stops the refresh spinner.
			if (cnt > 0 && isAdded()){
				Toast.makeText(getActivity(), cnt + " " + getString(R.string.newMessages), Toast.LENGTH_LONG).show();
				refreshList();
			}
		}
	};

	@Override
	protected void populate()
	{
		if (!cfg.isNetworkAvailable()){
			Toast.makeText(getActivity(), getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
		}
		else{
			Thread popThread = new Thread(new MsgRunnable());
			popThread.start();
		}
	}

	class MsgRunnable implements Runnable
	{
		public void run()
		{
			Message msg = new Message();
			// Runs off the main thread; the count is handed to msgHandler, which applies it on the
			// main thread.
			int cnt = cfg.getAttMgr().getNew();
			Bundle bundle = new Bundle();

			bundle.putInt("cnt", cnt);

			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}
}
