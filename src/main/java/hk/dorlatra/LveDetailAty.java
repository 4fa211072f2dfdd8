package hk.dorlatra;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import hk.dorlatra.classes.LveMgr;
import hk.dorlatra.parent.wss.R;

import java.util.HashMap;

public class LveDetailAty extends ModuleAty {
	private HashMap<String, String> map;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lve_detail);
		
		// The view is filled on every creation, as a recreated activity keeps its intent.
		LveMgr lveMgr = cfg.getLveMgr();

		extras = getIntent().getExtras();
		// The "id" extra must be present; a leave that is not stored closes the screen.
		map = lveMgr.getLeave(extras.getString("id"));

		Log.i("schoolapp", "LveDetailAty showDetail map=" + map);

		if (map == null)
			finish();
		else
			setView();
	}

	private void setView(){
		
		TextView tv_title;		
		
		tv_title = (TextView) findViewById(R.id.content);
		tv_title.setText(map.get("content"));
		
		TextView tvStudent = (TextView) findViewById(R.id.student);
		// The student name comes from the student manager, not from the leave record.
		tvStudent.setText(cfg.getStudentMgr().getStudentName());

		TextView tv_leaveType = (TextView) findViewById(R.id.leaveType);
		tv_leaveType.setText(map.get("leaveTypeStr"));
		
		TextView tv_startDate = (TextView) findViewById(R.id.startDate);
		tv_startDate.setText(map.get("startDateStr"));

		TextView tv_endDate = (TextView) findViewById(R.id.endDate);
		tv_endDate.setText(map.get("endDateStr"));
		
		TextView tv_schoolReply = (TextView) findViewById(R.id.schoolReply);
		tv_schoolReply.setText(map.get("remark"));				
	}
	
}
