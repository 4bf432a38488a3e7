// Stand-in for HMS Ads Kit's OAID client: without HMS Core (com.huawei.hwid) it throws IOException; with
// it, it reads the OAID and the limit flag that the device keeps in Settings.Global, or null when none.
package com.huawei.hms.ads.identifier

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import java.io.IOException

object AdvertisingIdClient {
    class Info(val id: String, val isLimitAdTrackingEnabled: Boolean)

    fun getAdvertisingIdInfo(context: Context): Info? {
        try {
            context.packageManager.getPackageInfo("com.huawei.hwid", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            throw IOException("HMS Core is not installed")
        }
        val id = Settings.Global.getString(context.contentResolver, "pps_oaid") ?: return null
        return Info(id, Settings.Global.getInt(context.contentResolver, "pps_track_limit", 0) == 1)
    }
}
