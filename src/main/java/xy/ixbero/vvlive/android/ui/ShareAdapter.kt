/*
 * Builds a bottom-sheet share panel whose icon grid sends one ShareBean to WeChat chat or
 * timeline, QQ, QZone, Weibo, the clipboard or the system share chooser. The adapter creates its
 * own dialog, and that dialog's RecyclerView uses this same adapter. Each bound icon gets a click
 * listener that picks a target by list position, runs it, then hides the dialog. WeChat sends go
 * through WxAuthHelper, optionally after loading a thumbnail on a background thread. QQ and QZone
 * sends go through QqLoginManager, and Weibo sends go through WbShareHandler. Callers construct
 * the adapter and call showDialog.
 */
package xy.ixbero.vvlive.android.ui

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.share.WbShareHandler
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject

import android.graphics.Bitmap
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.*
import org.jetbrains.anko.recyclerview.v7.recyclerView
import xy.ixbero.android.social.qq.QqLoginManager
import xy.ixbero.android.util.Logger
import xy.ixbero.android.wxapi.WxAuthHelper
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.service.AppComponentHolder

class ShareAdapter(val context: Context, val shareBean: ShareBean): RecyclerView.Adapter<ShareViewHolder>() {
  /**
   * Built once at construction. Every click handler's dialog.hide() closes this same sheet that
   * showDialog opens.
   */
  val dialog = BottomSheetDialog(context).apply { setContentView(createView()) }
  /**
   * Order matters: onBindViewHolder maps positions 0 to 6 to targets by index, so reordering or
   * inserting an entry changes which action each icon triggers.
   */
  private val items = arrayListOf<ShareItem>(
      ShareItem(R.mipmap.ic_share_weixin, "微信好友"),
      ShareItem(R.mipmap.ic_share_timeline, "朋友圈"),
      ShareItem(R.mipmap.ic_share_qq, "QQ好友"),
      ShareItem(R.mipmap.ic_share_qzone, "QQ空间"),
      ShareItem(R.mipmap.ic_share_weibo, "微博"),
      ShareItem(R.mipmap.ic_share_copy, "复制链接"),
      ShareItem(R.mipmap.ic_share_more, "更多")
      )
  fun createView(): View {
    return with(AnkoContext.create(context)) {
      verticalLayout {
        textView {
          topPadding = dip(16)
          bottomPadding = dip(20)
          leftPadding = dip(12)
          textSize = 16f
          textColor = Color.DKGRAY
          text = "分享到"
        }
        recyclerView {
          adapter = this@ShareAdapter
          // With five columns, the seven items lay out as a row of five and a row of two.
          layoutManager = GridLayoutManager(context,5)
        }
      }
    }

  }

