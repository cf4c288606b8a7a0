// Stand-in for Anko 0.10.x anko-recyclerview-v7 (org.jetbrains.anko.recyclerview.v7): the recyclerView builder.
// Written from the app's callers.
package org.jetbrains.anko.recyclerview.v7

import android.support.v7.widget.RecyclerView
import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

fun ViewManager.recyclerView(init: RecyclerView.() -> Unit = {}): RecyclerView =
        AnkoInternals.ankoView(this, 0, { RecyclerView(it) }, init)
