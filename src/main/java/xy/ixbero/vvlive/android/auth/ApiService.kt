/*
 * Declares the Retrofit endpoints the app calls for accounts, chatrooms and mics, gifts, posts and
 * comments, service orders, the wallet and reports. Each method returns an RxJava Observable,
 * Maybe or Completable, and the HTTP call runs when that is subscribed. Simple calls pass form
 * fields or query parameters directly. The richer calls take a ParamMap body or field map, which
 * callers get from the nested request classes' toParams(); those skip null values, so unset
 * options are not sent. FileUploadPart turns a File into the multipart part that uploadFile
 * expects, and many room-changing chatroom calls carry a seq field and answer with a BaseMessage.
 */
package xy.ixbero.vvlive.android.auth

import android.net.Uri
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import java.io.File
import xy.ixbero.android.chat.message.CustomAction
import xy.ixbero.android.message.model.BaseMessage
import xy.ixbero.vvlive.android.account.UserProfile as LoginInfo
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
import xy.ixbero.vvlive.android.model2.Transaction2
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
import xy.ixbero.vvlive.android.model2.UserProfile
import xy.ixbero.vvlive.android.model2.UserWithContribution
import xy.ixbero.vvlive.android.service.AppComponentHolder

interface ApiService {

  companion object

  /**
   * The account endpoints have their own paths outside api/v1; like every path here they are
   * relative to the one server base URL (ServerConfig).
   */
  @POST("user/register")
  @FormUrlEncoded
  fun register(@Field("phone") phone: String, @Field("password") password: String?, @Field("token") token: String?): Observable<Response<Void>>

  /**
   * Response<Void> lets the caller read the status code and headers without a parsed body. With
   * this wrapper a non-2xx status still arrives as an emitted Response rather than as an error.
   */
  @POST("user/login/")
  @FormUrlEncoded
  fun login(@Field("phone") phone: String, @Field("password") password: String): Observable<Response<Void>>

  /**
   * A POST with neither body nor fields, so Retrofit sends it with an empty request body.
   */
  @POST("user/exchangetoken/")
  fun exchangeToken(): Observable<TokenBase>

  /**
   * LoginInfo is the import alias of account.UserProfile. It is not the model2.UserProfile that
   * the follow list and blacklist return.
   */
  @FormUrlEncoded
  @POST("qq/login")
  fun loginWithQq(@Field("access_token") accessToken: String, @Field("openid") openid: String,
      @Field("appid") appId: String): Observable<LoginInfo>

  /**
   * The Kotlin parameter named token is sent as the code field.
   */
  @FormUrlEncoded
  @POST("weixin/login")
  fun loginWithWeixin(@Field("code") token: String, @Field("appid") appId: String): Observable<LoginInfo>

  /**
   * 修改密码
   *
   * @param oldPassword 原来的密码
   * @param newPassword 新密码
   */
  @POST("modify/password/")
  @FormUrlEncoded
  fun changePassword(@Field("oldpassword") oldPassword: String, @Field("newpassword") newPassword: String): Observable<TokenBase>

  /**
   * A GET, so phone goes into the query string rather than into a form body.
   */
  @GET("send/random")
  fun sendRandomCode(@Query("phone") phone: String): Observable<RandomKey>

  @POST("send/verify")
  @FormUrlEncoded
  fun sendVerifyCode(@Field("phone") phone: String, @Field("random") random: String, @Field("type") type: String?): Completable

  @POST("phone/verify")
  @FormUrlEncoded
  fun verifyPhone(@Field("phone") phone: String, @Field("code") code: String): Completable

  @FormUrlEncoded
  @POST("reset/password/")
  fun resetPassword(@Field("phone") phone: String, @Field("newpassword") newPassword: String): Completable

  /**
   * The tracking endpoint, relative to the same server base URL (ServerConfig).
   */
  @GET("api/v1/user/a")
  fun trackUser(@Query("m") action: String, @Query("i") androidId: String, @Query("aid") userId: String): Completable

  /**
   * The Int rating is written into the form as its decimal text; for example, 5 becomes "5".
   */
  @POST("api/v1/order/comment")
  @FormUrlEncoded
  fun submitOrderComment(@Field("id") id: String, @Field("rating") rating: Int, @Field("comment") comment: String): Completable

