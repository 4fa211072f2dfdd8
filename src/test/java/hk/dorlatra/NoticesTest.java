/*
 * Robolectric tests of the notice tabs, the notice detail screen and its reply form, run after
 * signing in through AppTestBase. The tests drive NtcAty and NtcDetailAty, then check the views
 * they build, the toasts they show, the requests recorded by posted, and the notice records kept
 * by the notice manager reached through Config. open builds a detail screen for one notice id,
 * input finds a form field's control, and waitForFile polls until a downloaded attachment has
 * content.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.wss.R;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NoticesTest extends AppTestBase {

	/**
	 * setup runs the activity through create, start and resume, so the screen's views exist when
	 * this returns.
	 */
	static NtcDetailAty open(String id) {
		return Robolectric.buildActivity(NtcDetailAty.class, new Intent().putExtra("id", id)).setup().get();
	}

	@Test
	public void noticesAreListedByTabAndRefreshed() throws Exception {
		MainActivity main = signIn();
		final NtcAty screen = next(openTile(main, 1), NtcAty.class);
		// The three tabs hold four notices, two notices, and a list whose first row is Parents'
		// day.
		assertEquals(3, screen.getSupportActionBar().getTabCount());
		assertEquals(4, page(screen, 0).getCount());
		assertEquals(2, page(screen, 1).getCount());
		assertEquals("Parents' day", ((Map) page(screen, 2).getItemAtPosition(0)).get("ItemTitle"));

		publish("notice", "{\"id\": \"500021\", \"groupName\": \"3A\", \"studentId\": \"21\", \"title\": \"Typhoon arrangements\","
				+ " \"content\": \"<p>Stay at home.</p>\", \"code\": \"N5\", \"fileName\": \"\", \"attachment\": \"\","
				+ " \"attachmentPath\": \"\", \"attachmentUrl\": \"\", \"publishDate\": \"{d:0} 07:00:00\", \"signDate\": \"\","
				+ " \"n2sStatus\": \"0\", \"n2sUpdated\": \"0\", \"expiryDate\": \"{d:3}\", \"expire\": \"0\", \"needReply\": \"0\","
				+ " \"noticeFieldAnswer\": \"[]\", \"sender\": \"Principal\", \"attachments\": \"\"}");
		// After a new notice is published, the refresh must grow the first tab from four rows to
		// five. The count is polled because the refresh does not finish within this call.
		screen.onRefresh();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return page(screen, 0).getCount() == 5;
			}
		});
	}

	@Test
	public void aPushedPayloadOpensItsNotice() throws Exception {
		MainActivity main = signIn();
		Bundle push = new Bundle();
		push.putString("pushType", "2");
		push.putString("payload", "1");
		// The push bundle is stored before NtcAty opens. The screen must then start the detail for
		// notice 100021 and clear the bundle.
		Config.getConfig().setPushMsgBundle(push);
		NtcAty screen = next(openTile(main, 1), NtcAty.class);
		assertEquals("100021", shadowOf(screen).getNextStartedActivity().getStringExtra("id"));
		assertEquals(null, Config.getConfig().getPushMsgBundle());
	}

	@Test
	public void aNoticeIsAnsweredWithThePassword() throws Exception {
		signIn();
		final NtcDetailAty detail = open("100021");
		assertEquals("School picnic reply slip", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		// Fields 301 and 302 are text inputs. Checkbox ids 30300 and 30302 belong to field 303,
		// whose answer is sent as the checked labels joined by +, here Rice+Sandwich. Checking
		// radio 0 of field 304 sends Yes.
		input(detail, 301, EditText.class).setText("98765432");
		input(detail, 302, EditText.class).setText("3");
		((CheckBox) detail.findViewById(30300)).setChecked(true);
		((CheckBox) detail.findViewById(30302)).setChecked(true);
		input(detail, 304, RadioGroup.class).check(0);
		View submit = detail.findViewById(R.id.submit);
		// A first submit with no password typed only asks for one.
		submit.performClick();
		assertEquals("Enter your password to confirm", ShadowToast.getTextOfLatestToast());

		type(detail, R.id.passwd, "wrong-password");
		submit.performClick();
		waitForToast("Wrong password");
		assertFalse(detail.isFinishing());

		type(detail, R.id.passwd, PASSWORD);
		// cutOff returns the current wsUrl. The first submit with the correct password must fail
		// with no network and keep the screen open. Putting the URL back lets the retry save the
		// reply and finish the screen.
		String school = cutOff();
		submit.performClick();
		waitForToast("No network connection");
		assertFalse(detail.isFinishing());
		Config.properties.setProperty("wsUrl", school);
		submit.performClick();
		waitForToast("Your reply is saved");
		assertTrue(detail.isFinishing());
		// The answers are read from the second recorded updateAnswer3 post.
		JSONObject form = posted("notice/updateAnswer3").getJSONObject(1);
		assertEquals("98765432", form.getString("answer[301]"));
		assertEquals("Rice+Sandwich", form.getString("answer[303]"));
		assertEquals("Yes", form.getString("answer[304]"));
		Map<String, String> notice = Config.getConfig().getNtcMgr().getNotice("100021");
		// A saved reply leaves the stored notice with n2sStatus 6 and the entered answers in
		// noticeFieldAnswer.
		assertEquals("6", notice.get("n2sStatus"));
		assertTrue(notice.get("noticeFieldAnswer").contains("98765432"));
	}

	@Test
	public void signedExpiredAndNoReplyNoticesOfferNoForm() throws Exception {
		signIn();
		// Each pair holds a notice id and the message that replaces the form for it. The button
		// row must be invisible in every case.
		String[][] states = { { "200021", "You have signed this notice." }, { "300021", "This notice needs no reply." },
				{ "400021", "This notice has expired." } };
		for (String[] state : states) {
			NtcDetailAty detail = open(state[0]);
			LinearLayout reply = (LinearLayout) detail.findViewById(R.id.LayoutNoticeReply);
			assertEquals(state[1], ((TextView) reply.getChildAt(0)).getText().toString());
			assertEquals(View.INVISIBLE, detail.findViewById(R.id.layoutBtn).getVisibility());
		}
	}

	@Test
	public void attachmentsAreDownloadedAndOpened() throws Exception {
		signIn();
		final NtcDetailAty single = open("100021");
		// The attachment downloads after the screen opens, so the click waits until the file has
		// content.
		waitForFile("notice/21/circular.txt");
		single.findViewById(R.id.attachment).performClick();
		Intent view = shadowOf(single).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getData().getPath().endsWith("notice/21/circular.txt"));
		waitForPosts("notice/updateIsRead", 1);

		// Notice 300021 shows its attachments as clickable TextViews in the attachments layout. A
		// file opens through a content URI from the app's file provider, with a read grant.
		NtcDetailAty many = open("300021");
		waitForFile("notice/21/booklist.txt");
		TextView file = (TextView) ((LinearLayout) many.findViewById(R.id.attachments)).getChildAt(0);
		assertEquals("Book list", file.getText().toString());
		file.performClick();
		view = shadowOf(many).getNextStartedActivity();
		assertEquals("content", view.getData().getScheme());
		assertEquals("hk.dorlatra.parent.wss.provider", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	/** The form's input of that field; the field's label has the same id. */
	static <T extends View> T input(NtcDetailAty detail, int fieldId, Class<T> type) {
		LinearLayout form = (LinearLayout) detail.findViewById(R.id.LayoutNoticeReply);
		// Only direct children of the reply layout are searched. Matching the type as well as the
		// id skips the label that shares the id. null comes back when no child matches.
		for (int i = 0; i < form.getChildCount(); i++) {
			if (type.isInstance(form.getChildAt(i)) && form.getChildAt(i).getId() == fieldId) {
				return type.cast(form.getChildAt(i));
			}
		}
		return null;
	}

	static void waitForFile(final String path) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				File file = new File(Config.appDir + path);
				// File.length is 0 for a missing file too, so this waits until the file both
				// exists and is non-empty.
				return file.length() > 0;
			}
		});
	}
}
