/*
 * Declares one hook that gets a context and custom action, returning a Boolean.
 */
package xy.ixbero.vvlive.android.service

import android.content.Context
import xy.ixbero.android.chat.message.CustomAction

interface ActionHandler {

    fun tryHandle(context: Context, action: CustomAction): Boolean
}
