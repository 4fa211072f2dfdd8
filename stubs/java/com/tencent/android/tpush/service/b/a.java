/*
 * Stand-in, just large enough for c.java and e.java of the first commit to compile: the XG SDK's
 * own class of that name is not served by any registry here, and nothing in the app runs it.
 */
package com.tencent.android.tpush.service.b;

class a {
	static void a(Object first, Object second, Object third) {
	}
}
