// Stand-in for the phone's radio joining a saved Wi-Fi network (before Android 10): it gets on
// only when the network is in sight in the scan, as a radio reaches only what is in range.
package com.zenvetec.stubs

import android.net.wifi.WifiManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiManager

@Implements(WifiManager::class)
class ShadowPhoneRadio : ShadowWifiManager() {
    @Implementation
    override fun reconnect(): Boolean {
        val saved = lastEnabledNetwork?.let { getWifiConfiguration(it.first) } ?: return false
        return scanResults.any { "\"${it.SSID}\"" == saved.SSID } && super.reconnect()
    }
}
