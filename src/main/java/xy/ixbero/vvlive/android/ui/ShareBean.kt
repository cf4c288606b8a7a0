package xy.ixbero.vvlive.android.ui

import com.google.gson.annotations.SerializedName

/*
"title": 分享标题
"description": 分享描述
"imageUrl": 网络分享图片
"url": 分享的url
*/
data class ShareBean(
    @SerializedName("title") val title: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("imageUrl") val imageUrl: String? = null, //网络图片路径
    @SerializedName("url") val url: String = "",
    @Transient val weiboShare: ShareBean? = null

)
