package xy.ixbero.vvlive.android.auth

import server.xy.ixbero.vvlive.server.StubServer

/**
 * The server stand-in, started once per test JVM: the app's graph (and so ApiService's base URL) is
 * built once, so every test class must keep talking to the same server.
 */
object TestServer {
    @JvmStatic
    fun ensureStarted() {
        if (System.getProperty(ServerConfig.PROPERTY) == null) {
            System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + StubServer.start(0) + "/")
        }
    }
}
