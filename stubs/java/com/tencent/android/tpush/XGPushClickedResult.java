/*
 * Stand-in for the XG push SDK (not served by any registry here): a notification that was tapped.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult extends XGPushTextMessage {
	public XGPushClickedResult(String title, String content, String customContent) {
		super(title, content, customContent);
	}
}
