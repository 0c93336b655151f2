/*
 * Drives RealmClient against an HttpServer on the loopback address with a free port. Its one
 * handler records each exchange, counts down entered, waits on hold, and answers with the current
 * status and body. It always adds the same Last-Modified header. Each test changes status, body or
 * hold, and checks conversion, caching in a temporary folder, conditional 304 answers, how errors
 * are classed, the auth and depth parameters, no answer, and two concurrent fetches of one URL.
 */
package com.evrovio.torus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrovio.torus2.RealmClient.RealmClientException;
import com.evrovio.torus2.exception.InternalIOException;
import com.evrovio.torus2.model.ParentRealm;
import com.evrovio.torus2.model.Record.Layer;
import com.evrovio.torus2.rw.RealmReaderWriter;
import com.evrovio.utils.MDCThreadPoolExecutor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RealmClient as a caller uses it, against a parent served on 127.0.0.1.
 */
public class RealmClientTest {

    /**
     * The test expects the 'draft' layer to be dropped. The padded id with a slash should become
     * maps_north, and the third layer should keep its own dates. Only two layers come back.
     */
    private static final String RECORDS = "<records>"
            + "<record><layer name='draft'><id>draft</id></layer></record>"
            + "<record><layer name='final'><id> maps/north </id><title>North</title></layer></record>"
            + "<record><layer name='final'><id>own</id><lastModified>Tue, 01 Dec 2026 10:00:00 GMT</lastModified>"
            + "<creationDate>Mon, 30 Nov 2026 09:00:00 GMT</creationDate></layer></record>"
            + "</records>";
    /**
     * This equals the Last-Modified header the handler sends, and layers with no lastModified of
     * their own are expected to take it. The two dates below match the third record's own
     * elements.
     */
    private static final Date HEADER_DATE = Date.from(Instant.parse("2026-12-02T08:00:00Z"));
    private static final Date OWN_MODIFIED = Date.from(Instant.parse("2026-12-01T10:00:00Z"));
    private static final Date OWN_CREATED = Date.from(Instant.parse("2026-11-30T09:00:00Z"));

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The handler adds exchanges on server threads while the test thread reads them, so the list
     * is copy-on-write.
     */
    private final List<HttpExchange> requests = new CopyOnWriteArrayList<HttpExchange>();
    /**
     * Counts down on the first request, so a test can wait until the server is inside the handler.
     */
    private final CountDownLatch entered = new CountDownLatch(1);
    /**
     * A count of zero lets the handler pass at once unless a test swaps in a new latch. The field
     * is volatile so that the handler thread sees the swap.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private volatile int status = 200;
    private volatile String body = RECORDS;

    /**
     * The id p1 names the cache file that tests read back. The creation date is what layers
     * without one are expected to get.
     */
    private final ParentRealm parent = new ParentRealm("p1", "Parent", Date.from(Instant.parse("2026-01-01T00:00:00Z")));
    private final RealmClient client = new RealmClient();
    private HttpServer server;
    private String url;
    private RealmReaderWriter rw;

