/*
 * Shows a fixed site in a WebView with a plain GET and sends no user or student data, unlike the
 * portal screens. The defaults and clients are set before loadUrl so they apply to the first page.
 */
package hk.dorlatra;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.dorlatra.classes.SaWebChromeClient;
import hk.dorlatra.parent.wss.R;

public class WebviewWebsite extends ModuleAty {

	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String wsUrl;

		currentAty = "WebsiteAty";
		setContentView(R.layout.activity_webview);
		mWebView = (WebView) findViewById(R.id.webView);
		setUpWebViewDefaults(mWebView);
		mWebView.setWebViewClient(new myWebClient());
		mWebView.setWebChromeClient(new SaWebChromeClient(this,
				getString(R.string.info)));
		wsUrl = "http://www.school-b.example/";
		mWebView.loadUrl(wsUrl);
	}

	/**
	 * Setting a WebViewClient keeps link navigation inside this WebView instead of handing links
	 * off.
	 */
	public class myWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}
}
