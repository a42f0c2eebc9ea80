/*
 * Tests the cache manager against a JDK HttpServer on a free local port. The handler records each
 * request's Content-Type and body by path and holds /slow until the release latch opens. It
 * answers /page with HTML, /error with status 500, and any other path with JSON that echoes the
 * path. Loads made from the test thread call back on the main looper, which load() drives through
 * waitFor. Loads from threads without a looper are awaited with latches instead. The cases cover
 * caching, form and multipart posts, errors, offline mode, callback failures, timeouts, a backlog
 * beyond the pool, and cache maintenance.
 */
package com.zenvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.selnotro.api.RootData;
import com.selnotro.cache.CacheManager;
import com.selnotro.cache.CacheParams;
import com.selnotro.cache.ICacheInfo;
import com.selnotro.cache.NetworkPath;
import com.selnotro.cache.android.CacheFiles;
import com.selnotro.cache.network.FilePair;
import com.selnotro.cache.network.Netpath;
import com.selnotro.cache.network.ParamPair;
import com.selnotro.cache.utility.SimpleConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The cache library as the app uses it: one configuration, callbacks on the caller's looper. */
public class CacheManagerTest extends AppTestBase {
    private HttpServer server;
    private String base;
    /**
     * Per path, each request's Content-Type line followed by its body. Repeat requests are joined
     * with a --next request-- separator, which the caching test looks for.
     */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    /**
     * A one-shot gate for /slow. Once it is counted down, in a test or in stopServer, held and
     * later /slow requests all go on.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private CacheManager manager;
    /**
     * Filled by the callback; load() clears it before each call and reads only the first entry.
     */
    private final List<ICacheInfo> answers = new ArrayList<>();
    private final CacheManager.Callback callback = (id, params, info) -> answers.add(info);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            // A GET has no Content-Type, so getFirst gives null. Two GETs to /json are stored as
            // "null\n", then "null\n\n--next request--\nnull\n".
            requests.merge(path, exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(body, StandardCharsets.UTF_8), (a, b) -> a + "\n--next request--\n" + b);
            // Blocks this exchange until release opens, so a test can act while a download is in
            // flight.
            if (path.equals("/slow")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // /page replies with HTML and status 200, so the test can check a non-JSON body on its
            // own.
            byte[] reply = (path.equals("/page") ? "<html>page</html>" : "{\"ok\":\"" + path + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // Status 500 only for /error; the length is sent first, so the body is exactly
            // reply.length bytes.
            exchange.sendResponseHeaders(path.equals("/error") ? 500 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        manager = CacheManager.getInstance(app, new SimpleConfiguration(app));
    }

    @After
    public void stopServer() {
        // Opening the gate first lets any held /slow exchange finish instead of staying blocked
        // after the server stops.
        release.countDown();
        server.stop(0);
    }

    private RootData load(NetworkPath path) throws InterruptedException {
        answers.clear();
        manager.load(1, new CacheParams(path), callback);
        // waitFor idles the main looper, where answers for loads made on this thread arrive.
        waitFor(() -> !answers.isEmpty());
        // Only the first answer is read, and its data is cast to RootData.
        return (RootData) answers.get(0).getData();
    }

    @Test
    public void getIsAnsweredFromCacheTheSecondTime() throws Exception {
        RootData first = load(new Netpath(base + "/json"));
        assertTrue(first.isSuccess());
        assertEquals("/json", first.getJson().getString("ok"));
        RootData second = load(new Netpath(base + "/json"));
        assertEquals("/json", second.getJson().getString("ok"));
        // A single recorded /json request, with no separator, shows that the second load came from
        // the cache.
        assertFalse(requests.get("/json").contains("--next request--"));
    }

    @Test
    public void postSendsFormValuesOrMultipartWithFiles() throws Exception {
        // 露台 is sent as UTF-8 percent-encoding, which gives name=%E9%9C%B2%E5%8F%B0 in the form
        // body.
        List<NameValuePair> values = new ArrayList<>(Arrays.asList(new ParamPair("name", "露台")));
        assertTrue(load(new Netpath(base + "/form", values)).isSuccess());
        assertTrue(requests.get("/form").startsWith("application/x-www-form-urlencoded"));
        assertTrue(requests.get("/form").contains("name=%E9%9C%B2%E5%8F%B0"));

        File a = new File(app.getCacheDir(), "a.jpg");
        Files.write(a.toPath(), "AAA".getBytes());
        File b = new File(app.getCacheDir(), "b.jpg");
        Files.write(b.toPath(), "BBB".getBytes());
        // Two files under the same field name must arrive as separate parts, each with its own
        // filename.
        ArrayList<FilePair> files = new ArrayList<>(Arrays.asList(new FilePair("photo", a), new FilePair("photo", b)));
        // Adding files turns the request into multipart, with the form value sent as a part as
        // well.
        assertTrue(load(new Netpath(base + "/upload", values, files)).isSuccess());
        String upload = requests.get("/upload");
        assertTrue(upload.startsWith("multipart/form-data; boundary="));
        assertTrue(upload.contains("filename=\"a.jpg\"") && upload.contains("AAA"));
        assertTrue(upload.contains("filename=\"b.jpg\"") && upload.contains("BBB"));
        assertTrue(upload.contains("name=\"name\"") && upload.contains("露台"));
    }

    /** Loads from a thread without a looper: the callback runs on the download thread. */
    private void loadOffLooper(String url, CacheManager.Callback callback) {
        Thread thread = new Thread(() -> manager.load(1, new CacheParams(new Netpath(url)), callback));
        // A daemon thread, so a load stuck on the server cannot keep the JVM alive after the
        // tests.
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    public void errorsAreNotSuccessAndNoNetworkMakesNoRequest() throws Exception {
        RootData error = load(new Netpath(base + "/error"));
        assertFalse(error.isSuccess());
        assertEquals(500, error.getFileInfo().getErrorCode());
        // A failed response leaves no row for its URL in the cache table.
        assertTrue(rows(CacheFiles.getContentUri(app), CacheFiles.URL + " = ?", base + "/error").isEmpty());
        // A 200 reply with an HTML body is still not success; the result carries its own code and
        // message instead of an HTTP error.
        RootData page = load(new Netpath(base + "/page"));
        assertFalse(page.isSuccess());
        assertEquals("203", page.getCode());
        assertEquals("后台数据异常", page.getMessage());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the load fails with "Network is not available", and no /offline
        // request reaches the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        RootData offline = load(new Netpath(base + "/offline"));
        assertFalse(offline.isSuccess());
        assertEquals("Network is not available", offline.getFileInfo().getException());
        assertNull(requests.get("/offline"));
    }

    @Test
    public void throwingCallbacksAndStalledServersDoNotHangTheCache() throws Exception {
        CountDownLatch thrown = new CountDownLatch(1);
        // The first callback throws. The second load must still be answered, which shows the
        // download thread survived the exception.
        loadOffLooper(base + "/json", (id, params, info) -> {
            thrown.countDown();
            throw new IllegalStateException("callback");
        });
        assertTrue(thrown.await(20, TimeUnit.SECONDS));
        CountDownLatch answered = new CountDownLatch(1);
        loadOffLooper(base + "/other", (id, params, info) -> answered.countDown());
        assertTrue(answered.await(20, TimeUnit.SECONDS));

        // the server accepts but never answers: the read times out after 30 s
        AtomicReference<ICacheInfo> stalled = new AtomicReference<>();
        CountDownLatch timedOut = new CountDownLatch(1);
        loadOffLooper(base + "/slow", (id, params, info) -> {
            stalled.set(info);
            timedOut.countDown();
        });
        // 45 seconds leaves room beyond the read timeout named above.
        assertTrue(timedOut.await(45, TimeUnit.SECONDS));
        assertFalse(((RootData) stalled.get().getData()).isSuccess());
        // Only the name of the timeout exception type is checked in the message text.
        assertTrue(stalled.get().getFileInfo().getException().contains("SocketTimeoutException"));
    }

    @Test
    public void backlogBeyondTheMaximumPoolStillRuns() throws Exception {
        // Replaces the manager with one whose configuration caps the pool at 5 threads.
        manager = CacheManager.getInstance(app, new SimpleConfiguration(app) {
            @Override
            public int getMaxThreadPoolSize() {
                return 5;
            }
        });
        // 5 downloads wait on the server while the rest queue up
        for (int i = 0; i < 40; i++) {
            manager.load(1, new CacheParams(new Netpath(base + "/slow?n=" + i)), callback);
        }
        // getPath drops the ?n= query, so all 40 requests are recorded under the single key /slow.
        waitFor(() -> requests.containsKey("/slow"));
        Thread.sleep(1000); // the cache thread queues the backlog
        release.countDown();
        waitFor(() -> answers.size() == 40);
    }

    @Test
    public void cancelInsertRemoveAndClean() throws Exception {
        manager.load(1, new CacheParams(new Netpath(base + "/slow")), callback);
        waitFor(() -> requests.containsKey("/slow"));
        // The callback is cancelled after its request has started, so the reply released next must
        // not reach it.
        manager.cancel(callback);
        release.countDown();
        // The sleep gives the released download time to finish. waitFor(() -> true) then idles the
        // looper once, so any posted answer would run before the check.
        Thread.sleep(500);
        waitFor(() -> true);
        assertTrue(answers.isEmpty());

        Netpath inserted = new Netpath(base + "/inserted");
        // insert stores the stream as the cached body for that URL, so the next load returns it
        // without a request.
        manager.insert(inserted, Locale.getDefault(), new ByteArrayInputStream("{\"ok\":\"local\"}".getBytes()));
        assertEquals("local", load(inserted).getJson().getString("ok"));
        assertNull(requests.get("/inserted"));

        String where = CacheFiles.URL + " = ?";
        // The cache row for the URL gives the stored file, which must disappear on remove.
        File cached = new File(rows(CacheFiles.getContentUri(app), where, inserted.getUrl()).get(0)
                .getAsString(CacheFiles.FILE_PATH));
        manager.remove(inserted);
        assertTrue(rows(CacheFiles.getContentUri(app), where, inserted.getUrl()).isEmpty());
        assertFalse(cached.exists());

        load(new Netpath(base + "/json"));
        // After /json is loaded again, the first row in _id order gives a file that clean must
        // delete along with every row.
        cached = new File(rows(CacheFiles.getContentUri(app), null).get(0).getAsString(CacheFiles.FILE_PATH));
        manager.clean();
        assertTrue(rows(CacheFiles.getContentUri(app), null).isEmpty());
        assertFalse(cached.exists());
    }
}
