/*
 * Defines how the home screen's view and presenter talk to each other. The presenter starts,
 * reports whether it is loading, refreshes and loads talents. The view receives talents and a
 * mixed list of rows. Each row is a ListItem whose type says which one of its four payload fields
 * is set.
 */
package xy.ixbero.vvlive.android.ui

import android.graphics.drawable.Drawable
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.model2.Banner
import xy.ixbero.vvlive.android.model2.ServiceItem

interface HomeContract{
    /**
     * Each constant carries a distinct Int from 1 to 4, and only ListItem's constructors choose
     * one.
     */
    enum class ContentType(val value:Int){
        SERVER(1),
        BANNER(2),
        CHAT_ROOM(3),
        LABEL(4)
    }

    interface HomeView:BaseListListener<Presenter>{
        fun showTalents(talents:List<ServiceItem>, refresh:Boolean)
        fun showItems(items:List<ListItem>)
    }

    interface Presenter:Startable{
        fun isLoading():Boolean
        fun refresh()
        fun loadTalents(refresh:Boolean)
    }

    /**
     * icon is a var, unlike title and desc, so it can be assigned after the label is built.
     */
    class LabelInfo(
            var icon:Drawable?,
            val title:String,
            val desc:String
    )

    /**
     * Each public constructor fills one payload, sets the matching type and leaves the other three
     * fields null. For example, a row built from a Room has type CHAT_ROOM, while talent, banners
     * and label are null. Readers should branch on type and then read only the matching field.
     */
    class ListItem{
        val type:ContentType
        val talent:ServiceItem?
        val banners:List<Banner>?
        val room:Room?
        val label:LabelInfo?

        private constructor(type:ContentType,
                    talent:ServiceItem?,
                    banners:List<Banner>?,
                    room:Room?,
                    label:LabelInfo?){
            this.type = type
            this.talent = talent
            this.banners = banners
            this.room = room
            this.label = label
        }

        constructor(talent:ServiceItem):this(
            ContentType.SERVER,
            talent,
            null,
            null,
            null
        )

        constructor(banner:List<Banner>):this(
                ContentType.BANNER,
                null,
                banner,
                null,
                null
        )

        constructor(room:Room):this(
                ContentType.CHAT_ROOM,
                null,
                null,
                room,
                null
        )

        constructor(label: LabelInfo):this(
                ContentType.LABEL,
                null,
                null,
                null,
                label
        )
    }
}
