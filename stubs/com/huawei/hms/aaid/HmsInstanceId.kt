// Stand-in for HMS Push Kit's HmsInstanceId: getToken plays the push server and issues the token for
// this app id, scope and package on this device.
package com.huawei.hms.aaid

import android.content.Context
import android.provider.Settings
import java.util.UUID

class HmsInstanceId private constructor(private val context: Context) {
    companion object {
        fun getInstance(context: Context) = HmsInstanceId(context)
    }

    fun getToken(appId: String, scope: String): String {
        val device = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return UUID.nameUUIDFromBytes("$appId:$scope:${context.packageName}:$device".toByteArray()).toString()
    }
}
