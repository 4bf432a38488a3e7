/*
 * Connects the Flutter UI to native Android features through one event channel and five method
 * channels, all registered in configureFlutterEngine. Dart calls reach AppGallery launching, a
 * background OAID lookup, Huawei or Xiaomi push registration, a WeChat business view request and
 * installed-package queries, and each handler answers through its MethodChannel.Result. Push
 * tokens travel the other way through the event sink that Dart opens, which is kept both here and
 * in MiPushMessageReceiver. The WeChat handle comes from MyApp, and VPN permission results are
 * forwarded to the OpenVPN plugin.
 */
package com.dalrolin.vpn

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.dalrolin.vpn.push.MiPushMessageReceiver
import com.dalrolin.vpn.tool.DeviceUtils
import com.dalrolin.vpn.tool.Tools
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import com.talkingdata.talkingdata_sdk_plugin.TalkingDataSDKPlugin
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.xiaomi.mipush.sdk.MiPushClient

import id.laskarmedia.openvpn_flutter.OpenVPNFlutterPlugin

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.io.IOException
import java.util.concurrent.Executors

class MainActivity: FlutterFragmentActivity() {
    private var mHuaWeiPushToken = ""
    /**
     * Set when Dart subscribes to the push-token event channel and cleared on cancel; initPush
     * hands whatever this holds at that moment to Tools.getToken, so it is still null if Dart has
     * not subscribed yet.
     */
    var mHuaWeiEventSink: EventChannel.EventSink? = null
    private val CHANNEL = "com.example.app/installedApps"
    private val CHANNEL_AppGallery = "AppGallery"
    private val CHANNEL_GETOAID = "GetOAID"
    private val CHANNEL_INITPUSH = "InitPush"
    private val CHANNEL_WXBUSINESSPAY = "WXBusinessPay"
    private val EVENT_REGID_CHANNEL = "androidRegIdChanel"
    /**
     * Read once when the activity is constructed; Application.onCreate runs before any activity
     * exists, so the lateinit MyApp.wxApi is already set.
     */
    private val api: IWXAPI? = MyApp.wxApi
    /**
     * Aims the intent only at the AppGallery app; checking resolveActivity first avoids an
     * ActivityNotFoundException when that app is absent, and in that case only a message is
     * printed.
     */
    private fun launchAppGallery(packageName: String?) {
        try {
            val intent = Intent("com.huawei.appmarket.intent.action.AppDetail").apply {
                setPackage("com.huawei.appmarket")
                putExtra("APP_PACKAGENAME", packageName)
            }
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                println("Failed to open Huawei AppGallery for $packageName")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    var wxApi: IWXAPI? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every activity result is forwarded: the plugin gets true only for request code 24 with
        // RESULT_OK, and false for any other result, including unrelated requests.
        OpenVPNFlutterPlugin.connectWhileGranted(requestCode == 24 && resultCode == RESULT_OK)
        super.onActivityResult(requestCode, resultCode, data)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TalkingDataSDKPlugin.setContext(this)
    }
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // On subscribe, a token obtained earlier is replayed at once: the cached Tools token on
        // Huawei devices, otherwise the cached Xiaomi registration id, after the sink is also
        // handed to MiPushMessageReceiver.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_REGID_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                Log.i("fyh", "通道初始化")
                mHuaWeiEventSink = events
                if (DeviceUtils.isHuawei()) {
                    if (!Tools.mHuaWeiPushToken.isNullOrEmpty()) {
                        Log.i("fyh", "发送push token=${Tools.mHuaWeiPushToken}")
                        events?.success(Tools.mHuaWeiPushToken)
                    }
                } else {
                    MiPushMessageReceiver.eventSink = events
                    if (!MiPushMessageReceiver.mRegId.isNullOrEmpty()) {
                        events?.success(MiPushMessageReceiver.mRegId)
                    }
                }
            }

