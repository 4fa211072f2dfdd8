/*
 * Stand-in for the XG push SDK (not served by any registry here): the callback registerPush answers.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
