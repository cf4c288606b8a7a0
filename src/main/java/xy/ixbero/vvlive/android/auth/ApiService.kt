package xy.ixbero.vvlive.android.auth

import android.net.Uri
import b.ab
import b.w
import d.c.a_2
import d.c.c_2
import d.c.d_2
import d.c.e_2
import d.c.f
import d.c.l
import d.c.o
import d.c.q
import d.c.s
import d.c.t
import d.m
import io.reactivex.b_2
import io.reactivex.n
import io.reactivex.r
import java.io.File
import xy.ixbero.android.chat.message.CustomAction
import xy.ixbero.android.message.model.BaseMessage
import xy.ixbero.vvlive.android.model.account.LoginInfo
import xy.ixbero.vvlive.android.account.RandomKey
import xy.ixbero.vvlive.android.account.TokenBase
import xy.ixbero.vvlive.android.enums.MicInfo
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.enums.RoomNotice
import xy.ixbero.vvlive.android.enums.ShareInfo
import xy.ixbero.vvlive.android.enums.TimeSlot
import xy.ixbero.vvlive.android.gift.model.BalanceInfo
import xy.ixbero.vvlive.android.gift.model.GiftItem
import xy.ixbero.vvlive.android.message.RoomId
import xy.ixbero.vvlive.android.message.UserSign
import xy.ixbero.vvlive.android.model2.Attachment
import xy.ixbero.vvlive.android.model2.Banner
import xy.ixbero.vvlive.android.model2.BankCardInfo
import xy.ixbero.vvlive.android.model2.Category
import xy.ixbero.vvlive.android.model2.Coupon
import xy.ixbero.vvlive.android.model2.Comment
import xy.ixbero.vvlive.android.model2.Gallery
import xy.ixbero.vvlive.android.model2.Moment
import xy.ixbero.vvlive.android.model2.NamedId
import xy.ixbero.vvlive.android.model.OrderTransaction
import xy.ixbero.vvlive.android.model2.PaymentResult
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.RandomValue
import xy.ixbero.vvlive.android.model2.RechargeLimit
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.Stats
import xy.ixbero.vvlive.android.model2.Tag
import xy.ixbero.vvlive.android.model2.TalentList
import xy.ixbero.vvlive.android.model2.Transaction
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.model.UserProfile
import xy.ixbero.vvlive.android.model2.UserWithContribution
import xy.ixbero.vvlive.android.service.AppComponentHolder

interface ApiService {

  companion object

  /**
   * The account endpoints use full URLs on their own host, unlike the relative api/v1 paths
   * further down.
   */
  @o(a = "https://account.service.example/user/register")
  @e_2
  fun register(@c_2(a = "phone") phone: String, @c_2(a = "password") password: String, @c_2(a = "token") token: String): r<m<Void>>

  @o(a = "https://account.service.example/user/login/")
  @e_2
  fun login(@c_2(a = "phone") phone: String, @c_2(a = "password") password: String): r<m<Void>>

  @o(a = "https://account.service.example/user/exchangetoken/")
  fun exchangeToken(): r<TokenBase>

  @e_2
  @o(a = "https://account.service.example/qq/login")
  fun loginWithQq(@c_2(a = "access_token") accessToken: String, @c_2(a = "openid") openid: String,
      @c_2(a = "appid") appId: String): r<LoginInfo>

  @e_2
  @o(a = "https://account.service.example/weixin/login")
  fun loginWithWeixin(@c_2(a = "code") token: String, @c_2(a = "appid") appId: String): r<LoginInfo>

  /**
   * 修改密码
   *
   * @param oldPassword 原来的密码
   * @param newPassword 新密码
   */
  @o(a = "https://account.service.example/modify/password/")
  @e_2
  fun changePassword(@c_2(a = "oldpassword") oldPassword: String, @c_2(a = "newpassword") newPassword: String): r<TokenBase>

