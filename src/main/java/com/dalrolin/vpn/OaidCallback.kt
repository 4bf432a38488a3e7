/*
 * Callback pair reporting an OAID with its tracking-limit flag, or an error message.
 */
package com.dalrolin.vpn

interface OaidCallback {
    fun onSuccess(oaid: String, isOaidTrackLimited: Boolean)
    fun onFail(errMsg: String)
}
