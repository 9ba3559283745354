// The start: runs the app as the phone does, with Robolectric as the host. Robolectric creates
// MainActivity, in the surroundings Phone sets and beside the AC stand-in. Its WebView runs no page
// script, so this plays the page: it reads one bridge call a line, as the page's script writes it
// (ZenvetecPair.kinds(), ZenvetecApp.scanQr(), ...), calls it on the object the app registered
// under that name, prints the answer and each script the app runs on the page. A pairing that
// starts is waited out, as the page waits for it. Permission prompts are answered with Allow.
package com.zenvetec.stubs

import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.zenvetec.app.MainActivity
import com.zenvetec.app.OrientPair
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

object Start {
    @JvmStatic fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Host::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class Host {
    @Test fun run() = AcDevice(OrientPair.AC_IP).use { ac ->
        Phone.surroundings(RuntimeEnvironment.getApplication(), "ORIENT-A4CF12B3C9D0", "Home")
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = (act.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        println("opened ${shadowOf(web).lastLoadedUrl}")
        var script = shadowOf(web).lastEvaluatedJavascript
        var asked = shadowOf(act).lastRequestedPermission
        var heard = 0
        val call = Regex("""^\s*(\w+)\.(\w+)\((.*)\)\s*;?\s*$""")
        System.`in`.bufferedReader().lineSequence().forEach { line ->
            val m = call.find(line) ?: return@forEach println("not a bridge call: $line")
            val (name, method, text) = m.destructured
            val bridge = shadowOf(web).getJavascriptInterface(name) ?: return@forEach println("no bridge $name")
            val args = JSONArray("[$text]")
            val target = bridge.javaClass.methods.firstOrNull { it.name == method && it.parameterCount == args.length() }
                ?: return@forEach println("$name has no $method with ${args.length()} arguments")
            println("-> " + target.invoke(bridge, *Array(args.length()) { args.get(it).toString() }))
            if (method == "pair") while (JSONObject(target.declaringClass.getMethod("status", String::class.java)
                    .invoke(bridge, args.getString(0)) as String).optBoolean("running")) Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            val request = shadowOf(act).lastRequestedPermission
            if (request != null && request !== asked) {
                asked = request
                println("Android asks for ${request.requestedPermissions.joinToString()}: Allow")
                shadowOf(act.application).grantPermissions(*request.requestedPermissions)
                act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            val now = shadowOf(web).lastEvaluatedJavascript
            if (now != null && now !== script) { script = now; println("page runs: $now") }
            val got = synchronized(ac.received) { ac.received.drop(heard) }
            heard += got.size
            got.forEach { println("AC received: $it") }
        }
    }
}
