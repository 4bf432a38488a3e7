/*
 * Creates the process-wide WeChat API handle at startup and keeps it in a companion field that
 * MainActivity reads and registers.
 */
package com.dalrolin.vpn

import android.annotation.SuppressLint
import android.app.Application
import android.util.Log

import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class MyApp : Application() {
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var wxApi: IWXAPI
    }

    override fun onCreate() {
        super.onCreate()
        // Built from the Application context, which lives as long as the process.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        Log.i("fyh","wxApi=$wxApi")
    }
}
