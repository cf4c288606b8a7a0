/*
 * Wraps an org.b.c_2 so its callbacks do not overlap when signals come from several threads. A
 * caller that finds d set while locked stores the signal in e; the one that set d calls the
 * wrapped c_2 directly and afterwards drains e in a(). f_3 marks termination, and b, fixed by the
 * constructor, chooses whether a late error enters e through queue.a or queue.b. Requests and
 * cancellation bypass all of this and go straight to the subscription held in c.
 */
package io.reactivex.j;

import io.reactivex.d.i.f;
import io.reactivex.d.j.i;
import io.reactivex.l;

import org.b.c_2;
import org.b.d_2;

public final class b_2<T> implements l<T>, d_2 {
   final c_2<? super T> a;
   final boolean b;
   d_2 c;
   boolean d;
   io.reactivex.d.j.a_2<Object> e;
   volatile boolean f_3;

   public b_2(c_2<? super T> actual) {
      this(actual, false);
   }

   public b_2(c_2<? super T> actual, boolean delayError) {
      this.a = actual;
      this.b = delayError;
   }

   @Override
   public void a(long n) {
      this.c.a(n);
   }

   @Override
   public void a(d_2 subscription) {
      // Only a subscription accepted by f.a is stored, and the downstream then receives this
      // wrapper as its handle.
      if(f.a(this.c, subscription)) {
         this.c = subscription;
         this.a.a(this);
      }

   }

   @Override
   public void a(Throwable error) {
      boolean reportToPlugins = true;
      if(this.f_3) {
         io.reactivex.f.a_2.a(error);
      } else {
         synchronized(this) {
            if(!this.f_3) {
               if(this.d) {
                  // f_3 is set before queuing, so each later signal is rejected by its own
                  // unlocked or locked check.
                  this.f_3 = true;
                  io.reactivex.d.j.a_2<Object> queue = this.e;
                  if(queue == null) {
                     queue = new io.reactivex.d.j.a_2<>(4);
                     this.e = queue;
                  }

                  Object notification = i.a(error);
                  if(this.b) {
                     queue.a(notification);
                  } else {
                     queue.b(notification);
                  }
                  return;
               }

               this.f_3 = true;
               this.d = true;
               reportToPlugins = false;
            }
         }

         if(reportToPlugins) {
            io.reactivex.f.a_2.a(error);
         } else {
            this.a.a(error);
         }
      }
   }

   /**
    * Drains e repeatedly; if queue.a returns true the loop stops with d still set, otherwise d is
    * cleared only after e is found empty under the lock.
    */
   void a() {
      io.reactivex.d.j.a_2<Object> queue;
      do {
         synchronized(this) {
            queue = this.e;
            if(queue == null) {
               this.d = false;
               return;
            }

            this.e = null;
         }
      } while(!queue.a(this.a));
   }

   @Override
   public void b() {
      this.c.b();
   }

   @Override
   public void b_(T value) {
      if(!this.f_3) {
         if(value == null) {
            // A null value cancels upstream and is turned into an error through a(Throwable), so
            // the downstream never receives the null.
            this.c.b();
            this.a((Throwable)(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources.")));
         } else {
            synchronized(this) {
               if(this.f_3) {
                  return;
               }

               if(this.d) {
                  io.reactivex.d.j.a_2<Object> queue = this.e;
                  if(queue == null) {
                     queue = new io.reactivex.d.j.a_2<>(4);
                     this.e = queue;
                  }

                  queue.a(i.a(value));
                  return;
               }

               this.d = true;
            }

            this.a.b_(value);
            this.a();
         }
      }
   }

   @Override
   public void t_() {
      if(!this.f_3) {
         synchronized(this) {
            if(this.f_3) {
               return;
            }

            if(this.d) {
               io.reactivex.d.j.a_2<Object> queue = this.e;
               if(queue == null) {
                  queue = new io.reactivex.d.j.a_2<>(4);
                  this.e = queue;
               }

               queue.a(i.a());
               return;
            }

            this.f_3 = true;
            this.d = true;
         }

         this.a.t_();
      }
   }
}
