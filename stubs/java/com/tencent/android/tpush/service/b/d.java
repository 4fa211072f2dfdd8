/*
 * Stand-in, just large enough for e.java of the first commit to compile (see a.java).
 */
package com.tencent.android.tpush.service.b;

class d {
	Object a;
	Object b;
}
