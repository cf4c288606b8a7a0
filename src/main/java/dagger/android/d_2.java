/*
 * Generic factory holding a provider of a map from classes to per-class providers; each call to a
 * reads the map via b on that provider and wraps it in a new c_2, b delegates to a, and the static
 * a wraps a supplied map directly.
 */
package dagger.android;

import java.util.Map;

public final class d_2<T> implements dagger.a.c_2 {

    private javax.a.a_2<Map<Class<? extends T>, javax.a.a_2<b_2.b_3<? extends T>>>> a;

    public d_2(javax.a.a_2<Map<Class<? extends T>, javax.a.a_2<b_2.b_3<? extends T>>>> a) {
        this.a = a;
    }

    @Override
    public Object b() {
        return a();
    }

    public c_2<T> a() {
        return new c_2<T>(a.b());
    }

    public static <T> c_2<T> a(
            Map<Class<? extends T>, javax.a.a_2<b_2.b_3<? extends T>>> mapOfFactories) {
        return new c_2<T>(mapOfFactories);
    }
}