            // Both sinks are cleared so neither push path keeps sending into a closed stream.
            override fun onCancel(arguments: Any?) {
                MiPushMessageReceiver.eventSink = null
                mHuaWeiEventSink = null
            }
        })
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,CHANNEL_AppGallery)
            .setMethodCallHandler { call, result ->
                if (call.method == "launchHuaweiAppGallery") {
                    launchAppGallery(call.argument("package_name"))
                    // Reports success even when AppGallery could not be opened, since
                    // launchAppGallery only logs that case.
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_GETOAID)
            .setMethodCallHandler { call, result ->
                if (call.method == "getHuaweiOAID") {
                    // The OAID lookup blocks, so it runs on a fresh single thread; shutdown right
                    // after execute still lets the queued task finish, and getHuaweiOaid posts the
                    // reply back to the main looper.
                    val executor = Executors.newSingleThreadExecutor()
                    executor.execute {
                        getHuaweiOaid(applicationContext, result)
                    }
                    executor.shutdown()
                } else {
                    result.error("INVALID_ARGUMENT", "No packageName provided", null)
                }
            }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_INITPUSH)
            .setMethodCallHandler { call, result ->
                if (call.method == "initPush") {
                    if (DeviceUtils.isHuawei()) {
                        Log.i("fyh", "isHuawei")
                        Tools.getToken(this@MainActivity, mHuaWeiEventSink)
                    } else {
                        Log.i("fyh", "NotHuawei")
                        MiPushClient.registerPush(this@MainActivity, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY")
                    }
                    // Answers at once; the token itself arrives later through the event channel.
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "No packageName provided", null)
                }
            }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_WXBUSINESSPAY)
            .setMethodCallHandler { call, result ->
                if (call.method == "pay") {
                    // The key is read exactly as spelled here, so the Dart side must send
                    // "sesssionId"; a missing value is interpolated into the query as the text
                    // null.
                    val sessionId = call.argument<String>("sesssionId")
                    Log.i("fyh", "---sesssionId=" + sessionId)
                    Handler(Looper.getMainLooper()).post {
                        Log.i("fyh", "发送签约")
                        val req = WXOpenBusinessView.Req()
                        req.businessType = "wxpayOverseaEntrustAuthorization"
                        req.query = "sessionId=$sessionId"
                        req.extInfo = "{\"miniProgramType\": 0}"
                        // Runs on the main looper; the reply is the Boolean from sendReq, or null
                        // when api is null.
                        result.success(api?.sendReq(req))
                    }
                } else {
                    result.error("INVALID_ARGUMENT", "No packageName provided", null)
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getInstalledApps" -> {
                        result.success(getInstalledApps())
                    }
                    "isAppInstalled" -> {
                        // Here the whole argument is the package name string rather than a map
                        // entry, so any non-string argument gets the error reply.
                        val packageName = call.arguments as? String
                        if (packageName != null) {
                            try {
                                // Only the thrown NameNotFoundException signals absence; the
                                // returned PackageInfo is not used.
                                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                                result.success(true) // 已安装
                            } catch (e: PackageManager.NameNotFoundException) {
                                result.success(false) // 未安装
                            }
                        } else {
                            result.error("INVALID_ARGUMENT", "No packageName provided", null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        MyApp.wxApi.registerApp("YOUR_WECHAT_APP_ID")
    }
    /**
     * Keeps apps whose flags lack the FLAG_SYSTEM bit: flags 0x81 masked with FLAG_SYSTEM (1) give
     * 1, so that app is skipped, while flags 0x0 give 0 and the package name is kept.
     */
    private fun getInstalledApps(): List<String> {
        val apps: MutableList<String> = ArrayList()
        val installedPackages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        for (packageInfo in installedPackages) {
            if (packageInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                apps.add(packageInfo.packageName)
            }
        }
        return apps
    }

    private val TAG = "OAID_DEBUG"
    /**
     * Runs on the worker thread; every path, including null info and any exception, posts exactly
     * one success reply to the main looper, so Dart always receives a map with oaid and
     * isLimitAdTracking, and failures give an empty oaid with isLimitAdTracking true.
     */
    private fun getHuaweiOaid(context: android.content.Context, result: MethodChannel.Result) {
        try {
            val adInfo: AdvertisingIdClient.Info? = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (adInfo != null) {
                val oaid = adInfo.id
                val isLimitAdTracking = adInfo.isLimitAdTrackingEnabled
                Log.d(TAG, "OAID: $oaid")
                Log.d(TAG, "Limit Ad Tracking: $isLimitAdTracking")
                Handler(Looper.getMainLooper()).post {
                    result.success(mapOf("oaid" to oaid, "isLimitAdTracking" to isLimitAdTracking))
                }
            } else {
                Log.e(TAG, "OAID is null")
                Handler(Looper.getMainLooper()).post { result.success(mapOf("oaid" to "", "isLimitAdTracking" to true)) }
            }
        }  catch (e: IOException) {
            Log.e(TAG, "IOException: " + e.message)
            Handler(Looper.getMainLooper()).post { result.success(mapOf("oaid" to "", "isLimitAdTracking" to true)) }
        } catch (e: Exception) {
            Log.e(TAG, "Error: " + e.message)
            Handler(Looper.getMainLooper()).post { result.success(mapOf("oaid" to "", "isLimitAdTracking" to true)) }
        }
    }
}