  override fun getItemCount(): Int {
    return items.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareViewHolder {
    val layout = with(AnkoContext.createReusable(context)) {
      verticalLayout {
        gravity = Gravity.CENTER_HORIZONTAL
        imageButton {
          id = R.id.image
          background = null
        }
        textView {
          id = R.id.title
          textSize = 12f
          topPadding = dip(12)
          bottomPadding = dip(32)
        }.lparams(wrapContent, wrapContent)
      }
    }
    return ShareViewHolder(layout, layout.find(R.id.image), layout.find(R.id.title))
  }

  override fun onBindViewHolder(holder: ShareViewHolder, position: Int) {
    val item = items[position]
    holder.image.imageResource = item.iconRes
    holder.title.text = item.title
    with(holder.image) {
      setOnClickListener( object: View.OnClickListener {
        override fun onClick(v: View?) {
          // Dispatch uses the position captured at bind time, not the item's contents. Any
          // position outside 0 to 6 only hides the dialog.
          when(position) {
            0 -> shareWeixin(SendMessageToWX.Req.WXSceneSession)
            1 -> shareWeixin(SendMessageToWX.Req.WXSceneTimeline)
            2 -> shareQq()
            3 -> shareQzone()
            4 -> shareWeibo()
            5 -> {
              val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
              // The clip's label is the title and its text is the url.
              val clip = ClipData
                  .newPlainText(shareBean.title, shareBean.url)
              clipboard.primaryClip = clip
              val toast = Toast.makeText(context, "已复制到粘贴板", Toast.LENGTH_SHORT)
              toast.show()
            }
            6 -> {
              val shareIntent = Intent();
              shareIntent.action = Intent.ACTION_SEND;
              shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareBean.title);
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareBean.url);
              shareIntent.type = "text/plain";
              // Lets startActivity work when the context is not an Activity.
              shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              // If starting the activity fails, the exception is only logged, and only when
              // logging is enabled. The dialog still hides.
              try {
                context.startActivity(shareIntent);
              } catch (e: Exception) {
                if (Logger.isLogEnabled()) {
                  Logger.getDefault().error(e.toString(), null)
                }
              }
            }
          }
          // Runs right after each branch returns, so it does not wait for the asynchronous WeChat
          // thumbnail load or the QQ streams.
          dialog.hide()
        }
      })
    }
  }
  fun showDialog() {
    dialog.show()
  }
  private fun shareWeixin(scene: Int) {
    // Hands the WeChat API from the app component to the helper before each send.
    WxAuthHelper.setApi(AppComponentHolder.appc.getWxApi())
    val webpage = WXWebpageObject()
    webpage.webpageUrl = shareBean.url
    val msg = WXMediaMessage(webpage)
    msg.title = shareBean.title
    msg.description = shareBean.description

    val imageUrl = shareBean.imageUrl
    // With an image, the request is sent only from ThumbCallback. That happens once the 128x128
    // bitmap loads on the io scheduler and is delivered on the main thread.
    if (!imageUrl.isNullOrEmpty()) {
      // Load a 128x128 thumbnail before sending
      AppComponentHolder.appc.getGlideRequests().asBitmap().load(imageUrl).submit(128, 128).let { Observable.fromFuture(it) }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
          .subscribe(ThumbCallback(msg, scene))
    } else {
      val req = SendMessageToWX.Req()
      req.message = msg
      req.scene = scene
      WxAuthHelper.sendReq(req)
    }
  }
  /**
   * Sets the loaded bitmap as the message thumbnail, then builds and sends the same request as the
   * no-image branch.
   */
  private class ThumbCallback(val msg: WXMediaMessage, val scene: Int): Consumer<Bitmap> {
    override fun accept(t: Bitmap) {
      msg.setThumbImage(t)
      val req = SendMessageToWX.Req()
      req.message = msg
      req.scene = scene
      WxAuthHelper.sendReq(req)
    }
  }
  private fun  shareQq() {

    QqLoginManager.init(AppComponentHolder.appc.getTencent())

    val bundle = Bundle()
    bundle.putString("title", shareBean.title)
    bundle.putString("targetUrl", shareBean.url)
    // The image list is added only when imageUrl is non-null, so an empty string is still passed.
    shareBean.imageUrl?.let {
      val arrayListOf = arrayListOf<String>(it);
      bundle.putStringArrayList("imageUrl", arrayListOf)
    }

    // When the context is not an Activity, nothing is shared, though the dialog still hides.
    // subscribe() starts the returned stream, and its results are ignored.
    if (context is Activity ) {
      QqLoginManager.shareToQQ(bundle, context)
          .subscribe()
    }
  }

  private fun shareQzone() {

    QqLoginManager.init(AppComponentHolder.appc.getTencent())

    val bundle = Bundle()
    bundle.putString("title", shareBean.title)
    bundle.putString("targetUrl", shareBean.url)
    // Same bundle layout as shareQq. Only the QqLoginManager call differs.
    shareBean.imageUrl?.let {
      val arrayListOf = arrayListOf<String>(it);
      bundle.putStringArrayList("imageUrl", arrayListOf)
    }

    if (context is Activity ) {
      QqLoginManager.shareToQzone(bundle, context)
          .subscribe()
    }
  }

  private fun shareWeibo() {
    AppComponentHolder.appc.getWeiboAuthInfo()

    // Unlike the QQ paths, this casts without checking, so it requires an Activity context.
    val activity = context as Activity
    val shareHandler = WbShareHandler(activity)
    shareHandler.registerApp()
    val message = WeiboMultiMessage()
    // Uses weiboShare when it is non-null, otherwise the bean itself.
    val share: ShareBean = shareBean.weiboShare?:shareBean
    val textObject = TextObject()
    // Title, then the description cut to 35 characters, then the link if any
    var text = share.title+"："
    // A 50-character description keeps its first 35 characters, while a 20-character one is kept
    // whole. For title "A", description "B" and url "u", the text becomes "A：B u".
    text+= share.description.let { if (it.length > 35) it.substring(0, 35) else it }
    text += if (!share.url.isNullOrEmpty()) " ${share.url}" else ""
    textObject.text = text
    message.textObject = textObject

    val imageUrl = share.imageUrl
    if (!imageUrl.isNullOrEmpty()) {
      val imageObject = ImageObject()
      // The URL string is stored as the image path unchanged.
      imageObject.imagePath = imageUrl
      message.imageObject = imageObject
    }
    shareHandler.shareMessage(message, false)
  }
}