  /**
   * The symbol parameter fills the branch field, and a null city or branch leaves that field out.
   */
  @POST("api/v1/wallet/setcard")
  @FormUrlEncoded
  fun setBankCard(@Field("bank") bankName: String, @Field("city") city: String?,
      @Field("branch") symbol: String?, @Field("cardnum") cardNumber: String, @Field("verifycode") code: String): Completable

  @POST("api/v1/order/flow/{cmd}")
  fun sendOrderFlow(@Path("cmd") cmd: String, @Body request: ParamMap): Completable

  @POST("api/v1/post/togglelike")
  @FormUrlEncoded
  fun togglePostLike(@Field("id") id: String): Observable<Stats>

  /**
   * Either argument may be null, and that field is then not sent.
   */
  @POST("api/v1/chatroom/open")
  @FormUrlEncoded
  fun openChatroom(@Field("name") name: String?, @Field("roomtype") roomType: String?): Observable<Room>

  @POST("api/v1/activity/join")
  @FormUrlEncoded
  fun joinActivity(@Field("code") code: String): Maybe<CustomAction>

  @POST("api/v1/chatroom/info")
  @FormUrlEncoded
  fun getChatroomInfo(@Field("id") id: String): Observable<Room>

  @POST("api/v1/chatroom/checkpassword")
  @FormUrlEncoded
  fun checkChatroomPassword(@Field("id") id: String, @Field("password") password: String): Completable

  /**
   * A null cursor leaves the cursor field out of the request.
   */
  @POST("api/v1/chatroom/users")
  @FormUrlEncoded
  fun getChatroomUsers(@Field("id") id: String, @Field("cursor") cursor: String?): Observable<CursorPage<User>>

  @POST("api/v1/chatroom/adminlist")
  @FormUrlEncoded
  fun getChatroomAdmins(@Field("id") id: String): Observable<List<TimeSlot>>

  /**
   * A null password drops the password field from the form.
   */
  @POST("api/v1/chatroom/join")
  @FormUrlEncoded
  fun joinChatroom(@Field("id") id: String, @Field("password") password: String?): Observable<Room>

  @POST("api/v1/chatroom/opened")
  @FormUrlEncoded
  fun getOpenedChatroom(@Field("id") id: String): Observable<Room>

  @POST("api/v1/user/inchatroom")
  @FormUrlEncoded
  fun getUserChatroom(@Field("userid") id: String): Observable<Room>

  /**
   * seq goes with each of these room-changing calls. The reply is a BaseMessage rather than the
   * updated Room.
   */
  @POST("api/v1/chatroom/changename")
  @FormUrlEncoded
  fun changeChatroomName(@Field("seq") seq: Int, @Field("id") id: String, @Field("name") newName: String, @Field("roomtype") roomType: String?): Observable<BaseMessage>

  @POST("api/v1/chatroom/changenotice")
  @FormUrlEncoded
  fun changeNotice(@Field("seq") seq: Int, @Field("id") id: String, @Field("notice") notice: String): Observable<BaseMessage>

  @POST("api/v1/chatroom/lock")
  @FormUrlEncoded
  fun lockChatroom(@Field("seq") seq: Int, @Field("id") id: String, @Field("password") password: String): Observable<BaseMessage>

  /**
   * positionId fills the mic_id field, and status and ismuted are sent as plain integers.
   */
  @POST("api/v1/chatroom/changemicstatus")
  @FormUrlEncoded
  fun changeMicStatus(@Field("seq") seq: Int, @Field("id") id: String, @Field("mic_id") positionId: String,
      @Field("status") type: Int, @Field("ismuted") mute: Int): Observable<BaseMessage>

  @POST("api/v1/chatroom/getmic")
  @FormUrlEncoded
  fun getMic(@Field("seq") seq: Int, @Field("id") id: String, @Field("mic_id") positionId: String): Observable<MicInfo>

  /**
   * A null time omits the time field, so only type, seq and the ids are sent.
   */
  @POST("api/v1/chatroom/grantadmin")
  @FormUrlEncoded
  fun grantAdmin(@Field("seq") seq: Int, @Field("id") id: String, @Field("user_id") userId: String,
      @Field("type") type: Int, @Field("time") time: Long?): Observable<BaseMessage>

