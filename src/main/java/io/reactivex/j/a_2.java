/*
 * Keeps one org.b.d_2 in a_5. When e_2.a accepts an incoming one in a(d_2), the count in c is read
 * and zeroed, passed to the subscription if nonzero, and d() runs, which by default calls
 * a(Long.MAX_VALUE). a() runs b.a() only when io.reactivex.d.i.f.a returns true for a_5.
 */
package io.reactivex.j;

import io.reactivex.d.a.f;
import io.reactivex.d.j.e_2;
import io.reactivex.l;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.b.d_2;

public abstract class a_2<T> implements io.reactivex.b.b_2, l<T> {
   private final AtomicReference<d_2> a_5 = new AtomicReference();
   private final f b = new f();
   private final AtomicLong c = new AtomicLong();

   @Override
   public final void a() {
      if(io.reactivex.d.i.f.a(this.a_5)) {
         this.b.a();
      }

   }

   @Override
   public final void a(d_2 subscription) {
      if(e_2.a(this.a_5, subscription, this.getClass())) {
         long requested = this.c.getAndSet(0L);
         if(requested != 0L) {
            subscription.a(requested);
         }

         this.d();
      }

   }

   protected final void a(long n) {
      io.reactivex.d.i.f.a(this.a_5, this.c, n);
   }

   protected void d() {
      this.a(Long.MAX_VALUE);
   }

   @Override
   public final boolean s_() {
      return io.reactivex.d.i.f.a(this.a_5.get());
   }
}
