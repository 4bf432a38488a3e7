/*
 * Receives the MiPush register result and, on success, keeps the reg id in the companion and sends
 * it to whichever event sink is currently set.
 */
package com.dalrolin.vpn.push

import android.content.Context
import android.util.Log

import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

import io.flutter.plugin.common.EventChannel

class MiPushMessageReceiver : PushMessageReceiver() {
    companion object {
        var eventSink: EventChannel.EventSink? = null
        var mRegId: String? = null
    }

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        if (message.command == MiPushClient.COMMAND_REGISTER && message.resultCode == 0L) {
            // This is null when the argument list is null or empty, and that null is still sent to
            // the sink.
            mRegId = message.commandArguments?.firstOrNull()
            Log.i("fyh", "regId=$mRegId")
            eventSink?.success(mRegId)
        }
    }
}
