/*
 * Installs, once per JVM, an https handler that serves bodies from BODIES by URL path, records
 * every connection it opens, and makes getResponseCode wait on a shared latch. The first test
 * holds the latch so VIP lookups cannot answer, then releases it and checks that the player
 * becomes VIP and that clearCache drops the entry. The second test answers every lookup path, runs
 * each lookup, waits for the background threads by name, and checks that every opened connection
 * was disconnected and that every stream it handed out was closed. Threads are found only by their
 * names, so those names must match what the lookups use.
 */
package selnenor.vault.www;

import selnenor.vault.www.auth.AuthenticationManager;
import selnenor.vault.www.companions.CompanionAPIManager;
import selnenor.vault.www.goldkappa.GoldKappaManager;
import selnenor.vault.www.vip.VIPManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The web lookups, answered by an in-process fake of https (nothing leaves the JVM; any address
 * without a canned answer fails as if unreachable).
 */
class WebLookupsTest {

    /** Canned body by URL path; the host the code names is never contacted. */
    private static final Map<String, String> BODIES = new ConcurrentHashMap<>();
    /**
     * Collects every connection across tests; the second test clears it before its lookups.
     */
    private static final List<FakeConnection> OPENED = new CopyOnWriteArrayList<>();
    /**
     * getResponseCode waits on this for up to 10 s: a count of 0 lets responses through at once,
     * and 1 holds them until countDown. It is volatile because tests swap it while lookup threads
     * read it.
     */
    private static volatile CountDownLatch gate = new CountDownLatch(0);

    @BeforeAll
    static void installFakeHttps() {
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
        // second call, so a system property records that it has been installed.
        synchronized (WebLookupsTest.class) {
            if (Boolean.getBoolean("selnenor.vault.www.fakeHttps")) return;
            // Returning null for every other protocol leaves those to the default handlers.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // A path with no canned body fails with IOException, as an unreachable host
                    // would.
                    if (!BODIES.containsKey(u.getPath())) throw new IOException("no outside network in tests: " + u);
                    FakeConnection connection = new FakeConnection(u);
                    OPENED.add(connection);
                    return connection;
                }
            } : null);
            System.setProperty("selnenor.vault.www.fakeHttps", "true");
        }
    }

    @Test
    void aVipConfirmedByTwoRequestsIsDroppedByClearCache() throws Exception {
        UUID player = UUID.randomUUID();
        BODIES.put("/vip.json", "{\"dylanVIP\":[\"" + player + "\"]}");
        gate = new CountDownLatch(1);
        VIPManager vip = VIPManager.getInstance();
        // The latch is held, so both calls come back false before any response has been read.
        assertFalse(vip.getIsVIP(player));
        assertFalse(vip.getIsVIP(player));
        gate.countDown();
        // The latch is released, and the test waits for the request thread to end before expecting
        // VIP status.
        awaitThreads("VIP Request - " + player);
        assertTrue(vip.getIsVIP(player));

        vip.clearCache(player);
        assertFalse(vip.getIsVIP(player), "after clearCache the player must be looked up again");
        // Waits for the new lookup thread started after clearCache, so it does not outlive the
        // test.
        awaitThreads("VIP Request - " + player);
    }

    @Test
    void everyLookupClosesItsStreamAndDisconnects() throws Exception {
        UUID player = UUID.randomUUID();
        // A fresh name each run, the first 8 characters of the uuid, keeps an earlier cached
        // leader from answering.
        String name = "leader_" + player.toString().substring(0, 8);
        BODIES.put("/vip.json", "{\"dylanVIP\":[]}");
        BODIES.put("/companion-leaders.json", "[{\"name\":\"" + name + "\",\"uuid\":\"" + player + "\"}]");
        BODIES.put("/golden_kappa.json", "[\"" + player + "\"]");
        BODIES.put("/rewards", "{\"id\":\"" + player + "\",\"rewards\":{}}");
        BODIES.put("/pre-release/client_start", "{}");
        BODIES.put("/users/reward", "{\"tier\":[]}");
        // A count of 0 means no response waits.
        gate = new CountDownLatch(0);
        OPENED.clear();

        VIPManager.getInstance().getIsVIP(player);
        CompanionAPIManager.getInstance().getIsCompanionLeader(name, player);
        GoldKappaManager.getInstance().isGoldKappa(player);
        RewardsManager.getInstance().getRewardData(player);
        AuthenticationManager.getInstance().authenticateBlocking(player);
        awaitThreads("VIP Request - " + player);
        awaitThreads("Companion Leaders - " + name);
        awaitThreads("Gold Kappa Shield - " + player);
        awaitThreads("Player Rewards Request - " + player);

        assertTrue(CompanionAPIManager.getInstance().getIsCompanionLeader(name, player));
        assertTrue(GoldKappaManager.getInstance().isGoldKappa(player));
        // At least six connections, one per canned path; repeated lookups can add more.
        assertTrue(OPENED.size() >= 6, "lookups made: " + OPENED.size());
        for (FakeConnection connection : OPENED) {
            assertTrue(connection.disconnected, "not disconnected: " + connection.getURL());
            // A null stream means the body was never asked for, so nothing was left open.
            assertTrue(connection.stream == null || connection.stream.closed, "stream left open: " + connection.getURL());
        }
    }

    /**
     * Joins every live thread with exactly this name for up to 10 s each; if no such thread
     * exists, it returns at once.
     */
    private static void awaitThreads(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) thread.join(TimeUnit.SECONDS.toMillis(10));
        }
    }

    private static final class FakeConnection extends HttpURLConnection {
        volatile boolean disconnected;
        volatile TrackedStream stream;

        FakeConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            this.connected = true;
        }

        @Override
        public int getResponseCode() throws IOException {
            // Every response is 200 once the gate opens; a timeout or an interrupt becomes an
            // IOException, so the lookup sees a failed request.
            try {
                if (!gate.await(10, TimeUnit.SECONDS)) throw new IOException("gate timed out");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return 200;
        }

        @Override
        public InputStream getInputStream() {
            // The stream is made once per connection from the body for its path as UTF-8, so every
            // caller gets the same tracked stream and its close is recorded.
            if (this.stream == null) {
                this.stream = new TrackedStream(BODIES.get(this.url.getPath()).getBytes(StandardCharsets.UTF_8));
            }
            return this.stream;
        }

        @Override
        public OutputStream getOutputStream() {
            // Anything the code writes as a request body is accepted and discarded.
            return new ByteArrayOutputStream();
        }

        @Override
        public void disconnect() {
            this.disconnected = true;
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    private static final class TrackedStream extends ByteArrayInputStream {
        volatile boolean closed;

        TrackedStream(byte[] body) {
            super(body);
        }

        @Override
        public void close() {
            this.closed = true;
        }
    }
}
