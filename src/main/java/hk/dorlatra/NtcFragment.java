/*
 * Lists the stored notices in a list fragment and opens NtcDetailAty for the notice that is
 * tapped. The adapter is bound once to the items list, so refreshList changes that same list in
 * place.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import hk.dorlatra.classes.NtcMgr;
import hk.dorlatra.parent.wss.R;

import java.util.HashMap;

public class NtcFragment extends SchoolAppListFragment {
    private NtcMgr ntcMgr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ntcMgr = cfg.getNtcMgr();

        // When no notices are stored, the activity's dummy list is used so that the list is not
        // empty.
        items = ntcMgr.getNotices();
        int layoutList = R.layout.list_hwk;  // reuses the homework list layout
        if (items.size() == 0) {
            items = ((SchoolAppAty)getActivity()).getDummyList();
        }

        // Each item map supplies the icon, title, date and signed values to the four views of each
        // list row.
        listAdapter = new SimpleAdapter(getActivity(), items, layoutList,
                new String[] {"icon", "ItemTitle", "ItemDate", "signed"}, new int[] {R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate, R.id.signed});
        setListAdapter(listAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("schoolapp","NtcFragment  onCreateView");
        layoutId = R.layout.msg_fragment;
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        super.onListItemClick(parent, v, position, id);

        // Only the item's "id" is passed on, and the detail screen loads everything else from
        // NtcMgr.
        HashMap<String, String> map = (HashMap) items.get(position);
        Log.i("schoolapp","NtcFragment showDetail="+map);
        Intent intent = new Intent();
        intent.putExtra("id",map.get("id"));
        intent.setClass(getActivity(), NtcDetailAty.class);
        startActivity(intent);
    }

    public void refreshList() {

        // Clearing and refilling keeps the same list object, so the adapter sees the new rows when
        // notifyDataSetChanged is called.
        items.clear();
        items.addAll(ntcMgr.getNotices());
        listAdapter.notifyDataSetChanged();
    }

}
