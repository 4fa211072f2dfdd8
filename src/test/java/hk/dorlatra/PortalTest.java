/*
 * Tests that the portal tiles open web screens that post the signed-in phone, user and student ids
 * to the school portal. They also check that a page's JavaScript alert becomes a native dialog.
 * PostRecordingWebView is installed as the WebView shadow for every test here, so the posted URL
 * and body can be read back.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import hk.dorlatra.parent.wss.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = PortalTest.PostRecordingWebView.class)
public class PortalTest extends AppTestBase {
	static final String PORTAL = "https://portal.school-a.example/app/appMobile.php";

	/** Robolectric's WebView keeps no record of postUrl; this one does. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		String postedUrl;
		String postedData;
		/**
		 * This field is static, so it holds the value from the last call on any WebView rather
		 * than one value for each instance.
		 */
		static boolean debugging;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			// The bytes are decoded with the platform default charset, and the expected body is
			// plain ASCII.
			postedData = new String(postData);
		}

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			debugging = enabled;
		}
	}

	static WebView open(MainActivity main, int tile) throws Exception {
		Intent intent = shadowOf(openTile(main, tile)).getNextStartedActivity();
		// The activity class is taken from the tile's intent, so one helper serves every tile
		// whatever screen it starts.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (WebView) Robolectric.buildActivity(type, intent).setup().get().findViewById(R.id.webView);
	}

	@Test
	public void eachPortalTilePostsThePhoneUserAndStudentIds() throws Exception {
		MainActivity main = signIn();
		int[] tiles = { 2, 3, 4, 5, 7, 8 };
		// The pages are paired by index with tiles, and tile 7 posts to the bare portal URL. Tile
		// 6 loads another site by URL instead of posting, so it is checked separately.
		String[] pages = { "?flag=HW", "?flag=IO", "?flag=ACT", "?flag=FOCUS", "", "?flag=CAL" };
		for (int i = 0; i < tiles.length; i++) {
			PostRecordingWebView web = Shadow.extract(open(main, tiles[i]));
			assertEquals(PORTAL + pages[i], web.postedUrl);
			assertEquals("phoneID=91234567&userID=11&stuID=21", web.postedData);
		}
		assertEquals("http://www.school-b.example/", shadowOf(open(main, 6)).getLastLoadedUrl());
		assertFalse("remote debugging in a release build", PostRecordingWebView.debugging);
	}

	@Test
	public void aPagesAlertShowsInADialogTitledInfo() throws Exception {
		WebView web = open(signIn(), 4);
		final boolean[] confirmed = { false };
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
				confirmed[0] = result.getResult();
			}
		});
		// onJsAlert must return true, taking over the alert, and show a dialog. Pressing the
		// positive button must confirm the JsResult, which the receiver records.
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, PORTAL, "Your form is saved", result));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Info", shadowOf(dialog).getTitle().toString());
		assertEquals("Your form is saved", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForLayout();
		assertTrue(confirmed[0]);
	}
}
