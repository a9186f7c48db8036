package stubserver;

import org.junit.rules.ExternalResource;

/**
 * The stand-in server for one test: started in-process on a free port, with the JVM proxy properties (the app's
 * server setting) pointing at it, and stopped afterwards.
 */
public class StandInServerRule extends ExternalResource {
    private StandInServer server;

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        StandInServer.setTokenTtlMs(2 * 3600_000L);
    }

    public int port() {
        return server.getPort();
    }
}
