/*
 * Stand-in for the XG push SDK (not served by any registry here): a notification that was shown.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult extends XGPushTextMessage {
	public XGPushShowedResult(String title, String content, String customContent) {
		super(title, content, customContent);
	}
}
