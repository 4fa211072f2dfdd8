/*
 * Shows a portal page in a WebView by POSTing the user's phone number, user id and current student
 * id from the shared config. The layout must be set before findViewById can return the WebView,
 * and the defaults and clients are applied before postUrl so they take effect on the first load.
 */
package hk.dorlatra;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.dorlatra.classes.SaWebChromeClient;
import hk.dorlatra.parent.wss.R;

import org.apache.http.util.EncodingUtils;

public class WebviewCalendar extends ModuleAty {

	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String wsUrl, postData;

		currentAty = "CalAty";
		setContentView(R.layout.activity_webview);
		mWebView = (WebView) findViewById(R.id.webView);
		setUpWebViewDefaults(mWebView);
		mWebView.setWebViewClient(new myWebClient());
		mWebView.setWebChromeClient(new SaWebChromeClient(this,
				getString(R.string.info)));
		wsUrl = "https://portal.school-a.example/app/appMobile.php?flag=CAL";
		postData = "phoneID=" + cfg.getUserMgr().getTel() + "&userID="
				+ cfg.getUserMgr().getId() + "&stuID="
				+ cfg.getStudentMgr().getId();
		mWebView.postUrl(wsUrl, EncodingUtils.getBytes(postData, "BASE64"));
	}

	/**
	 * With a WebViewClient set, links open inside this WebView; onPageFinished adds nothing beyond
	 * the default.
	 */
	public class myWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}
}
