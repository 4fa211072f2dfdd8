package hk.dorlatra;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class AttendanceTest extends AppTestBase {
	static final int[] COUNT_IDS = { R.id.present, R.id.late, R.id.early, R.id.absent, R.id.pleave, R.id.sleave };

	static String counts(AttAty screen) {
		String counts = "";
		for (int id : COUNT_IDS) {
			counts += ((TextView) screen.findViewById(id)).getText() + " ";
		}
		return counts.trim();
	}

	@Test
	public void monthsAreCountedListedAndRefreshed() throws Exception {
		AttAty screen = (AttAty) openMessage(signIn(), 0);
		ListView list = (ListView) screen.findViewById(R.id.lvAtt);
		assertEquals("2 1 0 1 0 1", counts(screen));
		assertEquals(4, list.getCount());

		screen.findViewById(R.id.btn_pre_month).performClick();
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.add(Calendar.MONTH, -1);
		assertEquals(Config.getYearAndMonth(month), ((TextView) screen.findViewById(R.id.lbMonth)).getText().toString());
		assertEquals("2 1 1 0 1 0", counts(screen));
		assertEquals(3, ((ListView) screen.findViewById(R.id.lvAtt)).getCount());
		screen.findViewById(R.id.btn_next_month).performClick();
		assertEquals("2 1 0 1 0 1", counts(screen));

		publish("attendance", "{\"id\": \"908\", \"studentId\": \"21\"}");
		publish("attendance", "{\"id\": \"909\", \"studentId\": \"21\", \"payDate\": \"{m:0:06}\", \"leaveType\": \"\","
				+ " \"inDate\": \"{m:0:06}\", \"inTime\": \"07:50:00\", \"inPic\": \"\", \"outDate\": \"{m:0:06}\","
				+ " \"outTime\": \"15:30:00\", \"outPic\": \"\", \"exempt\": \"0\", \"remark\": \"\", \"late\": \"0\","
				+ " \"early\": \"0\", \"status\": \"1\", \"inPicUrl\": \"\", \"outPicUrl\": \"\"}");
		screen.onRefresh();
		count((ListView) screen.findViewById(R.id.lvAtt), 5);
		assertEquals("3 1 0 1 0 1", counts(screen));
	}

	@Test
	public void theMonthPickedInTheDialogIsShown() throws Exception {
		AttAty screen = (AttAty) openMessage(signIn(), 0);
		screen.findViewById(R.id.lbMonth).performClick();
		waitForLayout();
		DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("MonthYearPickerDialog");
		AlertDialog dialog = (AlertDialog) picker.getDialog();
		List<NumberPicker> pickers = new ArrayList<NumberPicker>();
		findPickers(dialog.getWindow().getDecorView(), pickers);
		Calendar month = Calendar.getInstance();
		assertEquals(month.get(Calendar.MONTH) + 1, pickers.get(0).getValue());
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.add(Calendar.MONTH, -1);
		pickers.get(0).setValue(month.get(Calendar.MONTH) + 1);
		pickers.get(1).setValue(month.get(Calendar.YEAR));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForLayout();

		assertEquals(Config.getYearAndMonth(month), ((TextView) screen.findViewById(R.id.lbMonth)).getText().toString());
		assertEquals("2 1 1 0 1 0", counts(screen));
		assertEquals(3, ((ListView) screen.findViewById(R.id.lvAtt)).getCount());
	}

	static void findPickers(View view, List<NumberPicker> pickers) {
		if (view instanceof NumberPicker) {
			pickers.add((NumberPicker) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				findPickers(((ViewGroup) view).getChildAt(i), pickers);
			}
		}
	}
}
