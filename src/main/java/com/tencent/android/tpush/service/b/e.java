/*
 * Runnable whose run calls a.a with the b and a fields of its owning d, and null.
 */
package com.tencent.android.tpush.service.b;

class e implements Runnable {
   final d owner;

   e(d owner) {
      this.owner = owner;
   }

   public void run() {
      a.a(this.owner.b, this.owner.a, null);
   }
}
