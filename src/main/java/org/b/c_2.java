/*
 * Receiver of subscription, value, error and completion signals, as b_2 calls them.
 */
package org.b;

public interface c_2<T> {
   void a(Throwable error);

   void a(d_2 subscription);

   void b_(T value);

   void t_();
}