  @f(a = "https://account.service.example/send/random")
  fun sendRandomCode(@t(a = "phone") phone: String): r<RandomKey>

  @o(a = "https://account.service.example/send/verify")
  @e_2
  fun sendVerifyCode(@c_2(a = "phone") phone: String, @c_2(a = "random") random: String, @c_2(a = "type") type: String): b_2

  @o(a = "https://account.service.example/phone/verify")
  @e_2
  fun verifyPhone(@c_2(a = "phone") phone: String, @c_2(a = "code") code: String): b_2

  @e_2
  @o(a = "https://account.service.example/reset/password/")
  fun resetPassword(@c_2(a = "phone") phone: String, @c_2(a = "newpassword") newPassword: String): b_2

  /**
   * Full URL on a host separate from both the account endpoints and the relative paths.
   */
  @f(a = "https://adt.service.example/api/v1/user/a")
  fun trackUser(@t(a = "m") action: String, @t(a = "i") androidId: String, @t(a = "aid") userId: String): b_2

  @o(a = "api/v1/order/comment")
  @e_2
  fun submitOrderComment(@c_2(a = "id") id: String, @c_2(a = "rating") rating: Int, @c_2(a = "comment") comment: String): b_2

  @o(a = "api/v1/wallet/setcard")
  @e_2
  fun setBankCard(@c_2(a = "bank") bankName: String, @c_2(a = "city") city: String,
      @c_2(a = "branch") symbol: String, @c_2(a = "cardnum") cardNumber: String, @c_2(a = "verifycode") code: String): b_2

  @o(a = "api/v1/order/flow/{cmd}")
  fun sendOrderFlow(@s(a = "cmd") cmd: String, @a_2 request: ParamMap): b_2

  @o(a = "api/v1/post/togglelike")
  @e_2
  fun togglePostLike(@c_2(a = "id") id: String): r<Stats>

  @o(a = "api/v1/chatroom/open")
  @e_2
  fun openChatroom(@c_2(a = "name") name: String, @c_2(a = "roomtype") roomType: String): r<Room>

  @o(a = "api/v1/activity/join")
  @e_2
  fun joinActivity(@c_2(a = "code") code: String): n<CustomAction>

  @o(a = "api/v1/chatroom/info")
  @e_2
  fun getChatroomInfo(@c_2(a = "id") id: String): r<Room>

  @o(a = "api/v1/chatroom/checkpassword")
  @e_2
  fun checkChatroomPassword(@c_2(a = "id") id: String, @c_2(a = "password") password: String): b_2

  @o(a = "api/v1/chatroom/users")
  @e_2
  fun getChatroomUsers(@c_2(a = "id") id: String, @c_2(a = "cursor") cursor: String): r<CursorPage<User>>

  @o(a = "api/v1/chatroom/adminlist")
  @e_2
  fun getChatroomAdmins(@c_2(a = "id") id: String): r<List<TimeSlot>>

  @o(a = "api/v1/chatroom/join")
  @e_2
  fun joinChatroom(@c_2(a = "id") id: String, @c_2(a = "password") password: String): r<Room>

  @o(a = "api/v1/chatroom/opened")
  @e_2
  fun getOpenedChatroom(@c_2(a = "id") id: String): r<Room>

  @o(a = "api/v1/user/inchatroom")
  @e_2
  fun getUserChatroom(@c_2(a = "userid") id: String): r<Room>

  @o(a = "api/v1/chatroom/changename")
  @e_2
  fun changeChatroomName(@c_2(a = "seq") seq: Int, @c_2(a = "id") id: String, @c_2(a = "name") newName: String, @c_2(a = "roomtype") roomType: String): r<BaseMessage>

  @o(a = "api/v1/chatroom/changenotice")
  @e_2
  fun changeNotice(@c_2(a = "seq") seq: Int, @c_2(a = "id") id: String, @c_2(a = "notice") notice: String): r<BaseMessage>

