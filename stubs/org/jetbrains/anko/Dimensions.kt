// Stand-in for Anko 0.10.x dimensions (org.jetbrains.anko, anko-commons): dip/sp conversion to pixels.
// Written from the app's callers.
package org.jetbrains.anko

import android.content.Context
import android.view.View

/** [value] dp in whole pixels, from the display density. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)
fun View.dip(value: Float): Int = context.dip(value)

fun AnkoContext<*>.dip(value: Int): Int = ctx.dip(value)
fun AnkoContext<*>.dip(value: Float): Int = ctx.dip(value)
