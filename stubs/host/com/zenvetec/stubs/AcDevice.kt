// Stand-in for the Orient air conditioner in pairing mode: a small HTTP device on port 80 of the
// address OrientPair's setting zenvetec.ac names (a loopback address here). It answers what the app
// sends while pairing, keeps the Wi-Fi details it is given, and keeps every request it received.
package com.zenvetec.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONObject

class AcDevice(host: String) : AutoCloseable {
    /** Each request as "METHOD /path body". */
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())
    @Volatile var ssid = ""; private set
    @Volatile var passphrase = ""; private set

    /** It joins the home Wi-Fi once it holds a name and a passphrase. */
    val connected get() = ssid.isNotEmpty() && passphrase.isNotEmpty()

    private val server = HttpServer.create(InetSocketAddress(host, 80), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            received += "${ex.requestMethod} $path $body".trim()
            val post = ex.requestMethod == "POST"
            val reply: JSONObject? = when {
                path == "/api/state" -> JSONObject().put("mode", "pairing").put("ssid", ssid).put("connected", connected)
                path == "/command/refresh" -> JSONObject().put("ok", true)
                path == "/command/setWifi" && post -> JSONObject(body).let {
                    ssid = it.optString("ssid"); passphrase = it.optString("passphrase")
                    JSONObject().put("ok", true)
                }
                path == "/command/getStatus" && post && JSONObject(body).optString("data") == "connected" ->
                    JSONObject().put("connected", connected)
                else -> null
            }
            val out = (reply ?: JSONObject().put("error", "no such command")).toString().toByteArray()
            ex.sendResponseHeaders(if (reply != null) 200 else 404, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }

    override fun close() = server.stop(0)
}