  @o(a = "api/v1/chatroom/lock")
  @e_2
  fun lockChatroom(@c_2(a = "seq") seq: Int, @c_2(a = "id") id: String, @c_2(a = "password") password: String): r<BaseMessage>

  @o(a = "api/v1/chatroom/changemicstatus")
  @e_2
  fun changeMicStatus(@c_2(a = "seq") seq: Int, @c_2(a = "id") id: String, @c_2(a = "mic_id") positionId: String,
      @c_2(a = "status") type: Int, @c_2(a = "ismuted") mute: Int): r<BaseMessage>

  @o(a = "api/v1/chatroom/getmic")
  @e_2
  fun getMic(@c_2(a = "seq") seq: Int, @c_2(a = "id") id: String, @c_2(a = "mic_id") positionId: String): r<MicInfo>

  @o(a = "api/v1/chatroom/grantadmin")
  @e_2
  fun grantAdmin(@c_2(a = "seq") seq: Int, @c_2(a = "id") id: String, @c_2(a = "user_id") userId: String,
      @c_2(a = "type") type: Int, @c_2(a = "time") time: Long?): r<BaseMessage>

  @o(a = "api/v1/chatroom/givemic")
  @e_2
  fun giveMic(@c_2(a = "seq") seq: Int, @c_2(a = "id") id: String, @c_2(a = "mic_id") positionId: String, @c_2(a = "user_id") userId: String): r<BaseMessage>

  @o(a = "api/v1/chatroom/kickuser")
  @e_2
  fun kickUser(@c_2(a = "seq") seq: Int, @c_2(a = "id") id: String, @c_2(a = "user_id") userId: String): r<BaseMessage>

  /**
   * Leaving out timespan or limit still sends the field, with the value 0.
   */
  @o(a = "api/v1/chatroom/charmranklist")
  @e_2
  fun getCharmrankList(@c_2(a = "id") id: String, @c_2(a = "timespan") timespan: Int = 0, @c_2(a = "limit") limit: Int = 0): r<List<UserWithContribution>>

  /**
   * Same defaults as getCharmrankList; an omitted timespan or limit goes out as 0.
   */
  @o(a = "api/v1/chatroom/contributionlist")
  @e_2
  fun getContributionList(@c_2(a = "id") id: String, @c_2(a = "timespan") timespan: Int = 0, @c_2(a = "limit") limit: Int = 0): r<List<UserWithContribution>>

  @o(a = "api/v1/gift/send")
  @e_2
  fun sendGift(@c_2(a = "roomid") roomId: String, @c_2(a = "giftid") giftId: String, @c_2(a = "receiverid") receiverId: String,
      @c_2(a = "count") quantity: Int, @c_2(a = "parcelid") parcelId: String): r<BalanceInfo>

  @o(a = "api/v1/chatroom/playrandomgame")
  @e_2
  fun playRandomGame(@c_2(a = "id") id: String, @c_2(a = "game") gameId: Int): r<RandomValue>

  @o(a = "api/v1/chatroom/close")
  @e_2
  fun closeChatroom(@c_2(a = "seq") seq: Int, @c_2(a = "id") id: String): b_2

  @o(a = "api/v1/chatroom/takemic")
  @e_2
  fun takeMic(@c_2(a = "seq") seq: Int, @c_2(a = "id") id: String, @c_2(a = "mic_id") positionId: String): r<BaseMessage>

  @o(a = "api/v1/chatroom/dropmic")
  @e_2
  fun dropMic(@c_2(a = "seq") seq: Int, @c_2(a = "id") id: String, @c_2(a = "mic_id") positionId: String): r<BaseMessage>

  @o(a = "api/v1/chatroom/leave")
  @e_2
  fun leaveChatroom(@c_2(a = "seq") seq: Int, @c_2(a = "id") id: String): b_2

  @o(a = "api/v1/chatroom/micwaitqueue")
  @e_2
  fun getMicWaitQueue(@c_2(a = "id") id: String): r<List<User>>

