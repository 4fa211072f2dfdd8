/*
 * Stand-in, just large enough for c.java of the first commit to compile (see a.java).
 */
package com.tencent.android.tpush.service.b;

class b {
	Object b;
	Object c;
	Object d;
}