  @POST("api/v1/chatroom/givemic")
  @FormUrlEncoded
  fun giveMic(@Field("seq") seq: Int, @Field("id") id: String, @Field("mic_id") positionId: String, @Field("user_id") userId: String): Observable<BaseMessage>

  @POST("api/v1/chatroom/kickuser")
  @FormUrlEncoded
  fun kickUser(@Field("seq") seq: Int, @Field("id") id: String, @Field("user_id") userId: String): Observable<BaseMessage>

  /**
   * When Kotlin code calls this without timespan or limit, both are sent as 0. The defaults are
   * filled in at the call site, not by Retrofit.
   */
  @POST("api/v1/chatroom/charmranklist")
  @FormUrlEncoded
  fun getCharmrankList(@Field("id") id: String, @Field("timespan") timespan: Int = 0, @Field("limit") limit: Int = 0): Observable<List<UserWithContribution>>

  @POST("api/v1/chatroom/contributionlist")
  @FormUrlEncoded
  fun getContributionList(@Field("id") id: String, @Field("timespan") timespan: Int = 0, @Field("limit") limit: Int = 0): Observable<List<UserWithContribution>>

  /**
   * The wealth ranking (users by what they spent on gifts), with the same fields as the charm and
   * contribution lists; id "0" asks for all rooms.
   */
  @POST("api/v1/chatroom/wealthranklist")
  @FormUrlEncoded
  fun getWealthRank(@Field("id") id: String, @Field("timespan") timespan: Int, @Field("limit") limit: Int): Observable<List<UserWithContribution>>

  /**
   * Mutes a user in the room: type 0 lifts the mute; a null time leaves the end open.
   */
  @POST("api/v1/chatroom/muteuser")
  @FormUrlEncoded
  fun muteUser(@Field("seq") seq: Int, @Field("id") id: String, @Field("user_id") userId: String,
      @Field("type") type: Int, @Field("time") time: Long?): Observable<BaseMessage>

  /**
   * The host or an admin takes the user on the given mic off it.
   */
  @POST("api/v1/chatroom/takedownmic")
  @FormUrlEncoded
  fun takeDownSeat(@Field("seq") seq: Int, @Field("id") id: String, @Field("mic_id") positionId: String): Observable<BaseMessage>

  /**
   * A null parcelId leaves parcelid out of the form, and the reply is a BalanceInfo.
   */
  @POST("api/v1/gift/send")
  @FormUrlEncoded
  fun sendGift(@Field("roomid") roomId: String, @Field("giftid") giftId: String, @Field("receiverid") receiverId: String,
      @Field("count") quantity: Int, @Field("parcelid") parcelId: String?): Observable<BalanceInfo>

  @POST("api/v1/chatroom/playrandomgame")
  @FormUrlEncoded
  fun playRandomGame(@Field("id") id: String, @Field("game") gameId: Int): Observable<RandomValue>

  /**
   * Completes with no body to read, unlike takeMic and dropMic, which return a BaseMessage.
   */
  @POST("api/v1/chatroom/close")
  @FormUrlEncoded
  fun closeChatroom(@Field("seq") seq: Int, @Field("id") id: String): Completable

  @POST("api/v1/chatroom/takemic")
  @FormUrlEncoded
  fun takeMic(@Field("seq") seq: Int, @Field("id") id: String, @Field("mic_id") positionId: String): Observable<BaseMessage>

  @POST("api/v1/chatroom/dropmic")
  @FormUrlEncoded
  fun dropMic(@Field("seq") seq: Int, @Field("id") id: String, @Field("mic_id") positionId: String): Observable<BaseMessage>

  @POST("api/v1/chatroom/leave")
  @FormUrlEncoded
  fun leaveChatroom(@Field("seq") seq: Int, @Field("id") id: String): Completable

  @POST("api/v1/chatroom/micwaitqueue")
  @FormUrlEncoded
  fun getMicWaitQueue(@Field("id") id: String): Observable<List<User>>

  @POST("api/v1/chatroom/cancelmicwait")
  @FormUrlEncoded
  fun cancelMicWait(@Field("id") id: String, @Field("userid") userId: String): Completable

  /**
   * Sends the room id and the mic id as form fields; the Completable carries only success or
   * failure.
   */
  @POST("api/v1/chatroom/heartbeat")
  @FormUrlEncoded
  fun sendHeartbeat(@Field("id") id: String, @Field("mic_id") micId: String): Completable