  @o(a = "api/v1/chatroom/cancelmicwait")
  @e_2
  fun cancelMicWait(@c_2(a = "id") id: String, @c_2(a = "userid") userId: String): b_2

  @o(a = "api/v1/chatroom/heartbeat")
  @e_2
  fun sendHeartbeat(@c_2(a = "id") id: String, @c_2(a = "mic_id") micId: String): b_2

  @o(a = "api/v1/chatroom/systemnotices")
  fun getSystemNotices(): r<List<RoomNotice>>

  @o(a = "api/v1/user/recommendfollowlist")
  @e_2
  fun getRecommendFollowList(@c_2(a = "position") position: String, @c_2(a = "limit") limit: Int): r<List<User>>

  @o(a = "api/v1/banner/list")
  @e_2
  fun getBannerList(@c_2(a = "position") position: String, @c_2(a = "limit") limit: Int): r<List<Banner>>

  @o(a = "api/v1/chatroom/list")
  @e_2
  fun getChatroomList(@c_2(a = "cursor") cursor: String): r<CursorPage<Room>>

  @o(a = "api/v1/chatroom/recommend")
  @e_2
  fun getRecommendChatrooms(@c_2(a = "key") gpsData: String, @c_2(a = "cursor") cursor: String): r<CursorPage<Room>>

  @o(a = "api/v1/user/chatroom")
  fun getMyChatroom(): r<Room>

  @f(a = "api/v1/user/fanlist")
  fun getFanList(@t(a = "cursor") cursor: String): r<CursorPage<User>>

  @o(a = "api/v1/talent/apply")
  @e_2
  fun applyTalent(@d_2 fields: ParamMap): b_2

  @o(a = "api/v1/chatroom/random")
  fun getRandomChatroom(): r<Room>

  @o(a = "api/v1/wallet/withdraw")
  @e_2
  fun withdraw(@c_2(a = "account") account: Int, @c_2(a = "amount") amount: Int): b_2

  @f(a = "api/v1/neighbors/user")
  fun getNeighborUsers(@t(a = "cursor") cursor: String, @t(a = "latitude") latitude: String,
      @t(a = "longitude") longitude: String, @t(a = "gender") gender: Int): r<CursorPage<User>>

  @o(a = "api/v1/share/liveroom")
  @e_2
  fun shareLiveRoom(@c_2(a = "id") roomId: String, @c_2(a = "platform") platform: String): r<ShareInfo>

  @o(a = "api/v1/share/post")
  @e_2
  fun sharePost(@c_2(a = "id") postId: String, @c_2(a = "platform") platform: String): r<ShareInfo>

  @o(a = "api/v1/realman/verify")
  @e_2
  fun verifyRealName(@c_2(a = "realname") realName: String, @c_2(a = "idnum") id: String,
      @c_2(a = "frontimageid") frontImageId: String, @c_2(a = "backimageid") backImageId: String): b_2

  @e_2
  @o(a = "api/v1/comment/list")
  fun getCommentList(@c_2(a = "type") type: String, @c_2(a = "id") objId: String,
      @c_2(a = "sort") sort: String, @c_2(a = "page") page: Int): r<PageResult<Moment>>

  @e_2
  @o(a = "api/v1/comment/togglelike")
  fun toggleCommentLike(@c_2(a = "id") id: String): r<Stats>

  @o(a = "api/v1/coupon/list")
  @e_2
  fun getCouponList(@c_2(a = "type") type: Int, @c_2(a = "page") page: Int): r<PageResult<Coupon>>

  @o(a = "api/v1/wallet/topup")
  @e_2
  fun topUpWallet(@c_2(a = "account") account: Int, @c_2(a = "amount") amount: Int, @c_2(a = "paychannel") paychannel: Int): r<PaymentResult>

  @e_2
  @o(a = "api/v1/comment/delete")
  fun deleteComment(@c_2(a = "id") id: String): b_2

