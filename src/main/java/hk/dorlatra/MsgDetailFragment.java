/*
 * Inflates the message detail layout into a fragment. onCreate gets the shared Config and logs the
 * "id" extra from the host activity's intent. onCreateView returns the inflated view without
 * filling in any fields.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.wss.R;

/**
 * This fragment only inflates the message detail layout
 * 
 */
public class MsgDetailFragment extends Fragment {
	private Config cfg;
	private Bundle extras;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cfg = Config.getConfig();
		cfg.getMsgMgr();
		// The host activity's intent must carry extras, because the next line reads "id" from them
		// with no null check.
		extras = getActivity().getIntent().getExtras();

		Log.i("schoolapp", "showDetail id=" + extras.getString("id"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("schoolapp", "MsgDetailFragment  onCreateView");
		// Passing false for attachToRoot lets the fragment machinery add the returned view to the
		// container itself, so it is not attached twice.
		rootView = inflater.inflate(R.layout.msg_detail, container, false);
		return rootView;
	}
}
