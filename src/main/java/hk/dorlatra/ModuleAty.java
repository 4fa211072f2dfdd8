package hk.dorlatra;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;

import hk.dorlatra.parent.wss.R;

/**
 * Base of the module screens. Its default content view holds vPager inside swipe_container; a
 * screen that sets its own content view gets the swipe_container of that view, if it has one. A
 * pull on it calls populate(), which each screen overrides to fetch its new records.
 */
public class ModuleAty extends SchoolAppAty implements SwipeRefreshLayout.OnRefreshListener {
	protected String currentAty;
	protected SwipeRefreshLayout swipeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.module_aty);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (swipeLayout != null) {
			swipeLayout.setOnRefreshListener(this);
		}
	}

	@Override
	public void onRefresh() {
		populate();
	}

	protected void populate() {
		Log.i("schoolapp", currentAty + " populate");
	}
}
