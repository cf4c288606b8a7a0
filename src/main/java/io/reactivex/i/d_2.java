/*
 * j() returns this when it is already a c_2 and otherwise wraps it in one, so repeated calls add
 * no second layer.
 */
package io.reactivex.i;

import io.reactivex.r;
import io.reactivex.w;

public abstract class d_2<T> extends r<T> implements w<T> {
   public final d_2<T> j() {
      d_2 result;
      if(this instanceof c_2) {
         result = this;
      } else {
         result = new c_2(this);
      }

      return result;
   }

   public abstract boolean i();
}
