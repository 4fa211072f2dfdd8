/*
 * Robolectric tests of the message list screen and the message detail screen, run after signing in
 * through AppTestBase's helpers. Each test opens a screen and drives it through its list view or
 * fragment. It then checks what the screen shows and the requests it posted, read back through
 * posted and waitForPosts.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.wss.R;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MessagesTest extends AppTestBase {

	@Test
	public void messagesAreListedRefreshedAndOpenedByPushType() throws Exception {
		MainActivity main = signIn();
		MsgAty screen = next(openTile(main, 0), MsgAty.class);
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		// The signed-in account starts with five messages in the list.
		assertEquals(5, list.getCount());

		publish("message", "{\"id\": \"1010\", \"studentId\": \"21\", \"content\": \"Typhoon signal 8: school is closed\","
				+ " \"pushType\": \"5\", \"refId\": \"0\", \"publishDate\": \"{d:0} 07:00:00\", \"groupName\": \"3A\","
				+ " \"m2sStatus\": \"0\", \"sender\": \"Principal\"}");
		// onRefresh is called on the fragment directly instead of through a swipe gesture. The
		// main looper is then idled so that queued UI work runs before the count is polled below.
		MsgFragment fragment = (MsgFragment) screen.getSupportFragmentManager().findFragmentById(R.id.msg_container);
		fragment.onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 6;
			}
		});
		// The newly published message sorts to the top, so position 0 holds it.
		assertEquals("Typhoon signal 8: school is closed", ((Map) list.getItemAtPosition(0)).get("ItemTitle"));
		assertEquals("" + R.drawable.ksirc, ((Map) list.getItemAtPosition(0)).get("icon"));

		// One expected screen for each list row, top to bottom. Row 0 is the new message, and it
		// opens MsgDetailAty like the last row.
		String[] screens = { MsgDetailAty.class.getName(), AttAty.class.getName(), LveAty.class.getName(),
				HwkAty.class.getName(), NtcDetailAty.class.getName(), MsgDetailAty.class.getName() };
		for (int i = 0; i < screens.length; i++) {
			shadowOf(list).performItemClick(i);
			// getNextStartedActivity removes the intent it returns, so each click's intent is
			// checked before the next click.
			Intent opened = shadowOf(screen).getNextStartedActivity();
			assertEquals(screens[i], opened.getComponent().getClassName());
		}
		// Row 4 opens NtcDetailAty, and its intent carries 100021 as the id extra.
		shadowOf(list).performItemClick(4);
		assertEquals("100021", shadowOf(screen).getNextStartedActivity().getStringExtra("id"));
	}

	/**
	 * There is no assertion: the test passes as long as a refresh started before the screen is
	 * destroyed can end without throwing. fetched counts the earlier getNew5 posts, so the waits
	 * below pick out first the fetch from opening the screen and then the fetch from the refresh.
	 */
	@Test
	public void aRefreshEndingAfterTheScreenIsLeftShowsNothing() throws Exception {
		MainActivity main = signIn();
		int fetched = posted("message/getNew5").length();
		ActivityController<MsgAty> screen = Robolectric.buildActivity(MsgAty.class,
				shadowOf(openTile(main, 0)).getNextStartedActivity()).setup();
		waitForPosts("message/getNew5", fetched + 1);
		Thread.sleep(300);
		waitForLayout();

		publish("message", "{\"id\": \"1010\", \"studentId\": \"21\", \"content\": \"Typhoon signal 8: school is closed\","
				+ " \"pushType\": \"5\", \"refId\": \"0\", \"publishDate\": \"{d:0} 07:00:00\", \"groupName\": \"3A\","
				+ " \"m2sStatus\": \"0\", \"sender\": \"Principal\"}");
		((MsgFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.msg_container)).onRefresh();
		// The screen is torn down before the refresh's post is awaited, so the refresh ends after
		// the views are gone.
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitForPosts("message/getNew5", fetched + 2);
		Thread.sleep(300);
		waitForLayout();
	}

	@Test
	public void aMessageDetailIsShownAndMarkedRead() throws Exception {
		signIn();
		MsgDetailAty detail = Robolectric.buildActivity(MsgDetailAty.class,
				new Intent().putExtra("id", "1001")).setup().get();
		assertEquals("School picnic on Friday: please bring a hat.",
				((TextView) detail.findViewById(R.id.ItemTitle)).getText().toString());
		assertEquals("School office", ((TextView) detail.findViewById(R.id.sender)).getText().toString());
		// Opening the detail changes the stored m2sStatus to 4 and posts updateIsRead with the
		// message's id.
		assertEquals("4", Config.getConfig().getMsgMgr().getMessage("1001").get("m2sStatus"));
		waitForPosts("message/updateIsRead", 1);
		assertEquals("1001", posted("message/updateIsRead").getJSONObject(0).getString("messageId"));
	}
}
