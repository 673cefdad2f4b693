/*
 * Wraps an SSLSocketFactory so that sockets made through it are also reported to a
 * ShareClient.Sockets owner through keep. Every call is delegated to f. Each overload that makes a
 * new socket passes the finished socket to keep before returning it.
 */
package galvinix.app.share

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocketFactory

// Hands every socket it makes, and every socket it layers over, to the owner's keep.
class RecordingSocketFactory internal constructor(
    private val f: SSLSocketFactory,
    private val owner: ShareClient.Sockets,
) : SSLSocketFactory() {
    override fun getDefaultCipherSuites(): Array<String> = f.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = f.supportedCipherSuites
    override fun createSocket(): Socket = f.createSocket().also(owner::keep)
    override fun createSocket(host: String?, port: Int): Socket =
        f.createSocket(host, port).also(owner::keep)
    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        f.createSocket(host, port, localHost, localPort).also(owner::keep)
    override fun createSocket(host: InetAddress?, port: Int): Socket =
        f.createSocket(host, port).also(owner::keep)
    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        f.createSocket(address, port, localAddress, localPort).also(owner::keep)
    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        // Here keep receives the existing socket, which may be null, before it is layered; the new
        // layered socket returned by f is not passed to keep.
        owner.keep(s); return f.createSocket(s, host, port, autoClose)
    }
}
