// Stand-in for Android's Connect prompt, shown when an app asks to join a Wi-Fi network
// (ConnectivityManager.requestNetwork): the person taps [tap], "Connect" or "Cancel";
// null leaves the prompt open.
package com.zenvetec.stubs

import android.net.ConnectivityManager
import android.net.NetworkRequest
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

@Implements(ConnectivityManager::class)
class ShadowConnectPrompt : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, timeoutMs: Int) {
        super.requestNetwork(request, callback, timeoutMs)
        // Answers inside the call; Android's callbacks arrive later, asynchronously.
        when (tap) {
            "Connect" -> callback.onAvailable(ShadowNetwork.newInstance(HOTSPOT_NET))
            "Cancel" -> callback.onUnavailable()
        }
    }

    companion object {
        const val HOTSPOT_NET = 42
        @JvmStatic @Volatile var tap: String? = "Connect"
    }
}
