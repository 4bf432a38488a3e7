/*
 * Reports whether the device maker is HUAWEI, in any letter case.
 */
package com.dalrolin.vpn.tool

import android.os.Build

object DeviceUtils {
    fun isHuawei(): Boolean = Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)
}
