/*
 * Declares the contract for one radio kind's pairing backend: kind and label, JSON status, network
 * and scan results, the home SSID, a pair call taking JSON arguments, and cancellation.
 */
package com.zenvetec.app

import org.json.JSONException
import org.json.JSONObject

// Pairing backend for one radio kind.
interface Pairer {
    val kind: String
    val label: String
    @Throws(JSONException::class)
    fun status(): JSONObject
    @Throws(JSONException::class)
    fun networks(): JSONObject?
    @Throws(JSONException::class)
    fun scan(): JSONObject
    fun homeSsid(): String?
    @Throws(JSONException::class)
    fun pair(args: JSONObject): JSONObject
    /** Stop in-flight work. */
    fun cancel(): Boolean

    val hint: String

    val quiet: Boolean
}