  @e_2
  @o(a = "api/v1/post/delete")
  fun deletePost(@c_2(a = "id") id: String): b_2

  @o(a = "api/v1/file/upload")
  @l
  fun uploadFile(@q filePart: w.b_2): r<Attachment>

  @f(a = "api/v1/viplevels/list")
  fun getVipLevels(): r<List<Int>>

  @f(a = "api/v1/gift/list")
  fun getGiftList(): r<List<GiftItem>>

  @o(a = "api/v1/chatroom/roomtypes")
  fun getRoomTypes(): r<List<Room.RoomType>>

  @f(a = "api/v1/service/typelist")
  fun getServiceTypes(): r<List<Category>>

  @f(a = "api/v1/post/taglist")
  fun getPostTags(): r<List<Tag>>

  @o(a = "api/v1/post/add")
  fun addPost(@a_2 fields: ParamMap): r<Post>

  @o(a = "api/v1/comment/add")
  fun addComment(@a_2 fields: ParamMap): r<Moment>

  @o(a = "api/v1/post/counters")
  @e_2
  fun getPostCounters(@c_2(a = "id") id: String): r<Stats>

  @o(a = "api/v1/post/detail")
  @e_2
  fun getPostDetail(@c_2(a = "id") id: String): r<Post>

  @o(a = "api/v1/post/list")
  @e_2
  fun getPostList(@c_2(a = "type") type: String, @c_2(a = "cursor") cursor: String, @c_2(a = "direction") direction: Int,
    @c_2(a = "limit") limit: Int, @c_2(a = "tag") tag:String, @c_2(a = "id") id:String): r<CursorPage<Post>>

  @o(a = "api/v1/coupon/available")
  fun getAvailableCoupons(@a_2 fields: ParamMap): r<PageResult<Coupon>>

  @f(a = "api/v1/user/followlist")
  fun getFollowList(): r<List<UserProfile>>

  @e_2
  @o(a = "api/v1/add/followlist")
  fun followUser(@c_2(a = "followuserid") userId: String): b_2

  @e_2
  @o(a = "api/v1/add/unfollowlist")
  fun unfollowUser(@c_2(a = "unfollowuserid") userId: String): b_2

  @f(a = "api/v1/user/blacklist")
  fun getBlacklist(): r<List<UserProfile>>

  @e_2
  @o(a = "api/v1/add/blacklist")
  fun addToBlacklist(@c_2(a = "blacklistuserid") userId: String): b_2

  @e_2
  @o(a = "api/v1/add/unblacklist")
  fun removeFromBlacklist(@c_2(a = "unblacklistuserid") userId: String): b_2

  @f(a = "api/v1/im/usersig")
  fun getUserSig(): r<UserSign>

  @o(a = "api/v1/order/placeorder")
  fun placeOrder(@a_2 obj: ParamMap): r<OrderTransaction>

  @o(a = "api/v1/order/detail")
  fun getOrderDetail(@a_2 obj: ParamMap): r<ServiceOrder>

  @o(a = "api/v1/order/addorder")
  @e_2
  fun addOrder(@c_2(a = "id") orderId: String, @c_2(a = "quantity") quantity: Int): r<OrderTransaction>

  @o(a = "api/v1/order/prepare")
  @e_2
  fun prepareOrder(@c_2(a = "service_id") serviceId: String): b_2

  @o(a = "api/v1/modify/userinfo")
  fun modifyUserInfo(@a_2 info: ParamMap): b_2

  @f(a = "api/v1/im/roomnum")
  fun getRoomNumber(): r<RoomId>

  /**
   * Same path as getUserInfo, only without the userid field.
   */
  @f(a = "api/v1/user/info")
  fun getMyUserInfo(): r<User>

  @f(a = "api/v1/user/info")
  fun getUserInfo(@t(a = "userid") id: String): r<User>

  @o(a = "api/v1/order/list")
  fun getOrderList(@a_2 obj: ParamMap): r<PageResult<ServiceOrder>>

