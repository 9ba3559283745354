/*
 * Exercises the ZenvetecPair bridge that the page uses to set up an Orient air conditioner:
 * listing kinds, scanning Wi-Fi, asking for permissions, and a pairing that runs in the background
 * while status is polled. Each test starts from Phone.surroundings and a fresh activity. The scan
 * holds the AC's hotspot, the home network and a neighbour's, and the bridge object is taken from
 * the WebView. Pairing tests run an AcDevice on OrientPair.AC_IP and choose the Connect prompt's
 * answer through ShadowConnectPrompt.tap before calling pair, then wait with finished() and read
 * the result and log from status.
 */
package com.zenvetec.app

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.view.View
import com.zenvetec.stubs.AcDevice
import com.zenvetec.stubs.Phone
import com.zenvetec.stubs.ShadowConnectPrompt
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * allow() grants these three at application level; answering the activity's request alone does
     * not grant them.
     */
    private val scanPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
    private lateinit var act: MainActivity
    private lateinit var page: Pairing.Bridge
    private val pairArgs = """{"hotspot":"ORIENT-A4CF12B3C9D0","key":"8H3K2M9Q","ssid":"Home","pass":"home-secret"}"""

    @Before fun setUp() {
        // The hotspot is seen in lower case here, yet scan reports it in upper case, so the app
        // recognises hotspot names in either case.
        Phone.surroundings(app, "orient-a4cf12b3c9d0", "Home")
        act = start()
        page = shadowOf(act.web).getJavascriptInterface("ZenvetecPair") as Pairing.Bridge
    }

    private fun allow() = shadowOf(app).grantPermissions(*scanPermissions)

    private fun finished(): JSONObject {
        val end = System.currentTimeMillis() + 60_000
        // Polls every 200 ms until running turns false or 60 s pass. After a timeout it returns a
        // status still marked running, and the caller's checks then fail.
        while (JSONObject(page.status("orient")).getBoolean("running") && System.currentTimeMillis() < end) Thread.sleep(200)
        return JSONObject(page.status("orient"))
    }

    @Test fun kindsAndUnknownKind() {
        assertEquals("orient", org.json.JSONArray(page.kinds()).getJSONObject(0).getString("kind"))
        // An unknown kind gives an error object from scan, an empty home SSID and false from
        // cancel, rather than throwing.
        val unknown = JSONObject(page.scan("daikin"))
        assertFalse(unknown.getBoolean("ok")); assertEquals("this app cannot pair that kind of device", unknown.getString("error"))
        assertEquals("", page.homeSsid("daikin"))
        assertFalse(page.cancel("daikin"))
    }

    @Test fun scanListsTheHotspotApartFromNetworksStrongestFirst() {
        allow()
        val found = JSONObject(page.scan("orient"))
        // Only the hotspot goes in hotspots; networks leaves it out and orders the rest by signal,
        // with Home at -61 before Neighbour at -77.
        assertEquals("[\"ORIENT-A4CF12B3C9D0\"]", found.getJSONArray("hotspots").toString())
        val nets = found.getJSONArray("networks")
        assertEquals(listOf("Home", "Neighbour"), (0 until nets.length()).map { nets.getJSONObject(it).getString("ssid") })
        // homeSsid and current follow the connection info Phone sets, not the scan order.
        assertEquals("Home", page.homeSsid("orient"))
        val networks = JSONObject(page.networks("orient"))
        assertEquals("Home", networks.getString("current"))
        assertEquals("Home", networks.getJSONArray("networks").getJSONObject(0).getString("ssid"))
    }

    @Test fun scanAsksForPermissionsAndNeedsWifiAndLocation() {
        // Both answers are tried. Neither grants the permissions to the app, so the second scan
        // still asks, and the page hears each answer through onZenvetecPerm.
        for (granted in listOf(true, false)) {
            assertEquals("permission", JSONObject(page.scan("orient")).getString("need"))
            val asked = shadowOf(act).lastRequestedPermission
            assertEquals(OrientPair.REQ_PERM, asked.requestCode)
            val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { answer })
            assertEquals("window.onZenvetecPerm&&onZenvetecPerm($granted)", shadowOf(act.web).lastEvaluatedJavascript)
        }
        allow()
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertTrue(JSONObject(page.scan("orient")).getString("error").startsWith("Location is off"))
        // With location still off, turning Wi-Fi off changes the error, so Wi-Fi is checked before
        // location.
        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java).setWifiEnabled(false)
        assertTrue(JSONObject(page.scan("orient")).getString("error").startsWith("Wi-Fi is off"))
    }

    @Test fun pairSendsTheHomeWifiToTheAc() = AcDevice(OrientPair.AC_IP).use { ac ->
        allow()
        // Connect makes the prompt report the hotspot network available at once.
        ShadowConnectPrompt.tap = "Connect"
        // pair only starts the work; ok means it began, and the outcome arrives later under result
        // in status.
        assertTrue(JSONObject(page.pair("orient", pairArgs)).getBoolean("ok"))
        val status = finished()
        assertFalse(status.getBoolean("running"))
        val result = status.getJSONObject("result")
        assertTrue(result.getBoolean("ok")); assertTrue(result.getBoolean("connected"))
        // The AC keeps what setWifi carried, so this shows the home name and passphrase reached
        // it.
        assertEquals("Home" to "home-secret", ac.ssid to ac.passphrase)
        val log = status.getJSONArray("log").toString()
        for (line in listOf("ORIENT-A4CF12B3C9D0 seen: security", "The AC answers on the hotspot link", "The AC reports it is on your Wi-Fi."))
            assertTrue(line, log.contains(line))
    }

    @Test fun pairRefusesBadInputAndASecondPairingAndStopsOnCancel() {
        allow()
        // A hotspot name of the wrong shape and an empty passphrase are each refused before any
        // pairing starts.
        val bad = JSONObject(page.pair("orient", pairArgs.replace("ORIENT-A4CF12B3C9D0", "ORIENT-12")))
        assertFalse(bad.getBoolean("ok")); assertTrue(bad.getString("error").startsWith("the hotspot name"))
        val missing = JSONObject(page.pair("orient", pairArgs.replace("home-secret", "")))
        assertFalse(missing.getBoolean("ok")); assertTrue(missing.getString("error").contains("are all needed"))

        // Android gives up at once each time, so the join keeps retrying until it is cancelled.
        ShadowConnectPrompt.tap = "Cancel"
        assertTrue(JSONObject(page.pair("orient", pairArgs)).getBoolean("ok"))
        val again = JSONObject(page.pair("orient", pairArgs))
        assertFalse(again.getBoolean("ok")); assertEquals("a pairing is already running", again.getString("error"))
        // While it runs, a lost page shows no error screen.
        fail(act)
        assertEquals(View.GONE, act.problem.visibility)
        // Leaves time for several failed joins before cancelling, so the log shows a retry.
        Thread.sleep(1500)
        // cancel returns true while a pairing runs.
        assertTrue(page.cancel("orient"))
        val status = finished()
        assertTrue(status.getJSONArray("log").toString().contains("is in sight again: joining."))
        val result = status.getJSONObject("result")
        assertFalse(result.getBoolean("ok")); assertTrue(result.getString("error").endsWith("stopped on request"))
    }

    @Test fun pairBeforeAndroid10JoinsThroughASavedNetworkAndAlwaysRemovesIt() = AcDevice(OrientPair.AC_IP).use { ac ->
        val wifi = app.getSystemService(WifiManager::class.java)
        // SDK_INT 28 sends the app down the saved-network path; the finally restores 35 for later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            // The AC closes its hotspot before the phone gets on: the saved hotspot goes again.
            shadowOf(wifi).setScanResults(listOf(Phone.seen("Home", "[WPA2-PSK-CCMP][ESS]", -61, 5180)))
            assertTrue(JSONObject(page.pair("orient", pairArgs)).getBoolean("ok"))
            assertTrue(finished().getJSONObject("result").getString("error").contains("did not connect to ORIENT-A4CF12B3C9D0 in 30 s"))
            // The saved hotspot is removed even when the join fails.
            @Suppress("DEPRECATION") assertEquals(0, wifi.configuredNetworks.size)
            // The hotspot is in sight: the phone gets on, and Android names it in quotes.
            Phone.surroundings(app, "ORIENT-A4CF12B3C9D0", "Home")
            assertTrue(JSONObject(page.pair("orient", pairArgs)).getBoolean("ok"))
            assertTrue(finished().getJSONObject("result").getBoolean("ok"))
            assertEquals("Home" to "home-secret", ac.ssid to ac.passphrase)
        } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
    }
}
