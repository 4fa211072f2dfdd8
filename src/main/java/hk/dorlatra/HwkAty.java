/*
 * Shows homework in a tabbed pager: one tab per subject from the student manager, then one tab per
 * homework group from the homework manager, each backed by a page listing that tab's homework.
 * updateActionBar rebuilds the tabs and a new ViewPagerAdapter sized to the tab count, so tab
 * index and page index always match. onResume calls populate, which, when the network is up,
 * fetches new homework on a background thread and posts the count to msgHandler on the main
 * thread. A positive count shows a toast and rebuilds tabs and pages. Tab taps and page swipes
 * keep each other in step through the listener methods.
 */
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

import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HwkAty extends ModuleAty implements
		ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private LayoutInflater myInflater;
	private ViewPager myPager;
	private ViewPagerAdapter adapter;
	
	private HwkFragment hwkFragment;
	private int tabIndex = 0;
	
	private ArrayList<HashMap<String, String>> subjects;
	private ArrayList<ActionBar.Tab> mTabs;
	private HwkMgr hwkMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentAty = "HwkAty";

		hwkMgr = cfg.getHwkMgr();
		myInflater = getLayoutInflater();
		
		// Tab navigation mode is set before updateActionBar adds any tabs.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		updateActionBar();
		
		// Clears any push bundle stored by the push handler once this screen has opened.
		if (cfg.getPushMsgBundle() != null)
			cfg.unsetPushMsgBundle();
	}
	
    @Override
    protected void onResume() {
            super.onResume();
            Log.i("schoolapp",currentAty + " onResume");
            // Running on every resume means each return to this screen checks for new homework.
            populate();
    }
	

	/**
	 * Everything is rebuilt from scratch: old tabs are removed and a fresh adapter replaces the
	 * old one, dropping its cached page views. With 3 subjects and 2 groups, tabs 0 to 2 are
	 * subjects, 3 and 4 are groups, and the adapter gets 5 pages.
	 */
	private void updateActionBar() {
		mTabs = new ArrayList<ActionBar.Tab>();
		actionBar.removeAllTabs();
		subjects = cfg.getStudentMgr().getSubjects();
		
		Log.i("schoolapp",currentAty + " updateActionBar() subjects=" + subjects);
		int i;
		for (i=0;i<subjects.size();i++)
		{
			HashMap<String, String> hm = subjects.get(i);
			// The tag holds the subject id, and the content description tells instantiateItem to
			// look homework up by subject.
			ActionBar.Tab tab = actionBar.newTab()
					.setText(hm.get("code"))
					.setTabListener(this)
					.setTag(hm.get("id"))
					.setContentDescription("bySubject");
			tab.setIcon(R.drawable.ic_menu_archive);
			mTabs.add(tab);
			actionBar.addTab(tab);
		}
		
		ArrayList<HashMap<String,String>> groups = hwkMgr.getHwkGroup();
		for (i=0;i<groups.size();i++)
		{
			HashMap<String, String> hm = groups.get(i);
			
			// The tag holds the group id, and "byGroup" tells instantiateItem to look homework up
			// by group.
			ActionBar.Tab tab = actionBar.newTab()
					.setText(hm.get("groupName"))
					.setTabListener(this)
					.setTag(hm.get("groupId"))
					.setContentDescription("byGroup");
			tab.setIcon(R.drawable.ic_menu_cc_am);
			mTabs.add(tab);
			
			actionBar.addTab(tab);
		}
		
		adapter = new ViewPagerAdapter(this, subjects.size() + groups.size());
		myPager = (ViewPager) findViewById(R.id.vPager);
		myPager.setAdapter(adapter);
		myPager.setCurrentItem(0);
		myPager.setOnPageChangeListener(this);
	}
	
	protected void populate() {
		Log.i("schoolapp",currentAty + " populate");
    	if (!isNetworkAvailable()) 
    	{
        	Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		// The fetch runs off the main thread; its result comes back through msgHandler.
    		Thread popThread = new Thread(new MsgRunnable());
    		popThread.start();
    	}
	}
	class MsgRunnable implements Runnable {
	    public void run() {
	    	 Message msg = new Message();
	    	// The count travels in the message bundle under "cnt" because only the main thread may
	    	// touch the views.
	    	int cnt = cfg.getHwkMgr().getNew();
	    	Bundle bundle = new Bundle();
	    	bundle.putInt("cnt",cnt);
	    	msg.setData(bundle);
	    	msgHandler.sendMessage(msg);
	    }
	}
	/**
	 * Created during activity construction with no Looper given, the handler is bound to the main
	 * thread, so handleMessage may update views.
	 */
	Handler msgHandler=new Handler() {
		@Override
        public void handleMessage(Message msg) {
			// The refresh indicator stops whatever the count; a count of 0 leaves tabs and pages
			// as they are.
			swipeLayout.setRefreshing(false);
			Bundle bundle = msg.getData();
			int cnt = bundle.getInt("cnt");
			if (cnt > 0)
			{
				Toast.makeText(HwkAty.this, cnt + " " + getString(R.string.newHomeworks), Toast.LENGTH_LONG).show();
				updateActionBar();
			}
		}
	};

	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab arg0, FragmentTransaction arg1) {
		// The first addTab selects its tab before myPager is assigned in updateActionBar, so this
		// call can arrive while myPager is still null.
		if (myPager != null)
			myPager.setCurrentItem(arg0.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		tabIndex = arg0;
		// mTabs is filled in the same order as the pages, so page index arg0 picks the matching
		// tab.
		actionBar.selectTab(mTabs.get(arg0));
	}
	
	/**
	 * Page views are cached in mapView under the position as a string, for example "2"; the page
	 * count is fixed at construction.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		View layout;
		Activity aty;
		int size;
		
		HashMap<String,View> mapView;

		public ViewPagerAdapter(Activity activity, int size) {
			this.aty = activity;
			this.size = size;
			this.mapView = new HashMap<String,View>();
		}
		
		public void removeView(String position) {
			Log.i(this.toString(),"mapView removeView position=" + position);
			mapView.remove(position);
		}
		
		@Override
		public int getCount() {
			return size;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View) arg1);
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			
			// On a cache hit the same view is reattached instead of inflated again; destroyItem
			// only detaches views from the pager, so cached ones stay reusable.
			if (mapView.containsKey("" + position))
			{
				Log.i(this.toString(),"return from mapView cache: " + position);
				((ViewPager) container).addView(mapView.get("" + position), 0);
				return mapView.get("" + position);
			}
			
			layout = myInflater.inflate(R.layout.pager_fragment, null);

			final ListView lv = (ListView) layout.findViewById(R.id.list);
			ArrayList<HashMap<String, String>> list;
			
			// The tab at the same index as the page decides which homework the page lists.
			ActionBar.Tab tab = actionBar.getTabAt(position);
			if (tab.getContentDescription().equals("byGroup"))
				list = hwkMgr.getHomeworksByGroup(tab.getTag().toString());
			else
				list = hwkMgr.getHomeworksBySubject(tab.getTag().toString());
			

			final int layoutList;
			// An empty result shows the dummy list, with no scroll or click listeners attached.
			if (list.size() == 0)
			{
				list = getDummyList();
				layoutList = R.layout.list_hwk;
			}
			else
			{
				layoutList = R.layout.list_hwk;

				// listener for enable swipe refresh if first item of the list is shown
				lv.setOnScrollListener(
						new AbsListView.OnScrollListener() {
	
							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
							@Override
							public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
								// Swipe refresh is enabled only while the first row is visible, so
								// pulling down mid-list scrolls instead of refreshing.
								swipeLayout.setEnabled(firstVisibleItem == 0);
							}
						}
				);

				lv.setTextFilterEnabled(true);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position2, long id) {
						Log.i(this.toString()," showDetail position="+position2+" id="+id);
						Intent intent = new Intent();
						// The adapter's row id is passed as a string under "id", the extra that
						// HwkDetailAty reads.
						intent.putExtra("id", "" + id);
						intent.setClass(aty, HwkDetailAty.class);
						startActivity(intent);
					}
				});
			}
			// The from and to arrays pair up by index, for example "ItemHandinDate" into
			// R.id.handinDate.
			SimpleAdapter listAdapter = new SchoolAppAdapter(aty,
					list,
					layoutList,
					new String[] {"icon", "bgColor", "code", "ItemTitle", "ItemDate", "ItemHandinDate", "attachmentIcon" },
                	new int[] {R.id.ItemImage, R.id.bgColor, R.id.code, R.id.ItemTitle, R.id.ItemDate, R.id.handinDate, R.id.attachmentIcon });

			lv.setAdapter(listAdapter);

			((ViewPager) container).addView(layout, 0);
			mapView.put(""+position,layout);

			return layout;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager saves no adapter state.
			return null;
		}
	}
}