  @o(a = "api/v1/order/servlist")
  fun getOrderServiceList(@a_2 obj: ParamMap): r<PageResult<ServiceOrder>>

  @o(a = "api/v1/order/active")
  @e_2
  fun activateOrder(@c_2(a = "id")orderId: String):r<ServiceOrder>

  @f(a = "api/v1/guide")
  fun getGuide(@t(a = "cursor") cursor: String): r<CursorPage<ServiceItem>>

  @f(a = "api/v1/service/detail")
  fun getServiceDetail(@t(a = "serviceid") id: String): r<ServiceItem>

  @f(a = "api/v1/service/commentlist")
  fun getServiceComments(@t(a = "serviceid") serviceId: String, @t(a = "cursor") cursor: String): r<CursorPage<Comment>>

  @f(a = "api/v1/service/list")
  fun getServiceListByType(@t(a = "typeid") typeId: String, @t(a = "cursor") cursor: String): r<CursorPage<ServiceItem>>

  @f(a = "api/v1/user/servicelist")
  fun getUserServices(@t(a = "userid") userId: String): r<List<ServiceItem>>

  @f(a = "api/v1/search/user")
  fun searchUsers(@t(a = "searchcontent") content: String, @t(a = "cursor") cursor: String): r<CursorPage<User>>

  @f(a = "api/v1/talent/info")
  fun getTalentInfo(@t(a = "id") id: String): r<Gallery>

  @f(a = "api/v1/talent/list")
  fun getTalentList(): r<TalentList>

  @o(a = "api/v1/wallet/bankcard")
  fun getBankCard(): r<BankCardInfo>

  @o(a = "api/v1/wallet/list")
  @e_2
  fun getWalletList(@c_2(a = "account") account: Int, @c_2(a = "page") page: Int): r<PageResult<Transaction>>

  @o(a = "api/v1/wallet/charmtickettormb")
  fun exchangeCharmTicket(): r<RechargeLimit>

  @o(a = "api/v1/wallet/verifycode")
  fun getWalletVerifyCode(): b_2

  @f(a = "api/v1/report/reasons")
  fun getReportReasons(): r<List<NamedId>>

  @o(a = "api/v1/report/add")
  fun addReport(@a_2 request: ParamMap): b_2

  @o(a = "api/v1/pay/paychannel")
  fun getPayChannel(@a_2 request: ParamMap): r<PaymentResult>

  @o(a = "api/v1/pay/unsetchannel")
  fun unsetPayChannel(@a_2 request: ParamMap): b_2

  // Other APIs
  @f(a = "api/v1/im/makecall")
  fun makeCall(@t(a = "uid") userId: String, @t(a = "type") type: Int, @t(a = "roomid") roomId: Int,
      @t(a = "magic") magic: String, @t(a = "orderid") orderId: String): b_2

  /**
   * Starts with capacity 8, so at the default load factor of 0.75 it holds 6 entries before
   * resizing. Requests such as UserInfoRequest can put in more.
   */
  class ParamMap : HashMap<String, Any>(8) {

    /**
     * A null value leaves the map unchanged, including any earlier entry under the same key, so an
     * explicit null can never be sent this way. A non-null value replaces any earlier entry.
     */
    fun putIfNotNull(key: String, value: Any?) {
      if (value != null) {
        put(key, value)
      }
    }
  }

  /**
   * id is non-null, so toParams always includes it under idKey.
   */
  open class IdRequest(private val id: Any) {

    /**
     * The property initializer that sets idKey to "id" runs inside the primary constructor, which
     * finishes before this body. So a non-empty key given here is the one that stays, and an empty
     * key keeps "id".
     */
    constructor(key: String, id: Any) : this(id) {
      if (key.isNotEmpty()) {
        this.idKey = key
      }
    }

    private var idKey = "id"

    open fun toParams(): ParamMap {
      val ret = ParamMap()
      ret.putIfNotNull(idKey, id)
      return ret
    }
  }