    @Before
    public void startParent() throws Exception {
        // Port 0 asks the system for a free port, and the real port is read after start to build
        // url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/records", exchange -> {
            requests.add(exchange);
            entered.countDown();
            try {
                hold.await();
            } catch (InterruptedException ie) {
                // If the wait is interrupted, the interrupt flag is restored and the request is
                // still answered, so the client is not left waiting.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().add("Last-Modified", "Wed, 02 Dec 2026 08:00:00 GMT");
            if (status == 304) {
                // Length -1 sends headers only, with no body, which is how a 304 answer is sent.
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The content length is the UTF-8 byte count, not the string length, so non-ASCII
                // bodies are not cut short.
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/records";
        rw = new RealmReaderWriter(folder.getRoot());
    }

    @After
    public void stopParent() {
        server.stop(0);
    }

    private static List<String> ids(List<Layer> layers) {
        List<String> ids = new ArrayList<String>();
        for (Layer l : layers) {
            ids.add(l.getId());
        }
        return ids;
    }

    @Test
    public void fetchesConvertsAndCachesAsTask() throws Exception {
        ExecutorService pool = MDCThreadPoolExecutor.newCachedThreadPool();
        // The client returns a callable task. Future.get returns its list, or rethrows a failure
        // wrapped in an ExecutionException.
        List<Layer> layers = pool.submit(client.fetchAndCacheRecordsAsync(url, 0, parent, rw, null)).get();
        pool.shutdown();

        Layer north = layers.get(0);
        assertEquals("maps_north", north.getId());
        // The expected conversion sets the name to original and the realm to world. originalUri is
        // url plus the percent-encoded original id and a trailing slash.
        assertEquals("original", north.getName());
        assertEquals("world", north.getRealmName());
        assertEquals(url + "/maps%2Fnorth/", north.getField("originalUri"));
        assertEquals("North", north.getField("title"));
        assertEquals(HEADER_DATE, north.getLastModified());
        assertEquals(parent.getCreated(), north.getCreationDate());
        assertEquals(OWN_MODIFIED, layers.get(1).getLastModified());
        assertEquals(OWN_CREATED, layers.get(1).getCreationDate());
        // A null lastRefreshed must send no If-Modified-Since header.
        assertNull(requests.get(0).getRequestHeaders().getFirst("If-Modified-Since"));

        // The task must also have cached what it returned, so the stored file gives back the same
        // ids, names, fields and dates.
        List<Layer> cached = rw.readWorldRecordsForParent("p1").getFirst();
        assertEquals(ids(layers), ids(cached));
        Layer stored = cached.get(0);
        assertEquals("original", stored.getName());
        assertEquals("world", stored.getRealmName());
        assertEquals(north.getField("originalUri"), stored.getField("originalUri"));
        assertEquals(HEADER_DATE, stored.getLastModified());
        assertEquals(parent.getCreated(), stored.getCreationDate());
    }

    @Test
    public void notModifiedIsAnsweredFromCache() throws Exception {
        // The first call fills the cache. The second call, sent with OWN_MODIFIED, must send it as
        // If-Modified-Since in HTTP form and answer the 304 with the two cached layers.
        client.fetchAndCacheRecords(url, 0, parent, rw, null);
        status = 304;
        List<Layer> layers = client.fetchAndCacheRecords(url, 0, parent, rw, OWN_MODIFIED);
        assertEquals("Tue, 01 Dec 2026 10:00:00 GMT", requests.get(1).getRequestHeaders().getFirst("If-Modified-Since"));
        assertEquals(2, layers.size());
        assertEquals("maps_north", layers.get(0).getId());

        try {
            // p2 has no cache file, so a 304 cannot be answered. The failure is expected as a
            // plain InternalIOException, not a RealmClientException, which marks it as a local
            // failure and not a bad parent answer.
            client.fetchAndCacheRecords(url, 0, new ParentRealm("p2", "Uncached", null), rw, OWN_MODIFIED);
            fail("304 with nothing cached");
        } catch (InternalIOException expected) {
            assertFalse(expected instanceof RealmClientException);
        }
    }

    @Test
    public void badParentAnswersAreClientErrors() throws Exception {
        String badDate = "<records><record><layer name='final'><id>x</id><lastModified>soon</lastModified></layer></record></records>";
        // Each pair is a status and a body: a wrong root element, a server error, and an
        // unreadable date. Each one must surface as RealmClientException.
        String[][] answers = { { "200", "<other/>" }, { "500", RECORDS }, { "200", badDate } };
        for (String[] answer : answers) {
            status = Integer.parseInt(answer[0]);
            body = answer[1];
            try {
                client.fetchRecords(url, 0, null, null);
                fail(answer[0] + " " + answer[1]);
            } catch (RealmClientException expected) {
            }
        }
    }

    @Test
    public void sendsUserInfoAsBasicAuthAndDepthAsRecursive() throws Exception {
        String withUser = url.replace("http://", "http://user:secret@");
        // User info in the URL is expected as the Authorization header below, and depth 2 is
        // expected as the query recursive=2.
        client.fetchRecords(withUser, 2, null, null);
        HttpExchange request = requests.get(0);
        assertEquals("Basic dXNlcjpzZWNyZXQ=", request.getRequestHeaders().getFirst("Authorization"));
        assertEquals("recursive=2", request.getRequestURI().getQuery());

        // The password reaches neither the log nor the error.
        StringWriter log = new StringWriter();
        // The appender goes on the logger name that torus2 classes log under. It is removed in
        // finally so that it does not collect output from later tests.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger("com.evrovio.torus2").addAppender(appender);
        status = 500;
        try {
            client.fetchRecords(withUser, 0, new Date(), null);
            fail("500");
        } catch (RealmClientException expected) {
            assertTrue(expected.getMessage().contains("127.0.0.1"));
            assertFalse(expected.getMessage().contains("secret"));
        } finally {
            Logger.getLogger("com.evrovio.torus2").removeAppender(appender);
        }
        assertTrue(log.toString().contains("127.0.0.1"));
        assertFalse(log.toString().contains("secret"));
    }

    @Test(timeout = 60000)
    public void parentThatNeverAnswersFails() throws Exception {
        // A backlog of 1 lets the connection be made, but nothing ever reads or answers it. The
        // client must fail by itself, and the 60-second test timeout fails the test if it hangs.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            client.fetchRecords("http://127.0.0.1:" + silent.getLocalPort() + "/records", 0, null, null);
            fail("no answer");
        } catch (RealmClientException expected) {
        }
    }

    @Test
    public void secondFetchOfSameUrlWaitsAndReadsCache() throws Exception {
        // A count of 1 keeps the first request inside the handler until the delayed task below
        // releases it.
        hold = new CountDownLatch(1);
        ExecutorService pool = MDCThreadPoolExecutor.newCachedThreadPool();
        Future<List<Layer>> first = pool.submit(client.fetchAndCacheRecordsAsync(url, 0, parent, rw, null));
        entered.await();
        // The parent answers the first fetch once the second has begun to wait for it.
        pool.submit(() -> {
            Thread.sleep(500);
            hold.countDown();
            return null;
        });
        // This runs on the test thread while the first fetch is still held. It is expected to
        // return the same ids and to leave requests at one, meaning it waited for the first fetch
        // and read its cache.
        List<Layer> second = client.fetchAndCacheRecords(url, 0, parent, rw, null);
        assertEquals(ids(first.get()), ids(second));
        assertEquals(1, requests.size());
        pool.shutdown();
    }
}
