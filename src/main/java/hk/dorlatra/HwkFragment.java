package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.wss.R;

import java.util.HashMap;

public class HwkFragment extends SchoolAppListFragment {

	private HwkMgr hwkMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		hwkMgr = cfg.getHwkMgr();
		items = hwkMgr.getHomeworks();
		int layoutList;
		layoutList = R.layout.list_hwk;
		// With no homework the list shows the activity's dummy list instead, so items is then no
		// longer the manager's list; refreshList still clears and refills whichever list the
		// adapter holds.
		if (items.size() == 0)
			items = ((SchoolAppAty) getActivity()).getDummyList();
		// The "from" keys and "to" view ids pair up by position, so both arrays must keep the same
		// order and length.
		listAdapter = new SchoolAppAdapter(getActivity(), items, layoutList,
				new String[] {"bgColor","code", "ItemTitle", "ItemDate","ItemHandinDate"}, 
				new int[] { R.id.bgColor, R.id.code, R.id.ItemTitle, R.id.ItemDate, R.id.handinDate });
		setListAdapter(listAdapter);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("schoolapp","HwkFragment  onCreateView");
		// Set before calling super, which is expected to inflate layoutId.
		layoutId = R.layout.msg_fragment;			
		return super.onCreateView(inflater, container, savedInstanceState);				
	}	
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);
		@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>) items.get(position);
		Log.i("schoolapp", "HwkFragment showDetail=" + map);
		Intent intent = new Intent();
		intent.putExtra("id", map.get("id"));
		intent.setClass(getActivity(), HwkDetailAty.class);
		startActivity(intent);

	}
	
	public void refreshList(){
		// Clears and refills in place rather than reassigning, because the adapter keeps a
		// reference to this list.
		items.clear();
		items.addAll(hwkMgr.getHomeworks());
		listAdapter.notifyDataSetChanged();
	}	
	
}