  /**
   * page is sent only when it is above 0, so 0 or a negative page omits it.
   */
  open class PagedRequest(private val page: Int) {

    private var cursor: String? = null

    /**
     * Not open. Subclasses add their keys by overriding addParams, which this calls on a fresh
     * map.
     */
    fun toParams(): ParamMap {
      val ret = ParamMap()
      addParams(ret)
      return ret
    }

    open fun addParams(params: ParamMap) {
      if (page > 0) {
        params.putIfNotNull("page", page)
      }
      if (!cursor.isNullOrEmpty()) {
        params.putIfNotNull("cursor", page)
      }
    }
  }

  /**
   * mediaType is only a fallback, used when the content resolver reports no type for the file.
   */
  class FileUploadPart(private val name: String, private val file: File,
      mediaType: String = "image/jpeg") {

    private var mediaType = "image/jpeg"

    /**
     * Copies the constructor argument over the field's own default, so a caller's mediaType wins.
     */
    init {
      this.mediaType = mediaType
    }

    /**
     * The MIME type is looked up again on every call, not once at construction.
     */
    fun toPart(): w.b_2 {
      val body = ab.a(b.v.a(resolveMimeType()), file)
      return w.b_2.a("file", name, body)
    }

    // Prefers the type the content resolver reports, else the given media type
    fun resolveMimeType(): String {
      val uri = Uri.fromFile(file)
      return AppComponentHolder.instance.appComponent.contentResolver.getType(uri) ?: mediaType
    }

    companion object
  }

  /**
   * type is added on every call, even when page is omitted; TypedPagedRequest(0, 3) gives
   * {type=3}.
   */
  class TypedPagedRequest(page: Int, private val type: Int) : PagedRequest(page) {

    /**
     * Runs after the base keys are in, so it adds to them rather than replacing them.
     */
    override fun addParams(params: ParamMap) {
      super.addParams(params)
      params["type"] = type
    }
  }

  /**
   * Sends the id under "transaction_id" instead of "id".
   */
  open class TransactionRequest(id: String) : IdRequest("transaction_id", id)

  /**
   * PayChannelRequest(2, "t1") gives {transaction_id=t1, paychannel=2}.
   */
  class PayChannelRequest(private val payChannel: Int, id: String) : TransactionRequest(id) {
    override fun toParams(): ParamMap {
      val params = super.toParams()
      params.putIfNotNull("paychannel", payChannel)
      return params
    }
  }

  /**
   * Every field is optional and unset ones are not sent, so a request with nothing set gives an
   * empty map.
   */
  class ReportRequest {

    var type: String? = null

    var targetId: String? = null

    var serviceId: String? = null

    var userId: String? = null

    var reasonId: String? = null

    var reason: String? = null

    var pictures: List<String>? = null

    fun toParams(): ParamMap {
      val params = ParamMap()
      params.putIfNotNull("type", type)
      params.putIfNotNull("targetid", targetId)
      params.putIfNotNull("serviceid", serviceId)
      params.putIfNotNull("userid", userId)
      params.putIfNotNull("reasonid", reasonId)
      params.putIfNotNull("reason", reason)
      params.putIfNotNull("pictures", pictures)
      return params
    }
  }

  class PostRequest {

    var id: String? = null

    var type: String? = null

    var text: String? = null

    var mediaFiles: List<String>? = null

    var tags: List<String>? = null

    fun toParams(): ParamMap {
      val params = ParamMap()
      params.putIfNotNull("id", id)
      params.putIfNotNull("type", type)
      params.putIfNotNull("text", text)
      params.putIfNotNull("mediafiles", mediaFiles)
      params.putIfNotNull("tags", tags)
      return params
    }
  }

  /**
   * Calls the one-argument constructor, so the id goes out under "id".
   */
  class TalentProfileRequest(id: String) : IdRequest(id) {

