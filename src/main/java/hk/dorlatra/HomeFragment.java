/*
 * Builds the home screen as a grid of module tiles and turns a tapped tile into a screen launch.
 * onCreateView inflates the layout, fills the item list with addItems and binds that list to the
 * grid through a SimpleAdapter. The click listener passes the tapped position to goNext, which
 * reads that tile's "module" key and picks the activity to start. The order of items in addItems
 * therefore fixes both the grid order and which position opens which screen. A position number is
 * carried across recreation through the instance state bundle.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Home screen grid of module shortcuts; each tile's "module" key selects the screen that goNext
 * opens.
 */
public class HomeFragment extends Fragment{
	static final String ARG_POSITION = "position";
	int mCurrentPosition = -1;
	private GridView gv;
	private View rootView;
	private SimpleAdapter itemAdapter;
	private ArrayList items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// On first creation the bundle is null and mCurrentPosition stays -1; after recreation it
		// comes back from onSaveInstanceState.
		if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
        }
		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		// addItems must run before the adapter is built, because the adapter takes items as its
		// data.
		this.addItems();
		gv = (GridView) rootView.findViewById(R.id.grid_home);
		// The from and to arrays pair up by index: "homeIcon" feeds the R.id.homeIcon view and
		// "homeIconTitle" the R.id.homeIconTitle view; the "module" key is never drawn, only read
		// by goNext.
		itemAdapter = new SimpleAdapter(getActivity(),items,R.layout.grid_home, new String[]{"homeIcon", "homeIconTitle"}, new int[]{R.id.homeIcon, R.id.homeIconTitle});
		gv.setAdapter(itemAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,long arg3) {
				// The adapter draws straight from items, so the grid position is also the index
				// into items.
				goNext(position);
			}
		});
		return rootView;
	}

	/**
	 * Each tile gets a fresh map, because items keeps references and reusing one map would turn
	 * every entry into the last tile. Nine tiles are added, so positions run from 0 (message) to 8
	 * (calendar).
	 */
	private void addItems() {
		items = new ArrayList();
		HashMap<String, Object> map = new HashMap<String, Object>();
		Config.getConfig();
		
		map = new HashMap();
		map.put("module", "message");
		map.put("homeIcon", R.drawable.ksirc);
		map.put("homeIconTitle", getString(R.string.message));
		items.add(map);

		map = new HashMap();
		map.put("module", "notice");
		map.put("homeIcon", R.drawable.knotes);
		map.put("homeIconTitle", getString(R.string.notice));
		items.add(map);
		
		map = new HashMap();
		map.put("module", "homework");
		map.put("homeIcon", R.drawable.kbruch);
		map.put("homeIconTitle", getString(R.string.homework));
		items.add(map);
		
		map = new HashMap();
		map.put("module", "attendance");
		map.put("homeIcon", R.drawable.attendance);
		map.put("homeIconTitle", getString(R.string.attendance));
		items.add(map);
		
		map = new HashMap();
		map.put("module", "activity");
		map.put("homeIcon", R.drawable.act);
		map.put("homeIconTitle", getString(R.string.activity));
		items.add(map);
		
		map = new HashMap();
		map.put("module", "focus");
		map.put("homeIcon", R.drawable.focus);
		map.put("homeIconTitle", getString(R.string.focus));
		items.add(map);
		
		map = new HashMap();
		map.put("module", "website");
		map.put("homeIcon", R.drawable.web);
		map.put("homeIconTitle", getString(R.string.website));
		items.add(map);
		
		map = new HashMap();
		map.put("module", "leave");
		map.put("homeIcon", R.drawable.leave);
		map.put("homeIconTitle", getString(R.string.leave));
		items.add(map);
		
		map = new HashMap();
		map.put("module", "calendar");
		map.put("homeIcon", R.drawable.accessories_date);
		map.put("homeIconTitle", getString(R.string.calendar));
		items.add(map);
		
		
	}
	
	/**
	 * For example, position 1 holds "notice" and opens NtcAty, and position 3 holds "attendance"
	 * and opens WebviewAtt. A module string with no branch shows a short toast and returns without
	 * starting anything.
	 */
	public void goNext(int position) {
		Config.getConfig();
		
		Intent intent = new Intent();
		
		// items is a raw list; its maps also hold an Integer under "homeIcon", but only the String
		// under "module" is read here.
		HashMap<String,String> map = (HashMap<String, String>) items.get(position);
		Log.i(this.toString(),"goNext m=" + map.get("module"));
		String m = map.get("module");
		if (m.equals("message")) {
			intent.setClass(this.getActivity(), MsgAty.class);
		}
		else if (m.equals("notice")) {
			intent.setClass(this.getActivity(), NtcAty.class);
		}
		else if (m.equals("homework")) {
			intent.setClass(this.getActivity(), WebviewActivity.class);
		}
		else if (m.equals("leave")) {
			intent.setClass(this.getActivity(), WebviewOthers.class);
		}
		else if (m.equals("activity")) {
			intent.setClass(this.getActivity(), WebviewAct.class);
		}
		else if (m.equals("focus")) {
			intent.setClass(this.getActivity(), WebviewFocus.class);
		}
		else if (m.equals("attendance")) {
			intent.setClass(this.getActivity(), WebviewAtt.class);
		}
		else if (m.equals("schedule")) {
			intent.setClass(this.getActivity(), SduAty.class);
		}
		else if (m.equals("calendar")) {
			intent.setClass(this.getActivity(), WebviewCalendar.class);
		}
		else if (m.equals("website")) {
			intent.setClass(this.getActivity(), WebviewWebsite.class);
		}
		else {
			Toast.makeText(getActivity(), "coming soon ...", Toast.LENGTH_SHORT).show();
			return;
		}
		
		this.startActivity(intent);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        getArguments();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is the value onCreateView reads back after recreation.
        outState.putInt(ARG_POSITION, mCurrentPosition);
    }
}
