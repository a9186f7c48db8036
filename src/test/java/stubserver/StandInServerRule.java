package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talletia.util.AppContext;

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
        // The app's calls still in flight are answered, and what their answers post to the main thread runs, before
        // the server stops: none of it is left to run while the next test's application is being set up.
        long deadline = System.currentTimeMillis() + 30_000;
        while (AppContext.getInstance().okHttpClient.dispatcher().runningCallsCount() > 0
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        StandInServer.setTokenTtlMs(2 * 3600_000L);
    }

    public int port() {
        return server.getPort();
    }
}
