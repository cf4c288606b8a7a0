/*
 * Sets up a PayFragment: the presenter goes in through setPresenter, while the ImageLoader is
 * written straight into glide.
 */
package xy.ixbero.vvlive.android.ui.order;

import xy.ixbero.android.glide.ImageLoader;

public final class PayFragmentInjector {
	public static void injectPresenter(PayFragment mPayFragment, OrderContract2.PayPresenter presenter){
		mPayFragment.setPresenter(presenter);
	}
	public static void injectHelper(PayFragment mPayFragment, ImageLoader helper) {
		mPayFragment.glide = helper;
	}
}