    var coverImageIds: Array<String>? = null

    var videoId: String? = null

    var voiceId: String? = null

    var introduction: String? = null

    override fun toParams(): ParamMap {
      val params = super.toParams()
      coverImageIds?.apply {
        if (isNotEmpty()) {
          // Joined with the default ", " separator, so ["a", "b"] is sent as "a, b". A null or
          // empty array leaves coverimageids out.
          params.putIfNotNull("coverimageids", joinToString())
        }
      }
      params.putIfNotNull("videoid", videoId)
      params.putIfNotNull("voiceid", voiceId)
      params.putIfNotNull("introduction", introduction)
      return params
    }
  }

  /**
   * nickname and gender are always in the map. The other fields are sent only when set.
   */
  class UserInfoRequest(private val nickname: String, private val gender: Int) : Cloneable {

    // birthday 生日
    var birthday: String? = null

    // age 年龄
    var age: Int = -1

    // tagline 个性签名
    var tagline: String? = null

    // interests 兴趣爱好
    var interests: String? = null

    // occupation 工作
    var occupation: String? = null

    // school 学校
    var school: String? = null

    // headimageid 头像id
    var headImageId: String? = null

    // voiceid 语音id
    var voiceId: String? = null

    // album 大头像
    var album: String? = null

    /**
     * Shallow copy through Object.clone, which works only because the class implements Cloneable;
     * without it the call throws CloneNotSupportedException. Every field is a String or an Int, so
     * reassigning a field on the copy leaves the original unchanged.
     */
    public override fun clone(): Any {
      return super.clone()
    }

    fun toParams(): ParamMap {
      val params = ParamMap()
      params.putIfNotNull("nickname", nickname)
      params.putIfNotNull("phone", null)
      params.putIfNotNull("gender", gender)
      params.putIfNotNull("birthday", birthday)
      // -1 marks an unset age. Any negative age is left out, while 0 is sent.
      if (age >= 0) {
        params.putIfNotNull("age", age)
      }
      params.putIfNotNull("tagline", tagline)
      params.putIfNotNull("interests", interests)
      params.putIfNotNull("occupation", occupation)
      params.putIfNotNull("school", school)
      params.putIfNotNull("headimageid", headImageId)
      params.putIfNotNull("voiceid", voiceId)
      params.putIfNotNull("album", album)
      return params
    }
  }

  /**
   * service_id, servicetime and quantity are always sent, even when they are "" or 0. serverTime
   * goes out under the key "servicetime".
   */
  class OrderRequest(
      val serviceId: String,
      val serverTime: String,
      val quantity: Int,
      val comment: String?,
      val serviceAfter: Int,
      val couponId: String?
  ) {
    fun toParams(): ParamMap {
      val params = ParamMap()
      params.putIfNotNull("service_id", serviceId)
      params.putIfNotNull("servicetime", serverTime)
      params.putIfNotNull("quantity", quantity)
      params.putIfNotNull("comment", comment)
      params.putIfNotNull("coupon_id", couponId)
      // A zero or negative value leaves serviceafter out.
      if (serviceAfter > 0) {
        params.putIfNotNull("serviceafter", serviceAfter)
      }

      return params
    }

    /**
     * The defaults are "" and 0, so build() never fails on unset fields; those values are sent as
     * they are.
     */
    class Builder {

      var serviceId = ""

      var serverTime = ""

      var quantity = 0

      var comment: String? = null

      var serviceAfter = 0

      var couponId: String? = null

      /**
       * Being a member, this wins over the standard library apply on a Builder receiver. So
       * Builder().apply { serviceId = "s1"; quantity = 2 } returns an OrderRequest, not the
       * Builder.
       */
      fun apply(init: Builder.() -> Unit): OrderRequest {
        init()
        return build()
      }

      fun build(): OrderRequest {
        return OrderRequest(serviceId, serverTime, quantity, comment, serviceAfter, couponId)
      }
    }
  }
}
