package hk.dorlatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.NtcMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This Aty shows notices grouped by type, one ViewPager page for each
 * tab of the Action bar
 * 
 */
public class NtcAty extends ModuleAty implements ActionBar.TabListener,
		ViewPager.OnPageChangeListener {
	private LayoutInflater myInflater;
	private ArrayList<HashMap<String, String>> menus;
	private ViewPager myPager;
	private NtcFragment ntcFragment;
	private ViewPagerAdapter adapter;
	private ArrayList<ActionBar.Tab> mTabs;
	private NtcMgr ntcMgr;

	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs on the main thread; tabs and pager are rebuilt only when new notices arrived.
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");
			if (cnt > 0) {
				updateActionBar();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ntcMgr = cfg.getNtcMgr();
		currentAty = "NtcAty";
		myInflater = getLayoutInflater();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		updateActionBar();

		// A pending push opens its notice straight away and is then cleared so it is not reopened
		// on the next creation.
		if (cfg.getPushMsgBundle() != null) {
			String payload = cfg.getPushMsgBundle().getString("payload");
			if (payload != null) {
				Intent intent = new Intent();
				// The detail id is the payload followed by the student id left-padded to five
				// digits with '0', e.g. payload "123" and student "42" give "12300042".
				String compoundId = payload
						+ Config.leftPad(cfg.getStudentMgr().getId(), 5, '0');
				intent.putExtra("id", compoundId);
				intent.setClass(NtcAty.this, NtcDetailAty.class);
				startActivity(intent);
			}

			cfg.unsetPushMsgBundle();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches on every resume, so returning from a detail screen also checks for new notices.
		populate();
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		if (myPager != null) {
			// Notified first so the pager has the current page count before it moves to the tab's
			// page.
			adapter.notifyDataSetChanged();
			myPager.setCurrentItem(tab.getPosition());
		}
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	public void onPageScrollStateChanged(int scrollState) {
	}

	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		// Keeps the selected tab in step when the user swipes between pages.
		actionBar.selectTab(mTabs.get(position));
	}

	/**
	 * Override default populate method when a pull down to refresh swipe occurs
	 */
	@Override
	protected void populate() {
		Log.i(toString(), "NtcAty populate");
		if (!isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
		}
		else {
			Thread popThread = new Thread(new MsgRunnable());
			popThread.start();
		}
	}

	/**
	 * This function would connect to NtcMgr to obtain different kinds of
	 * notifications and use to update the ActionBar and pager adaptor in order
	 * to make some update for the UI rendering
	 */
	private void updateActionBar() {
		// Tabs are thrown away and rebuilt from the menus each time, so the pager and mTabs always
		// have one entry per menu in the same order.
		mTabs = new ArrayList<ActionBar.Tab>();
		actionBar.removeAllTabs();
		menus = ntcMgr.getMenus();
		for (int i = 0; i < menus.size(); i++) {
			HashMap<String, String> map = menus.get(i);
			ActionBar.Tab tab = actionBar.newTab().setText(map.get("code"))
					.setTabListener(NtcAty.this).setTag(map.get("id"));
			mTabs.add(tab);

			actionBar.addTab(tab);
		}
		// A new adapter replaces the old one, dropping all cached page views.
		adapter = new ViewPagerAdapter(NtcAty.this, menus.size());
		myPager = (ViewPager) findViewById(R.id.vPager);
		myPager.setAdapter(adapter);
		// Rebuilding always returns to the first page.
		myPager.setCurrentItem(0);

		myPager.setOnPageChangeListener(NtcAty.this);
	}

	/**
	 * Pager adapter building one notice list page for each tab
	 * 
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		Activity aty;
		int size;
		View layout;
		HashMap<String, View> mapView;

		/**
		 * This is the pager adaptor class which used to obtain the UI from each
		 * tab
		 * 
		 * @param _parent
		 * @param _size
		 */
		public ViewPagerAdapter(Activity _parent, int _size) {
			this.aty = _parent;
			this.size = _size;
			mapView = new HashMap<String, View>();
		}

		public void removeAllView() {
			Log.i(toString(), "mapView removeAllView ");
			mapView.clear();
			notifyDataSetChanged();
		}

		public void removeView(String position) {
			Log.i(toString(), "mapView removeView position=" + position);
			mapView.remove(position);
		}

		/**
		 * Returns the number of pages, one for each tab
		 */
		@Override
		public int getCount() {
			return size;
		}

		/**
		 * This is the super that will used to load the actual embedded View
		 */
		@Override
		public Object instantiateItem(View container, final int position) {
			// Each page is inflated new on every call; no earlier view is reused.
			layout = myInflater.inflate(R.layout.pager_fragment, null);
			ListView lv = (ListView) layout.findViewById(R.id.list);

			ArrayList<HashMap<String, String>> items = ntcMgr
					.getNoticesByStatus("" + mTabs.get(position).getTag());

			int layoutList = R.layout.list_ntc2;
			if (items.size() == 0) {
				// An empty page shows the dummy list and gets no click or scroll listeners, so
				// dummy rows cannot open a detail.
				items = getDummyList();
			}
			else {
				lv.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// Pull-to-refresh is enabled only while the list is scrolled to its first
						// row, so scrolling up inside the list is not taken as a refresh.
						swipeLayout
								.setEnabled((firstVisibleItem == 0));
					}
				});

				lv.setTextFilterEnabled(true);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.i(toString(), " showDetail position=" + position
								+ " id=" + id);
						Intent intent = new Intent();
						// The adapter row id is passed as the notice id, so SchoolAppAdapter's
						// getItemId must return that id.
						intent.putExtra("id", "" + id);
						intent.setClass(aty, NtcDetailAty.class);
						startActivity(intent);
					}
				});
			}

			SimpleAdapter listAdapter = new SchoolAppAdapter(aty, items,
					layoutList, new String[] { "icon", "bgColor", "ItemTitle",
							"ItemDate", "signed", "attachmentIcon",
							"groupName" },

					new int[] { R.id.ItemImage, R.id.bgColor, R.id.ItemTitle,
							R.id.ItemDate, R.id.status, R.id.attachmentIcon,
							R.id.handinDate });

			lv.setAdapter(listAdapter);

			// Add the newly created View to the ViewPager
			((ViewPager) container).addView(layout, 0);

			// add to mapping for later removal
			mapView.put("" + position, layout);
			return layout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Remove the given View from the ViewPager
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Parcelable saveState() {
			// Returns null, so no page state is kept across recreation.
			return null;
		}

	}

	/**
	 * Fetches new notices in the background and reports the count to
	 * msgHandler
	 */
	class MsgRunnable implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			int cnt = cfg.getNtcMgr().getNew();
			Bundle bundle = new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}
}
