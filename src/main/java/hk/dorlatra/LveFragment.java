package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.LveMgr;
import hk.dorlatra.parent.wss.R;

import java.util.HashMap;

public class LveFragment extends SchoolAppListFragment {
	
	private LveMgr lveMgr;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lveMgr = cfg.getLveMgr();
		items =  lveMgr.getLeaves();
		int layoutList;
		layoutList = R.layout.list_hwk;
		// An empty leave list is swapped for the dummy list, whose entries use id "0" so clicks on
		// them are ignored.
		if (items.size() == 0)
			items = ((SchoolAppAty) getActivity()).getDummyList();
		// The four keys map by position to the four view ids.
		listAdapter = new SimpleAdapter(getActivity(), items, layoutList,
				new String[] { "icon", "content", "startDateStr", "leaveTypeStr" }, 
				new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate, R.id.handinDate });		
		
		setListAdapter(listAdapter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Starts a background check for new leaves once the activity exists, since populate needs
		// getActivity for the toast.
		populate();
	}	
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		
		super.onListItemClick(parent, v, position, id);
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>) this.items.get(position);
		Log.i("schoolapp", "LveFragment showDetail=" + map);

		// id "0" marks a placeholder entry without details
		if (!map.get("id").equals("0")){
			Intent intent = new Intent();
			intent.putExtra("id", map.get("id"));
			intent.setClass(getActivity(), LveDetailAty.class);
			startActivity(intent);
		}		

	}
	
    @Override
    protected void populate() {
    	Log.i(this.toString(), "LveAty populate");    	
    	
    	// With no network only a toast is shown and swipeLayout's refreshing state is not cleared
    	// here.
    	if (!cfg.isNetworkAvailable()) {
			Toast.makeText(getActivity(), 
					getString(R.string.noNetwork), 
					Toast.LENGTH_LONG).show();			
    	} else {
    		Thread popThread = new Thread(new MsgRunnable());
        	popThread.start();
    	}    	
        	
    }	
    
 	public void refreshList(){
		// Clears and refills in place so the adapter, which holds this list, sees the new leaves.
		items.clear();
		items.addAll(lveMgr.getLeaves());
		listAdapter.notifyDataSetChanged();
	}
 	
 	class MsgRunnable implements Runnable{

		@Override  
        public void run() {  	
			
			Message msg = new Message();
   		
			// Runs off the UI thread; the count is handed to msgHandler rather than used here.
			int cnt = cfg.getLveMgr().getNew();
			Bundle bundle = new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
	        msgHandler.sendMessage(msg);		 		  	
		}
	}
	
	Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {                      
			int cnt;
			
			// Refresh spinner stops whether or not anything new arrived; the list reloads only
			// when cnt is above 0.
			swipeLayout.setRefreshing(false);
			
			cnt = msg.getData().getInt("cnt");
			if (cnt > 0)
				refreshList();
			
         }  
    };	
    	
}
