/*
 * Shows one month of attendance: six summary counts and a list of records, both read from AttMgr
 * for mYear and mMonth. The month changes through the previous and next arrows or through a
 * month-year picker opened from the label. Each of these paths updates the Calendar c and the
 * label, then calls showList. onCreate first shows what AttMgr already holds, then calls populate.
 * populate's thread asks AttMgr for new records and posts their count to msgHandler, which stops
 * the swipe refresh and redraws when the count is above zero.
 */
package hk.dorlatra;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.AttMgr;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.MonthYearPickerDialog;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class AttAty extends ModuleAty
{
	private ListView lvAtt;
	private TextView present;
	private TextView late;
	private TextView early;
	private TextView absent;
	private TextView pleave;
	private TextView sleave;
	private TextView lbMonth;

	/**
	 * Unlike Calendar, mMonth here is 1-based (1 to 12); every write to c subtracts 1.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private String today = "";

	private ArrayList items;

	private AttFragment attFragment;
	private SimpleAdapter listAdapter;

	private ImageView btn_pre_month = null;
	private ImageView btn_next_month = null;

	/**
	 * Holds the shown month, set to its first day on each change; used to format lbMonth.
	 */
	private Calendar c;

	/**
	 * Static, so shared by all instances; set to 1 once a background load has returned.
	 */
	private static int isPopulated = 0;

	private AttMgr attMgr;

	Handler msgHandler = new Handler(){
		public void handleMessage(Message msg){
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");

			if(cnt>0)
				showList();
			isPopulated = 1;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attaty);

		currentAty = "AttAty";

		attMgr = cfg.getAttMgr();

		c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH)+1;
		mDay = c.get(Calendar.DAY_OF_MONTH);

		Log.i(toString(), "AttAty onCreate");

		setView();
		setListener();
		// Cached data is shown before the network load, so the screen is filled at once.
		showList();
		populate();
		if (savedInstanceState != null) {
			Log.i(toString(), "AttAty savedInstanceState != null");
			Config.prBundle(savedInstanceState);
		}
	}

	@Override
	protected void populate(){
		// Without a network only a toast is shown and no thread starts, so msgHandler is not
		// reached.
		if (!cfg.isNetworkAvailable()){
			Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
		}
		else{
			Thread popThread = new Thread(new MsgRunnable());
			popThread.start();
		}
	}

	private void setView(){
		lbMonth = (TextView) findViewById(R.id.lbMonth);
		btn_pre_month = (ImageView)findViewById(R.id.btn_pre_month);
		btn_next_month = (ImageView)findViewById(R.id.btn_next_month);
		present = (TextView) findViewById(R.id.present);
		late = (TextView) findViewById(R.id.late);
		early = (TextView) findViewById(R.id.early);
		absent = (TextView) findViewById(R.id.absent);
		pleave = (TextView) findViewById(R.id.pleave);
		sleave = (TextView) findViewById(R.id.sleave);
		
		lvAtt = (ListView) findViewById(R.id.lvAtt);
		lbMonth.setText(Config.getYearAndMonth(c));
	}

	private void setListener(){
		lbMonth.setOnClickListener(datePickListener);
		btn_pre_month.setOnClickListener(new Pre_MonthOnClickListener());
		btn_next_month.setOnClickListener(new Next_MonthOnClickListener());
	}
	
	class Next_MonthOnClickListener implements View.OnClickListener{
		public void onClick(View v){
			// Wraps December to January: 12 becomes 13, which is reset to 1 with the year
			// increased.
			mMonth += 1;
			if (mMonth == 13){
				mMonth = 1;
				mYear += 1;
			}
			c.set(Calendar.YEAR, mYear);
			c.set(Calendar.MONTH, mMonth-1);
			c.set(Calendar.DAY_OF_MONTH, 1);
			lbMonth.setText(Config.getYearAndMonth(c));
			showList();
		}
	}

	class Pre_MonthOnClickListener implements View.OnClickListener{
		public void onClick(View v){
			// Wraps January to December: 1 becomes 0, which is reset to 12 with the year
			// decreased.
			mMonth -= 1;
			if (mMonth == 0){
				mMonth = 12;
				mYear -= 1;
			}
			c.set(Calendar.YEAR, mYear);
			c.set(Calendar.MONTH, mMonth-1);
			c.set(Calendar.DAY_OF_MONTH, 1);
			lbMonth.setText(Config.getYearAndMonth(c));
			showList();
		}
	}
	
	private void showList(){
		HashMap<String, String> map = attMgr.getMessage(mYear, mMonth);
		// With no summary for the month, the six counters keep whatever text they already had.
		if (map != null){
			present.setText(map.get("present"));
			late.setText(map.get("late"));
			early.setText(map.get("early"));
			absent.setText(map.get("absent"));
			pleave.setText(map.get("pleave"));
			sleave.setText(map.get("sleave"));
		}
		items = attMgr.getMessages(mYear, mMonth);

		int layoutList = R.layout.list_att;
		// An empty month is replaced by getDummyList rows so the list is not blank; the adapter is
		// rebuilt on every call.
		if (items.size() == 0)
			items = getDummyList();
		listAdapter = new SchoolAppAdapter(AttAty.this, items, layoutList,
				new String[] { "image", "ItemTitle", "ItemDate" },
				new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate });
		lvAtt.setAdapter(listAdapter);
	}

	private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int dayOfMonth, int monthOfYear,
				int year) {
			// The picked month is stored as it arrives and reduced by 1 only for c, matching the
			// 1-based mMonth.
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			c.set(Calendar.YEAR, mYear);
			c.set(Calendar.MONTH, mMonth-1);
			c.set(Calendar.DAY_OF_MONTH, 1);
			lbMonth.setText(Config.getYearAndMonth(c));
			showList();
		}
	};

	private android.view.View.OnClickListener datePickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new picker is created on each tap and given the listener that applies the chosen
			// month.
			MonthYearPickerDialog pd = new MonthYearPickerDialog();
			pd.setListener(startDateSetListener);
			pd.show(getSupportFragmentManager(), "MonthYearPickerDialog");
		}
	};

	class MsgRunnable implements Runnable{
		public void run(){
			Message msg = new Message();
			//Gets the number of new messages.
			int cnt = cfg.getAttMgr().getNew();
			Log.d(toString(), "getNew cnt = " + cnt);
			Bundle bundle = new Bundle();

			bundle.putInt("cnt", cnt);

			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}
}
