/*
 * Base for the app tests. Before each test it clears static app state and copies the shipped
 * backend data into a temporary folder. After each test it logs the app out, disconnects peers,
 * stops the backend if one was started and deletes the copy. Subclasses log in through
 * saveAccount, startService and loggedIn, and start the backend lazily with backend(). They create
 * XMPP peers with peer() and poll with waitFor, which idles the main looper between checks.
 */
package com.zenvivio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;

import com.lanvenix.myxmppdemo.activity.BaseActivity;
import com.lanvenix.myxmppdemo.app.App;
import com.lanvenix.myxmppdemo.db.ChatProvider;
import com.lanvenix.myxmppdemo.service.ZenviVioService;
import com.lanvenix.myxmppdemo.smack.SmackImpl;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;
import com.zenvivio.backend.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Common set-up: a fresh app state, the account of the app's user, XMPP peers against the local
 * prosody (accounts NAME with password NAME123) and the backend stand-in on port 8111.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
    protected App app;
    /**
     * A per-test copy of stubs/backend/data; write() puts files here without touching the shipped
     * data.
     */
    protected File backendData;
    /**
     * Null until backend() is first called; closeConnections stops it only in that case.
     */
    private BackendServer backend;
    /**
     * Every peer made through peer() is kept here so that it is disconnected after the test.
     */
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void resetApp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Static fields outlive a test in the same JVM, so the logout flag and the listeners are
        // reset by hand.
        App.LOGOUT = false;
        BaseActivity.mListeners.clear();
        // a new process starts with no open activities
        java.lang.reflect.Field activities = App.class.getDeclaredField("mActivities");
        activities.setAccessible(true);
        ((List<?>) activities.get(null)).clear();
        // the backend serves a copy of the data the start uses
        backendData = Files.createTempDirectory("backend").toFile();
        Path shipped = Paths.get("stubs/backend/data");
        // Files.walk visits each folder before its contents, and copying a folder creates an empty
        // one, so files always land in an existing folder. The root resolves to the empty temp
        // folder itself, which REPLACE_EXISTING lets it replace.
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, backendData.toPath().resolve(shipped.relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @After
    public void closeConnections() {
        // The logged-in service sits in App's static field; logging out and nulling it keeps the
        // next test from reusing the connection.
        if (App.mXxService != null) {
            App.mXxService.logout();
            App.mXxService = null;
        }
        for (Peer peer : peers) {
            peer.connection.disconnect();
        }
        if (backend != null) {
            backend.stop();
        }
        // Removes the per-test copy, including any files written or uploaded during the test.
        com.selnotro.cache.utility.FileUtils.delete(backendData);
    }

    /** Saves the account the app logs in with, as the login page does. */
    protected void saveAccount(String user) {
        // The password follows the NAME123 rule: saveAccount("alice") stores alice123 and the jid
        // alice@localhost.
        PreferenceUtils.setPrefString(app, "account", user);
        PreferenceUtils.setPrefString(app, "password", user + "123");
        PreferenceUtils.setPrefString(app, "my_jabberID", user + "@localhost");
        PreferenceUtils.setPrefString(app, "server", "localhost");
    }

    /** The service the app starts, created as the system would. */
    protected ZenviVioService startService() {
        return Robolectric.setupService(ZenviVioService.class);
    }

    /** Lets activities bind to the service, as the system would hand them its binder. */
    protected void bindable(ZenviVioService service) {
        // Robolectric returns this binder for any bindService to the service's component; onBind
        // runs once here with an empty intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, ZenviVioService.class), service.onBind(new android.content.Intent()));
    }

    /** Saves the account, starts the service and logs it in. */
    protected ZenviVioService loggedIn(String user) throws Exception {
        saveAccount(user);
        final ZenviVioService service = startService();
        // Login runs on a separate thread, and join waits for it, so isAuthenticated is read after
        // the attempt has ended.
        Thread login = new Thread(() -> service.Login(user, user + "123", null));
        login.start();
        login.join();
        assertTrue(service.isAuthenticated());
        return service;
    }

    protected BackendServer backend() throws Exception {
        if (backend == null) {
            // The port is fixed at 8111, so one server per test; later calls return the same
            // instance.
            backend = BackendServer.start(backendData, 8111);
        }
        return backend;
    }

    protected void write(String name, String content) throws Exception {
        // Names may contain folders: "media/burn.jpg" first creates media under the copy.
        File file = new File(backendData, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    /** Runs the main looper until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second budget. Each round idles the main looper so posted callbacks run, tests the
        // condition, then sleeps 50 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a failed test, so a condition that holds on the
            // last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    protected List<ContentValues> rows(Uri uri, String selection, String... args) {
        List<ContentValues> rows = new ArrayList<>();
        // Sorting by _id returns rows in insertion order, which tests rely on when indexing
        // results.
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, args, "_id")) {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                rows.add(values);
            }
        }
        return rows;
    }

    protected List<ContentValues> chats(String selection, String... args) {
        return rows(ChatProvider.CONTENT_URI, selection, args);
    }

    protected Peer peer(String user) throws Exception {
        // The default resource is "peer"; the overload lets a test choose another.
        return peer(user, "peer");
    }

    protected Peer peer(String user, String resource) throws Exception {
        // The constructor connects and logs in, so a returned Peer is already online.
        Peer peer = new Peer(user, resource);
        peers.add(peer);
        return peer;
    }

    /** Another XMPP client, the other side of a chat. */
    protected static class Peer {
        public final XMPPTCPConnection connection;
        /**
         * The async listener queues each incoming message here; receive() takes them in arrival
         * order.
         */
        private final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

        Peer(String user, String resource) throws Exception {
            Class.forName(SmackImpl.class.getName()); // sets Smack's Base64 encoder
            // Plain TCP to localhost:5222 with security disabled, on the same domain the app's
            // accounts use.
            connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain("localhost").setHostAddress(java.net.InetAddress.getByName("localhost"))
                    .setPort(5222).setResource(resource).setSecurityMode(SecurityMode.disabled).build());
            // StanzaTypeFilter.MESSAGE admits only message stanzas, which is why the cast to
            // Message holds.
            connection.addAsyncStanzaListener((Stanza s) -> inbox.add((Message) s), StanzaTypeFilter.MESSAGE);
            connection.connect().login(user, user + "123");
        }

        public void send(String to, String body) throws Exception {
            // Builds a chat-type message with a body and sends it through the other overload.
            send(connection.getStanzaFactory().buildMessageStanza().to(to).ofType(Message.Type.chat)
                    .setBody(body).build());
        }

        public void send(Stanza stanza) throws Exception {
            connection.sendStanza(stanza);
        }

        public Message receive() throws InterruptedException {
            // Waits up to 15 seconds for the next message; on timeout the test fails with "no
            // message arrived" instead of getting null.
            Message message = inbox.poll(15, TimeUnit.SECONDS);
            assertTrue("no message arrived", message != null);
            return message;
        }
    }
}
