// Stand-in for the Xiaomi MiPush SDK. registerPush plays the push server: it issues a reg id for this
// app on this device and broadcasts the register result to the app's receiver, as the SDK does.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import java.util.UUID

object MiPushClient {
    const val COMMAND_REGISTER = "register"

    fun registerPush(context: Context, appId: String, appKey: String) {
        val device = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val regId = UUID.nameUUIDFromBytes("$appId:$appKey:${context.packageName}:$device".toByteArray())
        context.sendBroadcast(Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(context.packageName)
            .putExtra("command", COMMAND_REGISTER)
            .putStringArrayListExtra("commandArguments", arrayListOf(regId.toString()))
            .putExtra("resultCode", 0L))
    }
}

class MiPushCommandMessage(val command: String?, val commandArguments: List<String>?, val resultCode: Long)

abstract class PushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        onReceiveRegisterResult(context, MiPushCommandMessage(intent.getStringExtra("command"),
            intent.getStringArrayListExtra("commandArguments"), intent.getLongExtra("resultCode", -1)))
    }

    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {}
}
