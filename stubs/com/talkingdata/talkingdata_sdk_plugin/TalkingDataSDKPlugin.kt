// Stand-in for the TalkingData Flutter plug-in: it only keeps the context it is handed.
package com.talkingdata.talkingdata_sdk_plugin

import android.content.Context

object TalkingDataSDKPlugin {
    @JvmField
    var context: Context? = null

    fun setContext(context: Context) {
        this.context = context
    }
}