  /**
   * A POST with no parameters, sent with an empty body.
   */
  @POST("api/v1/chatroom/systemnotices")
  fun getSystemNotices(): Observable<List<RoomNotice>>

  @POST("api/v1/user/recommendfollowlist")
  @FormUrlEncoded
  fun getRecommendFollowList(@Field("position") position: String, @Field("limit") limit: Int): Observable<List<User>>

  @POST("api/v1/banner/list")
  @FormUrlEncoded
  fun getBannerList(@Field("position") position: String, @Field("limit") limit: Int): Observable<List<Banner>>

  @POST("api/v1/chatroom/list")
  @FormUrlEncoded
  fun getChatroomList(@Field("cursor") cursor: String?): Observable<CursorPage<Room>>

  /**
   * The gpsData parameter is sent under the field name key, and a null cursor is left out.
   */
  @POST("api/v1/chatroom/recommend")
  @FormUrlEncoded
  fun getRecommendChatrooms(@Field("key") gpsData: String, @Field("cursor") cursor: String?): Observable<CursorPage<Room>>

  @POST("api/v1/user/chatroom")
  fun getMyChatroom(): Observable<Room>

  /**
   * A null cursor is left out of the query string.
   */
  @GET("api/v1/user/fanlist")
  fun getFanList(@Query("cursor") cursor: String?): Observable<CursorPage<User>>

  @POST("api/v1/talent/apply")
  @FormUrlEncoded
  fun applyTalent(@FieldMap fields: ParamMap): Completable

  @POST("api/v1/chatroom/random")
  fun getRandomChatroom(): Observable<Room>

  @POST("api/v1/wallet/withdraw")
  @FormUrlEncoded
  fun withdraw(@Field("account") account: Int, @Field("amount") amount: Int): Completable

  /**
   * latitude and longitude are passed as strings, so the caller decides how the numbers are
   * formatted.
   */
  @GET("api/v1/neighbors/user")
  fun getNeighborUsers(@Query("cursor") cursor: String?, @Query("latitude") latitude: String,
      @Query("longitude") longitude: String, @Query("gender") gender: Int): Observable<CursorPage<User>>

  @POST("api/v1/share/liveroom")
  @FormUrlEncoded
  fun shareLiveRoom(@Field("id") roomId: String, @Field("platform") platform: String?): Observable<ShareInfo>

  @POST("api/v1/share/post")
  @FormUrlEncoded
  fun sharePost(@Field("id") postId: String, @Field("platform") platform: String?): Observable<ShareInfo>

  @POST("api/v1/realman/verify")
  @FormUrlEncoded
  fun verifyRealName(@Field("realname") realName: String, @Field("idnum") id: String,
      @Field("frontimageid") frontImageId: String, @Field("backimageid") backImageId: String): Completable

  /**
   * Paged by page number into a PageResult, unlike the cursor-based lists.
   */
  @FormUrlEncoded
  @POST("api/v1/comment/list")
  fun getCommentList(@Field("type") type: String, @Field("id") objId: String,
      @Field("sort") sort: String, @Field("page") page: Int): Observable<PageResult<Moment>>

  @FormUrlEncoded
  @POST("api/v1/comment/togglelike")
  fun toggleCommentLike(@Field("id") id: String): Observable<Stats>

  @POST("api/v1/coupon/list")
  @FormUrlEncoded
  fun getCouponList(@Field("type") type: Int, @Field("page") page: Int): Observable<PageResult<Coupon>>

  @POST("api/v1/wallet/topup")
  @FormUrlEncoded
  fun topUpWallet(@Field("account") account: Int, @Field("amount") amount: Int, @Field("paychannel") paychannel: Int): Observable<PaymentResult>

  @FormUrlEncoded
  @POST("api/v1/comment/delete")
  fun deleteComment(@Field("id") id: String): Completable

  @FormUrlEncoded
  @POST("api/v1/post/delete")
  fun deletePost(@Field("id") id: String): Completable

  /**
   * Takes the part built by FileUploadPart.toPart().
   */
  @POST("api/v1/file/upload")
  @Multipart
  fun uploadFile(@Part filePart: MultipartBody.Part): Observable<Attachment>

  @GET("api/v1/viplevels/list")
  fun getVipLevels(): Observable<List<Int>>

  @GET("api/v1/gift/list")
  fun getGiftList(): Observable<List<GiftItem>>

