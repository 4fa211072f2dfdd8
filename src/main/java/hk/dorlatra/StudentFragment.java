/*
 * Lists the students from the shared student manager and lets a tap make one of them the default.
 * When the manager has no students, the host activity's dummy list and list_dummy layout are shown
 * instead. Refresh only stops the spinner and does not reload the list.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.wss.R;

import java.util.HashMap;

public class StudentFragment extends SchoolAppListFragment {

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		items = cfg.getStudentMgr().getStudents();
		int layoutList = R.layout.list_student;
		if (items.size() == 0) {
			items = ((SchoolAppAty) getActivity()).getDummyList();
			layoutList = R.layout.list_dummy;
		}
		listAdapter = new SchoolAppAdapter(getActivity(), items, layoutList,
				new String[] { "photo", "schoolName", "studentName",
						"groupName", "classNo", "status" }, new int[] {
						R.id.ItemImage, R.id.schoolName, R.id.studentName,
						R.id.groupName, R.id.classNo,
						R.id.status });
		this.setListAdapter(listAdapter);
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);
		Intent intent;
		// change default student
		HashMap<String, String> map = (HashMap) items.get(position);
		// Only a student other than the current default is acted on. It becomes the default, its
		// name is toasted, and the host finishes with result code 2 and an empty intent; tapping
		// the current default does nothing.
		if (!cfg.getStudentMgr().getStudentId().equals(map.get("id"))) {
			cfg.getStudentMgr().setDefaultStudent(map);
			Toast.makeText(
					getActivity(),
					cfg.getStr(R.string.defaultStudent) + ": "
							+ map.get("studentName"), Toast.LENGTH_LONG).show();
			intent = new Intent();
			getActivity().setResult(2, intent);
			getActivity().finish();
		}
	}

	@Override
	protected void populate() {
		swipeLayout.setRefreshing(false);
	}
}
