package com.dalrolin.vpn.tool

import android.app.Activity
import android.util.Log

import com.huawei.hms.aaid.HmsInstanceId

import io.flutter.plugin.common.EventChannel

object Tools {
    var mHuaWeiPushToken: String? = null

    /** Asks HMS Push for the token off the main thread and sends a non-empty one to the sink. */
    fun getToken(activity: Activity, sink: EventChannel.EventSink?) {
        Thread {
            try {
                val token = HmsInstanceId.getInstance(activity).getToken("YOUR_HMS_APP_ID", "HCM")
                Log.i("fyh", "get token=$token")
                if (token.isNotEmpty()) {
                    mHuaWeiPushToken = token
                    activity.runOnUiThread { sink?.success(token) }
                }
            } catch (e: Exception) {
                Log.e("fyh", "get token failed", e)
            }
        }.start()
    }
}