  @POST("api/v1/chatroom/roomtypes")
  fun getRoomTypes(): Observable<List<Room.RoomType>>

  @GET("api/v1/service/typelist")
  fun getServiceTypes(): Observable<List<Category>>

  @GET("api/v1/post/taglist")
  fun getPostTags(): Observable<List<Tag>>

  /**
   * The ParamMap body goes to the converter as a map, so list values such as tags reach it as
   * lists and are not flattened into text.
   */
  @POST("api/v1/post/add")
  fun addPost(@Body fields: ParamMap): Observable<Post>

  @POST("api/v1/comment/add")
  fun addComment(@Body fields: ParamMap): Observable<Moment>

  @POST("api/v1/post/counters")
  @FormUrlEncoded
  fun getPostCounters(@Field("id") id: String): Observable<Stats>

  @POST("api/v1/post/detail")
  @FormUrlEncoded
  fun getPostDetail(@Field("id") id: String): Observable<Post>

  /**
   * A null cursor, tag or id is left out of the form; direction and limit are always sent.
   */
  @POST("api/v1/post/list")
  @FormUrlEncoded
  fun getPostList(@Field("type") type: String, @Field("cursor") cursor: String?, @Field("direction") direction: Int,
    @Field("limit") limit: Int, @Field("tag") tag:String?, @Field("id") id:String?): Observable<CursorPage<Post>>

  @POST("api/v1/coupon/available")
  fun getAvailableCoupons(@Body fields: ParamMap): Observable<PageResult<Coupon>>

  @GET("api/v1/user/followlist")
  fun getFollowList(): Observable<List<UserProfile>>

  @FormUrlEncoded
  @POST("api/v1/add/followlist")
  fun followUser(@Field("followuserid") userId: String): Completable

  @FormUrlEncoded
  @POST("api/v1/add/unfollowlist")
  fun unfollowUser(@Field("unfollowuserid") userId: String): Completable

  @GET("api/v1/user/blacklist")
  fun getBlacklist(): Observable<List<UserProfile>>

  @FormUrlEncoded
  @POST("api/v1/add/blacklist")
  fun addToBlacklist(@Field("blacklistuserid") userId: String): Completable

  @FormUrlEncoded
  @POST("api/v1/add/unblacklist")
  fun removeFromBlacklist(@Field("unblacklistuserid") userId: String): Completable

  @GET("api/v1/im/usersig")
  fun getUserSig(): Observable<UserSign>

  @POST("api/v1/order/placeorder")
  fun placeOrder(@Body obj: ParamMap): Observable<Transaction2>

  @POST("api/v1/order/detail")
  fun getOrderDetail(@Body obj: ParamMap): Observable<ServiceOrder>

  @POST("api/v1/order/addorder")
  @FormUrlEncoded
  fun addOrder(@Field("id") orderId: String, @Field("quantity") quantity: Int): Observable<Transaction2>

  /**
   * The current order between the signed-in user and the given user (either side may be the
   * server); an error when there is none.
   */
  @POST("api/v1/order/withuser")
  @FormUrlEncoded
  fun getOrderByUserId(@Field("userid") userId: String): Observable<ServiceOrder>

  @POST("api/v1/order/prepare")
  @FormUrlEncoded
  fun prepareOrder(@Field("service_id") serviceId: String): Completable

  @POST("api/v1/modify/userinfo")
  fun modifyUserInfo(@Body info: ParamMap): Completable

  @GET("api/v1/im/roomnum")
  fun getRoomNumber(): Observable<RoomId>

  /**
   * Same path as getUserInfo, but sent without a userid query parameter.
   */
  @GET("api/v1/user/info")
  fun getMyUserInfo(): Observable<User>

  @GET("api/v1/user/info")
  fun getUserInfo(@Query("userid") id: String): Observable<User>

  @POST("api/v1/order/list")
  fun getOrderList(@Body obj: ParamMap): Observable<PageResult<ServiceOrder>>

  @POST("api/v1/order/servlist")
  fun getOrderServiceList(@Body obj: ParamMap): Observable<PageResult<ServiceOrder>>

  @POST("api/v1/order/active")
  @FormUrlEncoded
  fun activateOrder(@Field("id")orderId: String): Observable<ServiceOrder>

