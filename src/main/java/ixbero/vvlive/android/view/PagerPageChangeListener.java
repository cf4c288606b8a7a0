/*
 * Gives ViewPager's page-change callbacks a type in this package, adding no methods.
 */
package ixbero.vvlive.android.view;

import android.support.v4.view.ViewPager;

public interface PagerPageChangeListener extends ViewPager.OnPageChangeListener {}
