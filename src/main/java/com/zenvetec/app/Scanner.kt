package com.zenvetec.app

import android.app.Activity
import android.webkit.JavascriptInterface
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.json.JSONObject

/**
 * The in-app code scanner, backed by Google Play services' code-scanner module.
 *
 * The page never waits on this bridge. Its one call, scanQr(), returns at once, and the
 * result comes back as a page event: onZenvetecQr fires on the page once the scanner closes.
 */
class Scanner(private val act: Activity, private val js: (String) -> Unit) {

    /**
     * Hands a result to the page: {text} | {cancelled} | {error}, delivered as onZenvetecQr.
     */
    private fun give(o: JSONObject) {
        // The payload is quoted as a JSON string literal, so the handler receives a string to
        // parse, not an object; if the page has no handler, nothing runs.
        js("window.onZenvetecQr&&onZenvetecQr(${JSONObject.quote(o.toString())})")
    }

    /**
     * Starts the Play-services scanner for QR, Code 128 and Data Matrix codes. Returns nothing:
     * the success, cancel and failure listeners all deliver the result back to the page
     * through [give].
     */
    private fun start() {
        // Only these three formats are read; codes of other formats are not returned.
        val opts = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_CODE_128, Barcode.FORMAT_DATA_MATRIX)
            .enableAutoZoom()
            .build()
        try {
            // Exactly one of the three listeners fires per scan, so the page gets one onZenvetecQr
            // per scanQr call.
            GmsBarcodeScanning.getClient(act, opts).startScan()
                .addOnSuccessListener { give(JSONObject().put("text", it.rawValue ?: "")) }
                .addOnCanceledListener { give(JSONObject().put("cancelled", true)) }
                .addOnFailureListener {
                    // The first scanner launch may need to download the module, hence the hint
                    // about internet access.
                    give(JSONObject().put("error",
                        "The scanner could not start: ${it.message ?: it.toString()}. " +
                        "It needs Google Play services and, the first time, internet to fetch the scanner."))
                }
        } catch (e: Exception) {
            // Errors thrown while building the client or starting the scan still reach the page as
            // an error result.
            give(JSONObject().put("error", e.message ?: e.toString()))
        }
    }

    /**
     * Methods here run on a bridge thread, so the scanner is started on the UI thread.
     */
    inner class Bridge {
        /** Opens the scanner overlay. Always returns true (the outcome arrives as onZenvetecQr). */
        @JavascriptInterface fun scanQr(): Boolean { act.runOnUiThread { start() }; return true }
        /** Presence probe for the page. */
        @JavascriptInterface fun version(): String = "0.3.1"
    }
}
