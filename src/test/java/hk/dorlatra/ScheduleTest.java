/*
 * Checks that the schedule screen, opened after signing in, lists three entries for the current
 * month, with holiday entries titled with a Holiday: prefix.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScheduleTest extends AppTestBase {

	@Test
	public void theScheduleListsThisMonthsDaysAfterARefresh() throws Exception {
		signIn();
		SduAty screen = Robolectric.buildActivity(SduAty.class).setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		count(list, 3);
		assertEquals("Parents' evening", ((Map) list.getItemAtPosition(0)).get("ItemTitle"));
		assertEquals("Holiday: School holiday", ((Map) list.getItemAtPosition(1)).get("ItemTitle"));
	}
}
