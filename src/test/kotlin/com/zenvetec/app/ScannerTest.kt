/*
 * Runs a QR scan through the ZenvetecApp bridge, with the camera's picture chosen by the
 * camera.picture property that GmsBarcodeScanner reads. It checks the three outcomes the page can
 * receive: text, cancelled and error, and then the bridge's version.
 */
package com.zenvetec.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    /** Scans as the page does and gives what onZenvetecQr received. */
    private fun scan(picture: String?): JSONObject {
        if (picture != null) System.setProperty("camera.picture", picture) else System.clearProperty("camera.picture")
        val act = start()
        val bridge = shadowOf(act.web).getJavascriptInterface("ZenvetecApp") as Scanner.Bridge
        // Task listeners run as they are added, so the answer script has already been evaluated
        // when scanQr returns.
        assertTrue(bridge.scanQr())
        val script = shadowOf(act.web).lastEvaluatedJavascript
        // The page receives one JSON string literal whose content is itself a JSON object, so it
        // is decoded twice; a script that does not match makes !! throw.
        val quoted = Regex("""^window\.onZenvetecQr&&onZenvetecQr\((".*")\)$""").find(script)!!.groupValues[1]
        return JSONObject(org.json.JSONTokener(quoted).nextValue() as String)
    }

    @Test fun qrScanGivesTextCancelOrError() {
        assertEquals("ORIENT-A4CF12B3C9D0 KEY 8H3K2M9Q", scan("src/test/resources/qr.png").getString("text"))
        assertTrue(scan(null).getBoolean("cancelled"))
        // A file ImageIO cannot read fails the task, and the app puts its own prefix before the
        // reason.
        assertTrue(scan("pom.xml").getString("error").startsWith("The scanner could not start: pom.xml is not a picture"))
        assertEquals("0.3.1", (shadowOf(start().web).getJavascriptInterface("ZenvetecApp") as Scanner.Bridge).version())
    }
}
