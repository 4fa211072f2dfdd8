package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.wss.R;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LeaveTest extends AppTestBase {

	/** LveAty's list once leave/getUpdate has brought the stored leave in place of the placeholder. */
	static ListView fetched(LveAty screen) throws Exception {
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Fever, seeing the doctor".equals(((Map) list.getItemAtPosition(0)).get("content"));
			}
		});
		return list;
	}

	@Test
	public void leavesAreFetchedListedAndOpened() throws Exception {
		LveAty screen = (LveAty) openMessage(signIn(), 1);
		ListView list = fetched(screen);

		shadowOf(list).performItemClick(0);
		LveDetailAty detail = Robolectric.buildActivity(LveDetailAty.class, shadowOf(screen).getNextStartedActivity())
				.setup().recreate().get();
		assertEquals("Sick leave", ((TextView) detail.findViewById(R.id.leaveType)).getText().toString());
		assertEquals("Get well soon", ((TextView) detail.findViewById(R.id.schoolReply)).getText().toString());
		assertEquals("Chan Siu Ming", ((TextView) detail.findViewById(R.id.student)).getText().toString());
	}

	@Test
	public void aLeaveNeedsContentPasswordAndDatesInOrder() throws Exception {
		LveAty screen = Robolectric.buildActivity(LveAty.class, openMessage(signIn(), 1).getIntent()).setup().recreate().get();
		ListView list = fetched(screen);
		shadowOf(screen).clickMenuItem(screen.reqCodeAddLeave);
		final AddLveAty form = next(screen, AddLveAty.class);
		View submit = form.findViewById(R.id.submit);
		submit.performClick();
		assertEquals("Content is required", ShadowToast.getTextOfLatestToast());
		type(form, R.id.content, "Family trip");
		submit.performClick();
		assertEquals("Enter your password to confirm", ShadowToast.getTextOfLatestToast());
		assertEquals(0, posted("leave/create").length());

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		type(form, R.id.etEndDate, String.format("%tF", yesterday));
		type(form, R.id.passwd, PASSWORD);
		submit.performClick();
		waitForToast("The leave ends before it starts");

		ConnectivityManager network = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		type(form, R.id.etEndDate, String.format("%tF", Calendar.getInstance()));
		submit.performClick();
		waitForToast("No network connection");
		shadowOf(network).setActiveNetworkInfo(connected);
		ShadowToast.reset();
		String school = cutOff();
		submit.performClick();
		waitForToast("No network connection");
		Config.properties.setProperty("wsUrl", school);
		submit.performClick();
		waitForToast("Your leave application is sent");
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		JSONObject sent = posted("leave/create").getJSONObject(1);
		assertEquals("Family trip", sent.getString("Leave[content]"));
		assertEquals("PM", sent.getString("Leave[ampmEndDate]"));
		deliverResult(screen, form);
		assertEquals(2, list.getCount());
	}
}