  @GET("api/v1/guide")
  fun getGuide(@Query("cursor") cursor: String?): Observable<CursorPage<ServiceItem>>

  @GET("api/v1/service/detail")
  fun getServiceDetail(@Query("serviceid") id: String): Observable<ServiceItem>

  @GET("api/v1/service/commentlist")
  fun getServiceComments(@Query("serviceid") serviceId: String, @Query("cursor") cursor: String?): Observable<CursorPage<Comment>>

  @GET("api/v1/service/list")
  fun getServiceListByType(@Query("typeid") typeId: String, @Query("cursor") cursor: String?): Observable<CursorPage<ServiceItem>>

  @GET("api/v1/user/servicelist")
  fun getUserServices(@Query("userid") userId: String): Observable<List<ServiceItem>>

  @GET("api/v1/search/user")
  fun searchUsers(@Query("searchcontent") content: String, @Query("cursor") cursor: String?): Observable<CursorPage<User>>

  @GET("api/v1/talent/info")
  fun getTalentInfo(@Query("id") id: String): Observable<Gallery>

  @GET("api/v1/talent/list")
  fun getTalentList(): Observable<TalentList>

  @POST("api/v1/wallet/bankcard")
  fun getBankCard(): Observable<BankCardInfo>

  @POST("api/v1/wallet/list")
  @FormUrlEncoded
  fun getWalletList(@Field("account") account: Int, @Field("page") page: Int): Observable<PageResult<Transaction>>

  @POST("api/v1/wallet/charmtickettormb")
  fun exchangeCharmTicket(): Observable<RechargeLimit>

  @POST("api/v1/wallet/verifycode")
  fun getWalletVerifyCode(): Completable

  @GET("api/v1/report/reasons")
  fun getReportReasons(): Observable<List<NamedId>>

  @POST("api/v1/report/add")
  fun addReport(@Body request: ParamMap): Completable

  @POST("api/v1/pay/paychannel")
  fun getPayChannel(@Body request: ParamMap): Observable<PaymentResult>

  @POST("api/v1/pay/unsetchannel")
  fun unsetPayChannel(@Body request: ParamMap): Completable

  // Other APIs
  @GET("api/v1/im/makecall")
  fun makeCall(@Query("uid") userId: String, @Query("type") type: Int, @Query("roomid") roomId: Int,
      @Query("magic") magic: String, @Query("orderid") orderId: String): Completable

  /**
   * A HashMap sized for eight entries that serves as a request body or field map. Its values are
   * typed non-null, and putIfNotNull keeps that true when the source value is nullable.
   */
  class ParamMap : HashMap<String, Any>(8) {

    /**
     * Skips null values instead of storing them. A repeated key overwrites the earlier value, as
     * with put.
     */
    fun putIfNotNull(key: String, value: Any?) {
      if (value != null) {
        put(key, value)
      }
    }
  }

  /**
   * Builds a one-entry map that holds the id under idKey. idKey is "id" unless the secondary
   * constructor gives a non-empty key.
   */
  open class IdRequest(private val id: Any) {

    /**
     * The idKey initializer runs inside the primary constructor this delegates to, so the
     * assignment here comes later and wins. An empty key keeps "id", and
     * IdRequest("transaction_id", "42").toParams() gives {transaction_id=42}.
     */
    constructor(key: String, id: Any) : this(id) {
      if (key.isNotEmpty()) {
        this.idKey = key
      }
    }

    private var idKey = "id"

    /**
     * Subclasses override this and add their own keys to the map that super.toParams() returns.
     */
    open fun toParams(): ParamMap {
      val ret = ParamMap()
      ret.putIfNotNull(idKey, id)
      return ret
    }
  }

  /**
   * Subclasses add keys by overriding addParams, which toParams calls on a fresh ParamMap.
   */
  open class PagedRequest(private val page: Int) {

    private var cursor: String? = null

    fun toParams(): ParamMap {
      val ret = ParamMap()
      addParams(ret)
      return ret
    }

    open fun addParams(params: ParamMap) {
      // page is sent only when it is positive, so 0 or a negative number leaves the page key out.
      if (page > 0) {
        params.putIfNotNull("page", page)
      }
      if (!cursor.isNullOrEmpty()) {
        params.putIfNotNull("cursor", cursor)
      }
    }
  }

