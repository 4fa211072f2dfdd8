/*
 * Tests of push handling: the token posts made after signing in, GCM broadcasts handled by
 * GcmIntentService, and XG notification broadcasts. Each push case publishes a notice and delivers
 * a broadcast. It then checks that Config holds the push bundle, that the notice reaches the
 * notice manager and, for GCM, which notification is shown. waitForNotice polls the notice manager
 * until the id appears.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushConfig;

import hk.dorlatra.classes.Config;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTestBase {
	/**
	 * This is the notice record the push tests publish, so that a refresh set off by the push can
	 * fetch it.
	 */
	static final String TYPHOON = "{\"id\": \"500021\", \"groupName\": \"3A\", \"studentId\": \"21\", \"title\": \"Typhoon\","
			+ " \"content\": \"<p>Stay at home.</p>\", \"code\": \"N5\", \"fileName\": \"\", \"attachment\": \"\","
			+ " \"attachmentPath\": \"\", \"attachmentUrl\": \"\", \"publishDate\": \"{d:0} 07:00:00\", \"signDate\": \"\","
			+ " \"n2sStatus\": \"0\", \"n2sUpdated\": \"0\", \"expiryDate\": \"{d:3}\", \"expire\": \"0\", \"needReply\": \"0\","
			+ " \"noticeFieldAnswer\": \"[]\", \"sender\": \"Principal\", \"attachments\": \"\"}";

	static void waitForNotice(final String id) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Config.getConfig().getNtcMgr().getNotice(id) != null;
			}
		});
	}

	@Test
	public void afterTheSyncEachPushTokenReachesTheServerOnce() throws Exception {
		signIn();
		// The short sleep lets the registration posts finish. Exactly two are expected: the XG
		// token first, then the GCM token, which GoogleCloudMessaging.register prefixes with gcm-.
		Thread.sleep(300);
		JSONArray posts = posted("device/updateRegistrationId");
		assertEquals(2, posts.length());
		assertEquals(XGPushConfig.getToken(RuntimeEnvironment.getApplication()), posts.getJSONObject(0).getString("registrationId"));
		assertTrue(posts.getJSONObject(1).getString("registrationId").startsWith("gcm-"));
	}

	@Test
	public void aGcmMessageRefreshesTheNoticesAndNotifies() throws Exception {
		signIn();
		publish("notice", TYPHOON);
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		// Each pass sets the running process list before the broadcast. With the system UI process
		// listed, the notification opens MainActivity. After processName changes at the end of the
		// first pass, the second notification opens NtcAty.
		process.processName = "com.android.systemui";
		String[] opened = { MainActivity.class.getName(), NtcAty.class.getName() };
		for (String screen : opened) {
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("pushType", "2")
					.putExtra("payload", "5").putExtra("pushMsg", "New notice: Typhoon"));
			waitForLayout();
			// The receiver only starts the service, and Robolectric records the start without
			// running it. onHandleIntent is therefore called here on a built service.
			Intent service = shadowOf(app).getNextStartedService();
			Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onHandleIntent(service);

			assertEquals("5", Config.getConfig().getPushMsgBundle().getString("payload"));
			waitForNotice("500021");
			NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// Both passes look up the notification under the same id, Config.GCM_NOTIFICATION_ID.
			Notification shown = shadowOf(notifications).getNotification(Config.GCM_NOTIFICATION_ID);
			assertEquals("New notice: Typhoon", shadowOf(shown).getContentText());
			assertEquals(screen, shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
			process.processName = "dreamak.schoolapp";
		}
	}

	@Test
	public void aSendErrorWithNoPushTypeRefreshesTheMessages() throws Exception {
		signIn();
		int fetched = posted("message/getNew5").length();
		Application app = RuntimeEnvironment.getApplication();
		// The intent has no pushType, only a message_type of send_error. The service must still
		// start a new message fetch, which shows up as one more getNew5 post.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "send_error"));
		waitForLayout();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onHandleIntent(service);
		waitForPosts("message/getNew5", fetched + 1);
	}

	@Test
	public void anXgShownNotificationReachesSchoolAppReceiver() throws Exception {
		signIn();
		publish("notice", TYPHOON);
		// XG delivers the push fields as a JSON string in custom_content, where GCM uses separate
		// extras. The receiver must still store payload 5 in the push bundle.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_SHOWED)
				.putExtra("title", "Typhoon").putExtra("custom_content", "{\"pushType\": \"2\", \"payload\": \"5\"}"));
		waitForLayout();
		assertEquals("5", Config.getConfig().getPushMsgBundle().getString("payload"));
		waitForNotice("500021");
	}
}
