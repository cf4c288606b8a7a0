/*
 * Wraps another d_2 so that a(disposable), a_(value), a(Throwable) and c_() reach it without
 * overlapping. A caller that finds b set while holding the lock stores the signal, built by i, in
 * the queue c and returns. The caller that set b calls the wrapped instance directly and then runs
 * b() to replay what others stored meanwhile. d marks a terminal signal; after it, later values
 * and completions are dropped, late disposables are disposed and late errors go to
 * io.reactivex.f.a_2.a.
 */
package io.reactivex.i;

import io.reactivex.d.j.i;
import io.reactivex.w;

final class c_2<T> extends d_2<T> implements io.reactivex.d.j.a_2.a_3<Object> {
   final d_2<T> a;
   boolean b;
   io.reactivex.d.j.a_2<Object> c;
   /**
    * Volatile so the unlocked pre-checks in each signal method see a terminal flag that another
    * thread set under the lock.
    */
   volatile boolean d;

   c_2(final d_2<T> actual) {
      this.a = actual;
   }

   @Override
   protected void a(w<? super T> observer) {
      this.a.c(observer);
   }

   @Override
   public void a(io.reactivex.b.b_2 disposable) {
      // Stays true when d is already set, so a disposable arriving after termination is disposed
      // rather than forwarded.
      boolean dispose = true;
      if(!this.d) {
         synchronized(this) {
            if(!this.d) {
               if(this.b) {
                  io.reactivex.d.j.a_2<Object> queue = this.c;
                  if(queue == null) {
                     queue = new io.reactivex.d.j.a_2<>(4);
                     this.c = queue;
                  }

                  queue.a(i.a(disposable));
                  return;
               }

               this.b = true;
               dispose = false;
            }
         }
      }

      if(dispose) {
         disposable.a();
      } else {
         this.a.a(disposable);
         this.b();
      }

   }

   @Override
   public void a_(T value) {
      if(!this.d) {
         synchronized(this) {
            if(this.d) {
               return;
            }

            if(this.b) {
               io.reactivex.d.j.a_2<Object> queue = this.c;
               if(queue == null) {
                  queue = new io.reactivex.d.j.a_2<>(4);
                  this.c = queue;
               }

               queue.a(i.a(value));
               return;
            }

            this.b = true;
         }

         this.a.a_(value);
         this.b();
      }
   }

   @Override
   public void a(Throwable error) {
      boolean reportToPlugins = true;
      if(this.d) {
         io.reactivex.f.a_2.a(error);
      } else {
         synchronized(this) {
            if(!this.d) {
               // Set before b is checked, so every later signal is turned away even while this
               // error is still waiting in c.
               this.d = true;
               if(this.b) {
                  io.reactivex.d.j.a_2<Object> queue = this.c;
                  if(queue == null) {
                     queue = new io.reactivex.d.j.a_2<>(4);
                     this.c = queue;
                  }

                  queue.b(i.a(error));
                  return;
               }

               reportToPlugins = false;
               this.b = true;
            }
         }

         if(reportToPlugins) {
            io.reactivex.f.a_2.a(error);
         } else {
            this.a.a(error);
         }
      }
   }

   @Override
   public void c_() {
      if(!this.d) {
         synchronized(this) {
            if(this.d) {
               return;
            }

            this.d = true;
            if(this.b) {
               io.reactivex.d.j.a_2<Object> queue = this.c;
               if(queue == null) {
                  queue = new io.reactivex.d.j.a_2<>(4);
                  this.c = queue;
               }

               queue.a(i.a());
               return;
            }

            this.b = true;
         }

         this.a.c_();
      }
   }

   /**
    * Repeats under the lock until c is found empty, and clears b only then; signals stored during
    * a replay go into a fresh c that the next pass picks up.
    */
   void b() {
      while(true) {
         io.reactivex.d.j.a_2<Object> queue;
         synchronized(this) {
            queue = this.c;
            if(queue == null) {
               this.b = false;
               return;
            }

            this.c = null;
         }

         // Hands this object to the queue, which can call back a(Object); like every direct call
         // to the wrapped instance, this runs outside the lock.
         queue.a((io.reactivex.d.j.a_2.a_3) this);
      }
   }

   @Override
   public boolean a(Object notification) {
      return i.b(notification, this.a);
   }

   @Override
   public boolean i() {
      return this.a.i();
   }
}
