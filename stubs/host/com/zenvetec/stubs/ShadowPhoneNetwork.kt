// Stand-in for the phone's per-network HTTP. Under Robolectric Network.openConnection needs
// Android's own name lookup (NoSuchMethodError); this opens the URL directly, as the phone
// does over that network.
package com.zenvetec.stubs

import android.net.Network
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowPhoneNetwork : ShadowNetwork() {
    @Implementation
    protected fun openConnection(url: URL): URLConnection = url.openConnection()
}
