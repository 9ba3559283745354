package com.zenvetec.app

import android.app.Activity
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pairing as one generic JS interface: each device kind is a Pairer in [all], and every call
 * names the kind it is for. A kind this build cannot pair gets an error result instead.
 */
class Pairing(act: Activity) {

    /**
     * Each entry needs a kind distinct from the others, since lookup by kind takes only the first
     * match.
     */
    val all: List<Pairer> = listOf(
        OrientPair(act),
    )

    /** True if any pairer reports quiet. */
    val quiet: Boolean get() = all.any { it.quiet }

    /**
     * Null here is what lets every bridge call fall back to an error result instead of throwing
     * into the page.
     */
    private fun of(kind: String): Pairer? = all.firstOrNull { it.kind == kind }

    /**
     * Built fresh on each call, so no caller can alter a shared error object.
     */
    private fun unknown() = JSONObject().put("ok", false).put("error", "this app cannot pair that kind of device")

    inner class Bridge {
        /** Pairable kinds, for the UI to list. */
        @JavascriptInterface fun kinds(): String = JSONArray(all.map {
            // Every kind is listed as experimental, whatever the pairer itself reports.
            JSONObject().put("kind", it.kind).put("label", it.label).put("hint", it.hint).put("experimental", true)
        }).toString()
        /** Device scan for the given kind. */
        @JavascriptInterface fun scan(kind: String): String = (of(kind)?.scan() ?: unknown()).toString()
        /** Network scan for the given kind. */
        @JavascriptInterface fun networks(kind: String): String = (of(kind)?.networks() ?: unknown()).toString()
        /** The SSID this device is on now, or empty. */
        @JavascriptInterface fun homeSsid(kind: String): String = of(kind)?.homeSsid() ?: ""
        /** Pairs with the given options; unparsable options become an empty object. */
        @JavascriptInterface fun pair(kind: String, args: String): String =
            (of(kind)?.pair(runCatching { JSONObject(args) }.getOrDefault(JSONObject())) ?: unknown()).toString()
        /** Pairing status. */
        @JavascriptInterface fun status(kind: String): String = (of(kind)?.status() ?: unknown()).toString()
        /** Cancels pairing. */
        @JavascriptInterface fun cancel(kind: String): Boolean = of(kind)?.cancel() ?: false
    }
}
