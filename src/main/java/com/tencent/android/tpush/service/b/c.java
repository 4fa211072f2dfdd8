/*
 * Runnable whose run calls a.a with the d, b and c fields of its owning b.
 */
package com.tencent.android.tpush.service.b;

class c implements Runnable {
   final b owner;

   c(b owner) {
      this.owner = owner;
   }

   public void run() {
      a.a(this.owner.d, this.owner.b, this.owner.c);
   }
}
