/*
 * Checks MainActivity through its channels under Robolectric. Each test launches the activity,
 * drives its channels through Dart and compares the joined reply strings. Shadowed packages,
 * settings and intent filters, and a recording WeChat API, set up each case.
 */
package com.dalrolin.vpn

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings

import com.dalrolin.vpn.push.MiPushMessageReceiver
import com.dalrolin.vpn.tool.Tools
import com.talkingdata.talkingdata_sdk_plugin.TalkingDataSDKPlugin
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.openapi.IWXAPI

import id.laskarmedia.openvpn_flutter.OpenVPNFlutterPlugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Expected reply for an unknown method on InitPush, GetOAID and WXBusinessPay, and for
     * isAppInstalled given a map instead of a string.
     */
    private val bad = "error INVALID_ARGUMENT No packageName provided"
    private val apps = "com.example.app/installedApps"

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Flags go into the application info, so passing FLAG_SYSTEM marks the package as a system
     * app.
     */
    private fun install(name: String, flags: Int = 0) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().also { it.packageName = name; it.flags = flags }
    })

    @Test
    fun startMakesWeChatApiAndRegistersEveryChannel() {
        val activity = launch()
        assertNotNull(MyApp.wxApi)
        // Exactly these six channels must be registered, no more and no fewer.
        assertEquals(setOf(apps, "AppGallery", "GetOAID", "InitPush", "WXBusinessPay", "androidRegIdChanel"),
            Dart(activity).handlers.keys)
        assertSame(activity, TalkingDataSDKPlugin.context)
    }

    @Test
    fun pushIdReachesListenerIsReplayedAndStopsOnCancel() {
        for (maker in listOf("Xiaomi", "HUAWEI")) {
            ShadowBuild.setManufacturer(maker)
            // The kept ids live in objects that outlast each launch, so they are cleared to stop
            // one maker's run from leaking into the next.
            MiPushMessageReceiver.mRegId = null
            Tools.mHuaWeiPushToken = null
            val dart = Dart(launch())
            // Listening before any id is kept sends nothing.
            assertNull(dart.send("androidRegIdChanel", "listen"))
            val replies = dart.send("InitPush", "initPush")
            val kept = if (maker == "HUAWEI") Tools.mHuaWeiPushToken else MiPushMessageReceiver.mRegId
            // initPush answers null, then the id arrives as an event on the sink that listen set;
            // the expected value is whichever id the maker's path kept.
            assertEquals("success null, event $kept", replies)
            // A new listener is replayed the kept id at once.
            assertEquals("event $kept", dart.send("androidRegIdChanel", "listen"))
            assertNull(dart.send("androidRegIdChanel", "cancel"))
            // After cancel, initPush no longer emits an event.
            assertEquals("success null", dart.send("InitPush", "initPush"))
            assertEquals(bad, dart.send("InitPush", "other"))
        }
    }

    @Test
    fun oaidComesFromHmsCoreElseEmptyAndLimited() {
        val dart = Dart(launch())
        val none = "success {oaid=, isLimitAdTracking=true}"
        // Without HMS Core, and later with it but no stored OAID, the reply is an empty id with
        // tracking limited.
        assertEquals(none, dart.send("GetOAID", "getHuaweiOAID"))
        install("com.huawei.hwid")
        assertEquals(none, dart.send("GetOAID", "getHuaweiOAID"))
        Settings.Global.putString(app.contentResolver, "pps_oaid", "oaid-1")
        // A track limit of 0 means tracking is not limited.
        Settings.Global.putInt(app.contentResolver, "pps_track_limit", 0)
        assertEquals("success {oaid=oaid-1, isLimitAdTracking=false}", dart.send("GetOAID", "getHuaweiOAID"))
        assertEquals(bad, dart.send("GetOAID", "other"))
    }

    @Test
    fun appGalleryOpensDetailPageOnlyWhenItResolves() {
        val activity = launch()
        val dart = Dart(activity)
        val arg = mapOf("package_name" to "com.dalrolin.vpn")
        assertEquals("success null", dart.send("AppGallery", "launchHuaweiAppGallery", arg))
        // With nothing able to handle the detail intent, no activity starts, yet the call still
        // succeeds.
        assertNull(shadowOf(activity).nextStartedActivity)
        val market = ComponentName("com.huawei.appmarket", "com.huawei.appmarket.Detail")
        shadowOf(app.packageManager).addActivityIfNotPresent(market)
        // The default category is needed for the intent to resolve to this activity.
        shadowOf(app.packageManager).addIntentFilterForActivity(market,
            IntentFilter("com.huawei.appmarket.intent.action.AppDetail").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals("success null", dart.send("AppGallery", "launchHuaweiAppGallery", arg))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.huawei.appmarket", started.`package`)
        assertEquals("com.dalrolin.vpn", started.getStringExtra("APP_PACKAGENAME"))
        assertEquals("notImplemented", dart.send("AppGallery", "other"))
    }

    @Test
    fun payHandsWeChatTheEntrustRequest() {
        val real = MyApp.wxApi
        val sent = mutableListOf<Any?>()
        // The proxy records the request given to sendReq and forwards every call to the real API,
        // so the reply still comes from it.
        MyApp.wxApi = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            if (method.name == "sendReq") sent.add(args[0])
            method.invoke(real, *(args ?: arrayOf()))
        } as IWXAPI
        val dart = Dart(launch())
        // The map key is spelled sesssionId, yet the query is expected to read sessionId=s-1.
        assertEquals("success false", dart.send("WXBusinessPay", "pay", mapOf("sesssionId" to "s-1")))
        val req = sent.single() as WXOpenBusinessView.Req
        assertEquals("wxpayOverseaEntrustAuthorization", req.businessType)
        assertEquals("sessionId=s-1", req.query)
        assertEquals(bad, dart.send("WXBusinessPay", "other"))
    }

    @Test
    fun installedAppsListsUserPackagesAndAnswersIsAppInstalled() {
        install("com.example.user")
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM)
        val dart = Dart(launch())
        val listed = dart.send(apps, "getInstalledApps")!!
        // The user package must be listed and the system package left out.
        assertTrue(listed, "com.example.user" in listed && "com.example.system" !in listed)
        assertEquals("success true", dart.send(apps, "isAppInstalled", "com.example.user"))
        assertEquals("success false", dart.send(apps, "isAppInstalled", "com.example.none"))
        assertEquals(bad, dart.send(apps, "isAppInstalled", mapOf("packageName" to "com.example.user")))
        assertEquals("notImplemented", dart.send(apps, "other"))
    }

    @Test
    fun vpnConsentGoesOnOnlyForRequest24Granted() {
        val activity = launch()
        // Only request code 24 with RESULT_OK sets consent to true; code 25 with the same result
        // sets it to false.
        shadowOf(activity).callOnActivityResult(24, Activity.RESULT_OK, null)
        assertEquals(true, OpenVPNFlutterPlugin.granted)
        shadowOf(activity).callOnActivityResult(25, Activity.RESULT_OK, null)
        assertEquals(false, OpenVPNFlutterPlugin.granted)
    }
}
