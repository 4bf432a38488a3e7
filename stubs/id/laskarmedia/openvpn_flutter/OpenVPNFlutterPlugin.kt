// Stand-in for the openvpn_flutter plug-in: it keeps the last VPN consent decision, that is whether the
// pending connection would go on. No VPN is started.
package id.laskarmedia.openvpn_flutter

object OpenVPNFlutterPlugin {
    var granted: Boolean? = null

    fun connectWhileGranted(granted: Boolean) {
        this.granted = granted
    }
}
