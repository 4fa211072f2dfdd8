package hk.dorlatra.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows a page's JavaScript alert as a dialog with the given title; OK closes it and confirms the
 * alert.
 */
public class SaWebChromeClient extends WebChromeClient {
	private Context ctx;
	private String title;

	public SaWebChromeClient(Context context, String title) {
		this.ctx = context;
		this.title = title;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setCancelable(false)
				.show();
		return true;
	}
}