  /**
   * Wraps a File as the multipart part for uploadFile. name becomes the part's filename, while the
   * form field is always named file.
   */
  class FileUploadPart(private val name: String, private val file: File,
      mediaType: String = "image/jpeg") {

    /**
     * Holds the fallback type; the init block copies the constructor argument over this default.
     */
    private var mediaType = "image/jpeg"

    init {
      this.mediaType = mediaType
    }

    fun toPart(): MultipartBody.Part {
      // If the resolved type string cannot be parsed, MediaType.parse returns null and the part is
      // created without a content type.
      val body = RequestBody.create(MediaType.parse(resolveMimeType()), file)
      return MultipartBody.Part.createFormData("file", name, body)
    }

    // Prefers the type the content resolver reports, else the given media type
    fun resolveMimeType(): String {
      val uri = Uri.fromFile(file)
      // AppComponentHolder.appc must be set up before the first call, because it supplies the
      // context whose content resolver is asked.
      return AppComponentHolder.appc.getContext().contentResolver.getType(uri) ?: mediaType
    }

    companion object
  }

  /**
   * Adds type after the page key. TypedPagedRequest(2, 1) gives {page=2, type=1}, and
   * TypedPagedRequest(0, 1) gives {type=1}.
   */
  class TypedPagedRequest(page: Int, private val type: Int) : PagedRequest(page) {

    override fun addParams(params: ParamMap) {
      super.addParams(params)
      // type is an Int and can't be null, so it is stored directly without putIfNotNull.
      params["type"] = type
    }
  }

  /**
   * Uses the two-argument IdRequest constructor, so the id is sent under transaction_id.
   */
  open class TransactionRequest(id: String) : IdRequest("transaction_id", id)

  /**
   * Adds paychannel to the transaction map, so PayChannelRequest(2, "t1") gives
   * {transaction_id=t1, paychannel=2}. payChannel is an Int, so it is always added.
   */
  class PayChannelRequest(private val payChannel: Int, id: String) : TransactionRequest(id) {
    override fun toParams(): ParamMap {
      val params = super.toParams()
      params.putIfNotNull("paychannel", payChannel)
      return params
    }
  }

  /**
   * A settable set of report fields. toParams copies each non-null field under its lower-case key,
   * so unset fields are not sent.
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
      // The list is stored as it is, not joined into a string, so how it is written depends on the
      // body converter.
      params.putIfNotNull("pictures", pictures)
      return params
    }
  }

  /**
   * Follows the same pattern as ReportRequest: set what applies, then toParams drops the nulls.
   * mediaFiles goes out under mediafiles.
   */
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
   * Calls the one-argument IdRequest constructor, so the id is sent under id.
   */
  class TalentProfileRequest(id: String) : IdRequest(id) {

    var coverImageIds: Array<String>? = null

    var videoId: String? = null

    var voiceId: String? = null

    var introduction: String? = null

    override fun toParams(): ParamMap {
      val params = super.toParams()
      // An empty array is left out entirely. Otherwise the ids are joined with the default ", "
      // separator, so ["a", "b"] becomes "a, b".
      coverImageIds?.apply {
        if (isNotEmpty()) {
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
   * nickname and gender are fixed at construction and always sent. Every other field is optional
   * and sent only when set.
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
     * Object.clone gives a shallow copy of all fields. Implementing Cloneable keeps it from
     * throwing CloneNotSupportedException, and callers must cast the Any result back to
     * UserInfoRequest.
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
      // age uses -1 to mean not set, so only values of 0 and above are sent; the default of -1
      // leaves the key out.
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
   * An immutable set of order fields; serverTime is sent under the key servicetime.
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
      // A serviceAfter of 0 or below is left out. quantity is always sent, because an Int can't be
      // null.
      if (serviceAfter > 0) {
        params.putIfNotNull("serviceafter", serviceAfter)
      }

      return params
    }

    /**
     * Mutable defaults let callers set only what they need. serviceId and serverTime start as
     * empty strings, which are non-null and so are still sent.
     */
    class Builder {

      var serviceId = ""

      var serverTime = ""

      var quantity = 0

      var comment: String? = null

      var serviceAfter = 0

      var couponId: String? = null

      /**
       * As a member, this apply takes precedence over the standard library's apply extension. So
       * Builder().apply { quantity = 2 } runs the block on the builder and returns the built
       * OrderRequest, not the Builder.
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
