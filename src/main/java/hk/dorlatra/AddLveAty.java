/*
 * Collects a leave request for the current student and submits it: a leave type, content text,
 * start and end dates each with an ampm spinner, and a confirming password. Tapping submit checks
 * the text and password, sets the static busy flag, disables the button and starts WsRunnable.
 * WsRunnable posts the form to "leave/create" on its own thread. Every outcome reaches msgHandler
 * on the main thread as one Message whose Bundle carries "state" and "reason". That handler clears
 * the flag, toasts the reason and, on success, stores the returned leave and finishes with
 * RESULT_OK.
 */
package hk.dorlatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AddLveAty extends SchoolAppAty
{
	/**
	 * Ids passed to showDialog and matched in onCreateDialog to pick the start or end date picker.
	 */
	static final int STARTDATE_DIALOG_ID = 0;
	static final int ENDDATE_DIALOG_ID = 1;

	/**
	 * Date shared by both pickers, kept Calendar-style so mMonth is 0-based; each date listener
	 * overwrites all three fields.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private String today = "";
	/**
	 * Static, so the busy flag is shared by every instance of this activity; it is 1 while a
	 * submit is in flight and 0 otherwise.
	 */
	private static int isPopulated = 0;
	/**
	 * Filled on the UI thread at submit time and read by WsRunnable's thread as the "password"
	 * field.
	 */
	String passwd = "";
	private TextView tvStudentName;
	private Spinner spLeaveType;
	private EditText etContent;
	private EditText etStartDate;
	private EditText etEndDate;
	private Spinner spAmpmStartDate;
	private Spinner spAmpmEndDate;
	private Button view_submit;

	AlertDialog alert;
	
	private JSONObject json;

	View.OnTouchListener etStartDateOnTouchListener = new EditTextOnTouchListener(STARTDATE_DIALOG_ID);

	View.OnTouchListener etEndDateOnTouchListener = new EditTextOnTouchListener(ENDDATE_DIALOG_ID);

	/**
	 * Picking a start date also moves the shared mYear/mMonth/mDay, so a picker created afterwards
	 * by onCreateDialog starts from that date.
	 */
	private android.app.DatePickerDialog.OnDateSetListener startDateSetListener = new android.app.DatePickerDialog.OnDateSetListener(){
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			etStartDate.setText(String.format("%04d-%02d-%02d", mYear, mMonth+1, mDay));
		}
	};

	private android.app.DatePickerDialog.OnDateSetListener endDateSetListener = new android.app.DatePickerDialog.OnDateSetListener(){
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			etEndDate.setText(String.format("%04d-%02d-%02d", mYear, mMonth+1, mDay));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_leave);

		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is 0-based, so the +1 turns month index 2 into "03" in the yyyy-MM-dd
		// text that both date fields start with.
		today = String.format("%04d-%02d-%02d", mYear, mMonth+1, mDay);

		setView();
		setListener();
	}
	
	private void setView()
	{
		tvStudentName = (TextView) findViewById(R.id.studentName);
		tvStudentName.setText(cfg.getStudentMgr().getStudentName());
		spLeaveType = (Spinner) findViewById(R.id.spLeaveType);
		etContent = (EditText) findViewById(R.id.content);
		etStartDate = (EditText) findViewById(R.id.etStartDate);
		etStartDate.setText(today);
		spAmpmStartDate = (Spinner) findViewById(R.id.spAmpmStartDate);
		etEndDate = (EditText) findViewById(R.id.etEndDate);
		etEndDate.setText(today);
		spAmpmEndDate = (Spinner) findViewById(R.id.spAmpmEndDate);
		// The end ampm spinner defaults to its second entry, while the start one keeps its first.
		spAmpmEndDate.setSelection(1);
		view_submit = (Button)findViewById(R.id.submit);
	}

	private void setListener()
	{
		etStartDate.setOnTouchListener(etStartDateOnTouchListener);
		// TYPE_NULL keeps the soft keyboard from opening, so these fields change only through the
		// date pickers.
		etStartDate.setInputType(InputType.TYPE_NULL);
		etEndDate.setOnTouchListener(etEndDateOnTouchListener);
		etEndDate.setInputType(InputType.TYPE_NULL);
		view_submit.setOnClickListener(submitListener);
	}

	private android.view.View.OnClickListener submitListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// A tap while a submit is in flight is ignored silently.
			if (isPopulated != 1) {
				// Content is required; text made only of spaces passes, since it is compared to ""
				// without trimming.
				if (etContent.getText().toString().equals("")) {
					Toast.makeText(AddLveAty.this, getString(R.string.content)+ " " + getString(R.string.isRequired), Toast.LENGTH_LONG).show();
				}
				else {
					// The password box is looked up at submit time rather than in setView, and its
					// text is kept in passwd for WsRunnable.
					EditText et_password = (EditText) findViewById(R.id.passwd);
					passwd = et_password.getText().toString();
	
					if (passwd.equals("")) {
						Toast.makeText(AddLveAty.this, R.string.passwordConfirm, Toast.LENGTH_LONG).show();
					}
					else {
	
						// Set before the thread starts so a second tap cannot launch a second
						// post. Only msgHandler clears it; WsRunnable posts to it on every outcome.
						isPopulated = 1;
						view_submit.setEnabled(false);
	
						showProgressDialog();
	
						Thread submitThread = new Thread(new WsRunnable());
						submitThread.start();
					}
				}
			}
		}
	};

	Handler msgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs on the main thread for each WsRunnable outcome, so the dialog and the button
			// are restored on failure too.
			closeProgressDialog();

			isPopulated = 0;
			view_submit.setEnabled(true);

			// The reason is toasted for success and failure alike; it is either the server's "msg"
			// or the noNetwork string.
			Toast.makeText(AddLveAty.this, msg.getData().getString("reason"), Toast.LENGTH_LONG).show();

			if(msg.getData().getBoolean("state")){
				// Only success carries "leaveData", the raw "leave" value of the reply, which is
				// handed to the leave manager before the result goes back to the caller.
				cfg.getLveMgr().addNew(msg.getData().getString("leaveData"));

				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// showDialog calls this only the first time for each id and then reuses that dialog. A
		// picker's starting date is therefore taken from the shared fields when it is first
		// opened.
		switch (id)
		{
			case STARTDATE_DIALOG_ID:
				DatePickerDialog dp1 = new DatePickerDialog(this, startDateSetListener, mYear, mMonth, mDay);
				return dp1;
			case ENDDATE_DIALOG_ID:
				DatePickerDialog dp2 = new DatePickerDialog(this, endDateSetListener, mYear, mMonth, mDay);
				return dp2;
		}
		return null;
	}

	private class EditTextOnTouchListener implements View.OnTouchListener
	{
		private int dialogId = 0;

		public EditTextOnTouchListener(int dialogId)
		{
			this.dialogId = dialogId;
		}

		/**
		 * Fires on every touch event of the field, not only on a tap; returning false leaves the
		 * event to the EditText.
		 */
		public boolean onTouch(View v, MotionEvent event)
		{
			showDialog(dialogId);
			return false;
		}
	}

	class WsRunnable implements Runnable
	{
		public void run()
		{
			// With no network the failure is posted to msgHandler, which closes the progress dialog
			// and enables the button again.
			if(!isNetworkAvailable()){
				Log.i("schoolapp", "Network is not available");
				sendFailure();
			}
			else{
				AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();

				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("password", passwd));
				// The leave type is sent as the spinner's 0-based position, while the ampm values
				// are sent as the selected items' text.
				nvps.add(new BasicNameValuePair("Leave[leaveType]", spLeaveType.getSelectedItemPosition()+""));
				nvps.add(new BasicNameValuePair("Leave[content]", etContent.getText().toString()));
				nvps.add(new BasicNameValuePair("Leave[startDate]", etStartDate.getText().toString()));
				nvps.add(new BasicNameValuePair("Leave[endDate]", etEndDate.getText().toString()));
				nvps.add(new BasicNameValuePair("Leave[ampmStartDate]", spAmpmStartDate.getSelectedItem().toString()));
				nvps.add(new BasicNameValuePair("Leave[ampmEndDate]", spAmpmEndDate.getSelectedItem().toString()));
				
				// Blocking call on this worker thread; ret is parsed as JSON below, so a null or
				// non-JSON reply falls into the catch.
				String ret = httpClient.doPost("leave/create", nvps);

				try{
					json = new JSONObject(ret);
					int code = json.getInt("code");
	
					Message message = new Message();
					Bundle bundle = new Bundle();
	
					// Code 1 means the leave was created; any other code is a failure whose "msg"
					// is still shown.
					if(code == 1){
						Log.i("schoolapp", "leave/create success");
						bundle.putBoolean("state", true);
						bundle.putString("leaveData", json.getString("leave"));
					}
					else{
						Log.i("schoolapp", "leave/create failed");
						bundle.putBoolean("state", false);
					}
					// A missing "msg" or "leave" throws before sendMessage, so the catch posts the
					// single message instead and no outcome sends two.
					bundle.putString("reason", json.getString("msg"));
	
					message.setData(bundle);
					msgHandler.sendMessage(message);
				}
				catch(Exception e){
					// Any parse or field error is shown to the user with the noNetwork text, the
					// same as having no connection.
					e.printStackTrace();
					Log.i("schoolapp", e.getMessage() + "  Exception found");
					sendFailure();
				}
			}
		}

		/**
		 * Builds the failure Message: state false, the noNetwork string as the reason, and no
		 * "leaveData".
		 */
		void sendFailure()
		{
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("state", false);
			bundle.putString("reason", getString(R.string.noNetwork));
			message.setData(bundle);
			msgHandler.sendMessage(message);
		}
	};
}
