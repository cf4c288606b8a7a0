/*
 * RecyclerView holder that keeps the icon button and title text view of one item row.
 */
package xy.ixbero.vvlive.android.ui

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

class ShareViewHolder(rootView: View, val image: ImageButton, val title: TextView) : RecyclerView.ViewHolder(rootView)
