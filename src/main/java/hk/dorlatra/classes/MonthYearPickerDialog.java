package hk.dorlatra.classes;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Picks a month and a year, starting at the current ones. OK hands them to the listener as day,
 * month, year by position, the month one-based, which is the order AttAty's listener reads.
 */
public class MonthYearPickerDialog extends DialogFragment {
	private DatePickerDialog.OnDateSetListener listener;

	public void setListener(DatePickerDialog.OnDateSetListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		final NumberPicker monthPicker = new NumberPicker(getActivity());
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		monthPicker.setValue(cal.get(Calendar.MONTH) + 1);
		final NumberPicker yearPicker = new NumberPicker(getActivity());
		int year = cal.get(Calendar.YEAR);
		yearPicker.setMinValue(year - 10);
		yearPicker.setMaxValue(year + 10);
		yearPicker.setValue(year);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setGravity(Gravity.CENTER);
		layout.addView(monthPicker);
		layout.addView(yearPicker);

		return new AlertDialog.Builder(getActivity())
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onDateSet(null, 1, monthPicker.getValue(), yearPicker.getValue());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
