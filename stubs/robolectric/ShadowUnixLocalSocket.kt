// Stand-in for the phone's native android.net.LocalSocket, which cannot connect under Robolectric:
// a Robolectric shadow backed by Java's Unix-domain SocketChannel (FILESYSTEM namespace only).
package com.valvavik.sim

import android.net.LocalSocket
import android.net.LocalSocketAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.InputStream
import java.io.OutputStream
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel

@Implements(LocalSocket::class)
class ShadowUnixLocalSocket {
    private var ch: SocketChannel? = null

    @Implementation fun connect(endpoint: LocalSocketAddress) {
        // Addresses outside the FILESYSTEM namespace throw IllegalArgumentException in this
        // shadow, unlike the platform LocalSocket, which also connects in the ABSTRACT and
        // RESERVED namespaces.
        require(endpoint.namespace == LocalSocketAddress.Namespace.FILESYSTEM) { "only FILESYSTEM sockets are shadowed" }
        ch = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.name))
    }
    @Implementation fun getOutputStream(): OutputStream = Channels.newOutputStream(ch ?: throw java.io.IOException("not connected"))
    @Implementation fun getInputStream(): InputStream = Channels.newInputStream(ch ?: throw java.io.IOException("not connected"))
    @Implementation fun close() { ch?.close() }
}
