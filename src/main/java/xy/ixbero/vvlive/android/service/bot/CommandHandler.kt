/*
 * Turns exact chat text into hidden bot commands. handleMessage matches trimmed text against
 * commandMap, echoes it as the user's message, runs executeCommand on an io thread and appends any
 * reply as a bot message on the main thread. Command 5 works in two steps: its first call sets
 * awaitingCoordinates, and the next nonempty text bypasses the map and goes to the same pending
 * command as coordinates. Results change ServiceFlag, ConfPrefs or the user's gender, or report
 * stored values.
 */
package xy.ixbero.vvlive.android.service.bot

import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.cache.IdentityCache
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.chat.message.TextMessage
import xy.ixbero.android.push.PushAccountManager
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.prefs.ConfPrefs
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.ServiceFlag
import xy.ixbero.vvlive.android.ui.im.ChatContract
import xy.ixbero.vvlive.android.user.UserManager

class CommandHandler(private val chatView:ChatContract.ChatView,private val botUserId:String) : MessageHandler(){

    companion object

    /**
     * While true, handleMessage skips the map lookup and routes any text to pendingCommand; only
     * case 5 sets or clears it.
     */
    private var awaitingCoordinates=false

    /**
     * Keys must equal the whole trimmed text; each value selects a branch in executeCommand.
     */
    private val commandMap= mapOf(
            "/打开实验功能" to 1,
            "/关闭实验功能" to 2,
            "/我要去泰国" to 3,
            "/挖掘机技术哪家强" to 4,
            "/我要去旅行" to 5,
            "/阿拉丁" to 6,
            "/渠道" to 7
    )

    /**
     * -1 until a first match; kept between messages so the coordinate reply still reaches case 5.
     */
    private var pendingCommand=-1

    private fun startAwaitingInput(){
        awaitingCoordinates=true
    }

    private fun stopAwaitingInput(){
        awaitingCoordinates=false
    }

    /**
     * Stamps the underlying message's sender with the current user id or botUserId, leaves it
     * unset when msg.message is null, then appends to the chat view.
     */
    fun sendMessage(msg:ChatMessage,fromSelf:Boolean){
        val timMessage=msg.message
        if(timMessage!=null){
            if(fromSelf){
                //发送消息
                timMessage.sender= UserManager.instance.user?.id
            }else{
                //机器人发送
                timMessage.sender=botUserId
            }
        }
        chatView.appendMessage(msg)
    }

    override fun handleMessage(msg: ChatMessage): Boolean {
        if(msg is TextMessage){
            val txt=msg.charSequence.trim().toString()
            if (txt.isNotEmpty()) {
                if(!awaitingCoordinates){
                    // Unmatched text returns false, leaving the message unhandled here.
                    val command=commandMap[txt]?:return false
                    pendingCommand=command
                }
                val command=pendingCommand
                sendMessage(BotTextMessage(txt, true), true)
                // A null result from executeCommand makes the Maybe complete without a value, so
                // no reply is appended.
                Maybe.fromCallable { executeCommand(txt,command) }
                        .subscribeOn(Schedulers.io())
                        .compose(chatView.createConsumer<String>())
                        .map(TextMessageMapper)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(onSuccess = {
                            if (it != null) {
                                sendMessage(it, false)
                            }
                        })
                return true
            }
        }
        return false
    }

    /**
     * The text is used only by case 5's coordinate step; a type with no branch returns null.
     */
    private fun executeCommand(text:String,type:Int):String?{
        var result:String?=null
        when(type){
            1->{
                ServiceFlag.flag=true
                result = "实验功能已开启"
            }
            2->{
                ServiceFlag.flag=false
                result="实验功能已关闭"
            }
            3->{
                // Stays -1 when no user is logged in, so no request is sent and the label is built
                // for -1.
                var gender=-1
                UserManager.instance.user?.let {
                    // switch to the other gender code
                    gender=if(it.gender==1){
                        0
                    }else{
                        1
                    }
                    // The request runs without waiting; the reply is built right away, before the
                    // server answers, and on completion UpdateGenderAction refreshes the user.
                    AppComponentHolder.appc.getApi().modifyUserInfo(ApiService.UserInfoRequest(it.nickname, gender).toParams())
                            .subscribeBy(onComplete =UpdateGenderAction )
                }

                result="性别已切换: ${User.getGenderLabel(gender)}"
            }
            4->{
                val lng=ConfPrefs.getInstance().lng
                val lat=ConfPrefs.getInstance().lat
                val fkGl=ConfPrefs.getInstance().isFkGl
                result="""
                实验功能: ${ServiceFlag.flag}
                我在 ($fkGl) 纬lat: $lat, 经lng: $lng
                """.trimIndent()
            }
            5->{
                result="你在说什么!  (｡˘•ε•˘｡)  "
                // With the flag off, command 5 only gives the default reply and never starts
                // awaiting input.
                if(ServiceFlag.flag){
                    if(!awaitingCoordinates){
                        // First step: if isFkGl is off, wait for coordinates; if on, switch it off
                        // instead.
                        if(!ConfPrefs.getInstance().isFkGl){
                            startAwaitingInput()
                            result="输入格式 (纬度,经度) 不要括号, 如 12.3456789,98.7654321"
                        }else{
                            ConfPrefs.getInstance().isFkGl=false
                            result="自由飞翔"
                        }
                    }else{
                        // For example "12.5,98.7" splits into two parts; both parse, so they are
                        // stored as the original strings and isFkGl is set.
                        val coordinates=text.split(',')
                        if(coordinates.size==2){
                            try {
                                coordinates[0].toDouble()
                                coordinates[1].toDouble()
                                ConfPrefs.getInstance().lat=coordinates[0]
                                ConfPrefs.getInstance().lng=coordinates[1]
                                ConfPrefs.getInstance().isFkGl=true
                                result="飞到了 纬lat: ${coordinates[0]}, 经lng: ${coordinates[1]}"
                            }catch (ignore:Exception){

                            }
                        }else{
                            result="你在说什么!  (｡˘•ε•˘｡)  "
                        }
                        // Waiting ends after one attempt, parsed or not, so a bad input needs the
                        // command sent again.
                        stopAwaitingInput()
                    }
                }
            }
            6->{
                // Reply joins the resolved uuid and the push token with a separator line.
                result=IdentityCache.instance.resolveUuid(AppComponentHolder.appc.getContext())+"\n===\n"+ PushAccountManager.getToken()
            }
            7->{
                result="当前渠道:${AppComponentHolder.appc.getApiBinding().channelId}"
            }
        }
        return result
    }

    /**
     * Nonempty replies become bot-side messages; an empty string maps to null.
     */
    private object TextMessageMapper:Function<String,BotTextMessage?>{
        override fun apply(value: String): BotTextMessage? {
            return if(value.isEmpty()){
                null
            }else{
                BotTextMessage(value,false)
            }
        }
    }

    /**
     * Runs once the profile change completes; the refreshed user is passed to a callback that
     * ignores it.
     */
    private object UpdateGenderAction:()->Unit{
        override fun invoke() {
            UserManager.instance.refreshUser().subscribeBy(onNext = UpdateGenderCallback)
        }

        private object UpdateGenderCallback:(User)->Unit{
            override fun invoke(user: User) {

            }
        }
    }
}
