package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.wss.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeworkTest extends AppTestBase {

	@Test
	public void homeworkIsListedBySubjectAndGroupAndRefreshed() throws Exception {
		final HwkAty screen = (HwkAty) openMessage(signIn(), 2);
		ActionBar bar = screen.getSupportActionBar();
		String[] tabs = { "Latest", "Due soon", "MATH", "ENG", "3A", "Choir" };
		int[] counts = { 4, 3, 2, 1, 3, 1 };
		assertEquals(tabs.length, bar.getTabCount());
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i], bar.getTabAt(i).getText());
			assertEquals(tabs[i], counts[i], page(screen, i).getCount());
		}

		publish("homework", "{\"id\": \"705\", \"studentId\": \"21\"}");
		publish("homework", "{\"id\": \"706\", \"studentId\": \"21\", \"title\": \"English reading log\", \"subjectId\": \"42\","
				+ " \"groupId\": \"31\", \"fileName\": \"\", \"attachment\": \"\", \"attachmentPath\": \"\", \"attachmentUrl\": \"\","
				+ " \"publishDate\": \"{d:0}\", \"handinDate\": \"{d:4}\", \"marks\": \"\", \"remark\": \"\", \"missing\": \"0\","
				+ " \"groupName\": \"3A\", \"subjectName\": \"English\", \"subjectCode\": \"ENG\"}");
		screen.onRefresh();
		waitForToast("2 new homework");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return page(screen, 3).getCount() == 2;
			}
		});
	}

	@Test
	public void aHomeworkDetailShowsItsSubjectAndOpensItsAttachment() throws Exception {
		publish("homework", "{\"id\": \"707\", \"studentId\": \"21\", \"title\": \"Lost worksheet\", \"subjectId\": \"0\","
				+ " \"groupId\": \"31\", \"fileName\": \"Lost\", \"attachment\": \"lost.txt\", \"attachmentPath\": \"homework/21/\","
				+ " \"attachmentUrl\": \"{base}files/lost.txt\", \"publishDate\": \"{d:0}\", \"handinDate\": \"{d:4}\", \"marks\": \"\","
				+ " \"remark\": \"\", \"missing\": \"0\", \"groupName\": \"3A\"}");
		signIn();
		HwkDetailAty detail = Robolectric.buildActivity(HwkDetailAty.class, new Intent().putExtra("id", "701")).setup().get();
		assertEquals("MATH", ((TextView) detail.findViewById(R.id.code)).getText().toString());
		assertEquals("Mathematics", ((TextView) detail.findViewById(R.id.subjectName)).getText().toString());
		assertEquals("Maths workbook p.12-13", ((TextView) detail.findViewById(R.id.hwkTitle)).getText().toString());
		assertEquals(0xFF6D3131, ((ColorDrawable) detail.findViewById(R.id.bgColor).getBackground()).getColor());

		NoticesTest.waitForFile("homework/21/worksheet.txt");
		detail.findViewById(R.id.attachment).performClick();
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getData().getPath().endsWith("homework/21/worksheet.txt"));

		Robolectric.buildActivity(HwkDetailAty.class, new Intent().putExtra("id", "707")).setup();
		Thread.sleep(1000);
		assertFalse("a failed download leaves no file", new File(Config.appDir + "homework/21/lost.txt").exists());
	}
}
