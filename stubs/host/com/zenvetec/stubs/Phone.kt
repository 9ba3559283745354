// Stand-in for the phone's radio and settings: Wi-Fi and location on, what a Wi-Fi scan shows,
// and the network the phone is on, played through Robolectric's shadows.
package com.zenvetec.stubs

import android.content.Context
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiSsid
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

object Phone {
    /** The AC's hotspot, the home network the phone is on, and a neighbour's, all in sight. */
    fun surroundings(context: Context, hotspot: String, home: String) {
        val wifi = context.getSystemService(WifiManager::class.java)
        @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
        // Android throttles scans: the app reads the results at hand at once.
        shadowOf(wifi).setStartScanSucceeds(false)
        shadowOf(wifi).setScanResults(listOf(
            seen(hotspot, "[WPA2-PSK-CCMP][ESS]", -48, 2437),
            seen(home, "[WPA2-PSK-CCMP][ESS]", -61, 5180),
            seen("Neighbour", "[WPA2-PSK-CCMP][ESS]", -77, 2412)))
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(home) })
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }

    private var bssid = 0

    /** A scan result as Android gives it, with its SSID set as WifiSsid. */
    fun seen(ssid: String, capabilities: String, level: Int, frequency: Int): ScanResult =
        ShadowScanResult.newInstance(ssid, "02:00:00:00:00:%02x".format(++bssid % 256), capabilities, level, frequency)
            .also { it.setWifiSsid(WifiSsid.fromBytes(ssid.toByteArray())) }
}
