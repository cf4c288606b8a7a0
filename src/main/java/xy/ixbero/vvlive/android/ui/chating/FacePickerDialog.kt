/*
 * This bottom dialog shows faces in a horizontally paged grid with two rows, and reports the face
 * the user taps. setFaces should be called before the dialog is shown. It pads the list to a
 * multiple of 8 with a shared placeholder and reorders each block of 8 so the grid reads row by
 * row. Each onActivityCreated sets needsLoad, and the next onResume then builds the adapter or
 * refreshes its items. Tapping a real face passes it to the listener and dismisses the dialog;
 * tapping a placeholder does nothing.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.BaseDialogFragment
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.face.cache.WebpConfig
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.view.chat.GroupSnapHelper

class FacePickerDialog : BaseDialogFragment() {

    interface OnFaceSelectedListener {
        fun onFaceSelected(face: WebpConfig)
    }


    init {
        // STYLE_NO_TITLE drops the dialog's title area.
        setStyle(STYLE_NO_TITLE, 0)
    }

    lateinit var faceList: RecyclerView

    private var adapter: FaceAdapter? = null

    private var faces: List<WebpConfig>? = null

    private var listener: OnFaceSelectedListener? = null

    /**
     * Set again in onActivityCreated and cleared in onResume, so the list reloads once per
     * activity creation instead of on every resume.
     */
    private var needsLoad = true

    /**
     * A single blank WebpConfig fills every padding slot. The adapter and click handler compare
     * items against it with == to hide them or ignore taps.
     */
    private val currentFace = WebpConfig()


    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_room_faces, container, false)
        if (view != null) {
            faceList = view.findViewById(R.id.list) as RecyclerView
        }
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Replaces the default dialog with one anchored at the bottom, using this fragment's
        // theme.
        return BottomDialog(context, theme)
    }

    fun setFaces(faces: List<WebpConfig>, onSelected: OnFaceSelectedListener?) {
        // Only the first call builds the list; later calls only replace the listener.
        if (this.faces == null) {
            val size = faces.size
            // Rounds the size up to a multiple of 8, with at least 8. For example, size 10 gives
            // 9/8*8+8 = 16, size 8 gives 8, and size 0 gives 8 slots that are all placeholders.
            val maxCount = (size - 1) / 8 * 8 + 8
            // 确保总个数为 8 的整数倍，余下的为占位符
            val source = if (maxCount != faces.size) {
                val newFaces = ArrayList<WebpConfig>(maxCount)
                newFaces.addAll(faces)
                val count = maxCount - faces.size
                for (i in 0 until  count) {
                    newFaces.add(currentFace)
                }
                newFaces
            } else {
                faces
            }

            // Every slot is pre-filled so the indexed writes below can land anywhere within the
            // list.
            val newFaces = ArrayList<WebpConfig>(source.size)
            for (i in 0 until source.size) {
                newFaces.add(currentFace)
            }

            // 每 8 个为一页，重排顺序使两行横向网格按行从左到右显示
            for ((a, img) in source.withIndex()) {
                val block = a / 8
                val blockIndex = a % 8
                // Maps index i of a block to 2i mod 8 plus 2i/8. That sends 0..3 to 0,2,4,6 and
                // 4..7 to 1,3,5,7. In a horizontal grid with two rows, even positions are the top
                // row and odd positions the bottom row, so each page reads left to right, top then
                // bottom.
                val transForm = blockIndex * 2 % 8 + blockIndex * 2 / 8
                newFaces[block * 8 + transForm] = img
            }
            this.faces = newFaces
        }
        listener = onSelected
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        needsLoad = true
    }

    override fun onResume() {
        super.onResume()
        if (needsLoad) {
            needsLoad = false
            val adapter = adapter
            if (adapter == null) {
                val context = context ?: return
                val newAdapter = FaceAdapter(context, faces)
                val layoutManager = GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false)
                faceList.layoutManager = layoutManager
                // Given 8, the same page size that setFaces pads to.
                val snapHelper = GroupSnapHelper(8)
                snapHelper.attachToRecyclerView(faceList)
                faceList.adapter = newAdapter

                this.adapter = newAdapter
            } else {
                adapter.setItems(faces)
            }
            // Each load returns to the first page.
            faceList.scrollToPosition(0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        listener = null
    }

    private inner class FaceAdapter(ctx: Context, list: List<WebpConfig>?) : BaseRecyclerAdapter<WebpConfig, RecyclerView.ViewHolder>(ctx, list) {
        private val imageLoader: ImageLoader = AppComponentHolder.appc.getGlideRequests()


        private fun bindFace(holder: FaceViewHolder, position: Int) {
            val face = getItem(position) ?: return
            // Placeholders stay INVISIBLE rather than GONE, so they still hold their grid cell.
            if (face == currentFace) {
                holder.itemView.visibility = View.INVISIBLE
            } else {
                holder.itemView.visibility = View.VISIBLE
                holder.name.text = face.name

                // The preview file is used when present, with animFile as the fallback. The image
                // loads at 56 dp square, matching the view's size.
                val fromFile = face.preFile ?: face.animFile
                imageLoader
                        .load(fromFile)
                        .placeholder(R.drawable.ic_default_pic)
                        .override(activity.dip(56), activity.dip(56))
                        .into(holder.image)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            bindFace(holder as FaceViewHolder, position)
        }

        fun createItemView(parent: ViewGroup?, viewType: Int): FaceViewHolder {
            val ui = AnkoContext.create(context, parent, false)
            with(ui) {
                verticalLayout {
                    padding = UiConfig.pageSize
                    gravity = Gravity.CENTER_HORIZONTAL
                    // Each cell is a quarter of the device width. For example, on a 1080 px screen
                    // it is 270 px, so four columns of two rows show 8 faces per page.
                    layoutParams = RecyclerView.LayoutParams(UiConfig.deviceWidth / 4, wrapContent)

                    imageView {
                        id = R.id.image
                    }.lparams(dip(56), dip(56))

                    textView {
                        id = R.id.name
                        textSize = 12f
                        textColor = Color.WHITE
                        gravity = Gravity.CENTER_HORIZONTAL
                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(4)
                    }
                }
            }
            return FaceViewHolder(ui.view)
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return createItemView(parent, viewType)
        }
    }

    private inner class FaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val image: ImageView = itemView.findViewById(R.id.image) as ImageView

        val name: TextView = itemView.findViewById(R.id.name) as TextView

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = adapterPosition
            // NO_POSITION happens while the adapter is changing; such clicks are ignored.
            if (position != RecyclerView.NO_POSITION) {
                val face = adapter?.getItem(position) ?: return
                if (face != currentFace) {
                    listener?.onFaceSelected(face)
                    // Dismisses only after a real face is delivered; placeholder taps leave the
                    // dialog open.
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    private class BottomDialog(context: Context?, theme: Int) : AppCompatDialog(context, theme) {

        /**
         * A transparent window background lets the layout's own background show.
         */
        private val background = ColorDrawable(Color.TRANSPARENT)

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            window?.let { w ->
                w.setBackgroundDrawable(background)
                // Gravity BOTTOM places the window at the foot of the screen; the next line makes
                // it full width and 255 dp tall.
                w.attributes = window.attributes.apply {
                    gravity = Gravity.BOTTOM
                }
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, w.context.dip(255))
            }
        }
    }
}
