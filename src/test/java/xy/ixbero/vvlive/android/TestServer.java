package xy.ixbero.vvlive.android;

import server.xy.ixbero.vvlive.server.StubServer;

/**
 * Points the app at the server stand-in: the one given by -Dvvlive.server, else one started here
 * in-process on a free port. Call it before the app is created (@BeforeClass).
 */
public final class TestServer {

    private TestServer() {
    }

    public static void ensureStarted() {
        if (System.getProperty("vvlive.server") == null || Boolean.getBoolean("vvlive.server.inprocess")) {
            System.setProperty("vvlive.server", "http://127.0.0.1:" + StubServer.start(0) + "/");
            System.setProperty("vvlive.server.inprocess", "true");
        }
    }
}
