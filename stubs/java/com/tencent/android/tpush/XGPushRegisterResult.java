/*
 * Stand-in for the XG push SDK (not served by any registry here): the token a registration gave.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
	private String token;

	public XGPushRegisterResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
