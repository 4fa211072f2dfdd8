/*
 * A base list fragment with pull-to-refresh. onCreate picks the layout id and the shared Config,
 * and onCreateView inflates that layout. onActivityCreated then finds the swipe container in the
 * inflated view and registers this fragment as its listener. A swipe calls populate after 500 ms,
 * but only when the user manager reports a non-zero status. Here populate only logs, and it is
 * protected so subclasses can override it.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;

public class SchoolAppListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
	protected ArrayList items;
	protected SimpleAdapter listAdapter;
	protected int layoutId;
	protected View rootView;
	protected Config cfg;
	protected SwipeRefreshLayout swipeLayout;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// rootView is set in onCreateView, which the fragment lifecycle runs before
		// onActivityCreated.
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setSize(SwipeRefreshLayout.LARGE);
		swipeLayout.setProgressBackgroundColor(android.R.color.holo_red_dark);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must be set before onCreateView inflates it; a subclass can assign another id after
		// calling super.onCreate.
		layoutId = R.layout.msg_fragment;
		cfg = Config.getConfig();
	}

	@Override
    public void onRefresh() {
		// Refresh happens only when the user manager status is non-zero; otherwise the spinner
		// stops at once.
		if (cfg.getUserMgr().getStatus() != 0) {
		    Log.i(this.toString(), "SchoolAppListFragment onRefresh...");
            // Do work to refresh the list here.
			new Handler().postDelayed(new Runnable() {
		        @Override
		        public void run() {
	    			populate();
		        }
		    }, 500);
		} else {
			swipeLayout.setRefreshing(false);
		}
    }
	
	protected void populate () {
        Log.i(this.toString(), "SchoolAppListFragment populate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(layoutId, container, false);

		return rootView;
	}
}
