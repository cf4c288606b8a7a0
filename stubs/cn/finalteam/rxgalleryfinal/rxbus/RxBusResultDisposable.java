// Stand-in for RxGalleryFinal's RxBusResultDisposable (cn.finalteam.rxgalleryfinal.rxbus; RxGalleryFinal is not
// served by any registry): the caller's result callback; each result goes to onEvent, an exception thrown there
// is logged. Written from the callers.
package cn.finalteam.rxgalleryfinal.rxbus;

import android.util.Log;

import io.reactivex.observers.DisposableObserver;

public abstract class RxBusResultDisposable<T> extends DisposableObserver<T> {

    protected abstract void onEvent(T event) throws Exception;

    @Override
    public void onNext(T event) {
        try {
            onEvent(event);
        } catch (Exception e) {
            onError(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        Log.e("RxGalleryFinal", "result callback failed", e);
    }

    @Override
    public void onComplete() {
    }
}
