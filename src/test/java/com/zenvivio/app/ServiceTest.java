package com.zenvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import com.lanvenix.myxmppdemo.activity.ChatActivity;
import com.lanvenix.myxmppdemo.service.ZenviVioService;

import android.webkit.WebView;

import com.lanvenix.myxmppdemo.db.RosterProvider;
import com.lanvenix.myxmppdemo.pulltorefresh.Utils;
import com.renvovia.helloworld.HelloWorld;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.robolectric.Robolectric;
import org.junit.Test;

public class ServiceTest extends AppTestBase {

    @Test
    public void loginReportsThroughHandlerAndCallback() throws Exception {
        List<String> events = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                events.add("refresh " + msg.what);
            }
        };
        saveAccount("alice");
        ZenviVioService service = startService();
        service.registerConnectionStatusCallback((state, reason) -> events.add("state " + state));

        service.Login("alice", "wrong", handler);
        waitFor(() -> events.contains("state " + ZenviVioService.DISCONNECTED));
        assertFalse(service.isAuthenticated());
        waitFor(() -> events.contains("refresh " + ChatActivity.MSG_REFRESH));

        events.clear();
        service.Login("alice", "alice123", handler);
        waitFor(() -> events.contains("state " + ZenviVioService.CONNECTED));
        assertTrue(service.isAuthenticated());
        waitFor(() -> events.contains("refresh " + ChatActivity.MSG_REFRESH));
    }

    @Test
    public void textSentWhileNotConnectedIsMarkedFailed() {
        saveAccount("alice");
        startService().sendMessage(app, "bob@localhost", "lost");
        assertEquals(404, (int) chats("message = 'lost'").get(0).getAsInteger("read"));
    }

    @Test
    public void receivedImagesKeepTheirUrlsAndOwnThumbnails() throws Exception {
        backend();
        write("media/t1.jpg", "thumbnail 1");
        write("media/t2.jpg", "thumbnail 2");
        loggedIn("alice");
        Peer bob = peer("bob");
        for (String n : new String[] { "1", "2" }) {
            StandardExtensionElement image = StandardExtensionElement.builder("image", "zenvivio:image")
                    .addAttribute("url", "http://localhost:8111/media/i" + n + ".jpg")
                    .addAttribute("thumbnail", "http://localhost:8111/media/t" + n + ".jpg").addAttribute("burn", n)
                    .build();
            bob.send(bob.connection.getStanzaFactory().buildMessageStanza().to("alice@localhost")
                    .ofType(Message.Type.chat).setBody("[图片]").addExtension(image).build());
        }
        waitFor(() -> chats("from_me = 0 AND thumbnail_uri IS NOT NULL").size() == 2);
        for (String n : new String[] { "1", "2" }) {
            ContentValues received = chats("burn = ?", n).get(0);
            assertEquals(1, (int) received.getAsInteger("type"));
            assertEquals("http://localhost:8111/media/i" + n + ".jpg", received.getAsString("image_url"));
            File thumb = new File(received.getAsString("thumbnail_uri"));
            assertEquals(Utils.getThumbCacheDirFile(app), thumb.getParentFile());
            assertEquals("thumbnail " + n, new String(Files.readAllBytes(thumb.toPath()), "UTF-8"));
        }
    }

    @Test
    public void systemNoticesAndSquarePushesAreStoredApart() throws Exception {
        HelloWorld helloWorld = Robolectric.buildActivity(HelloWorld.class).setup().get();
        loggedIn("alice");
        peer("laba").send("alice@localhost", "it's \\ new\nline");
        waitFor(() -> chats("from_me = 2").size() == 1);
        assertEquals("laba@localhost", chats("from_me = 2").get(0).getAsString("jid"));
        waitFor(() -> lastUrl(helloWorld).startsWith("javascript:SystemNoticeControl"));
        assertEquals("javascript:SystemNoticeControl('it\\'s \\\\ new\\nline')", lastUrl(helloWorld));

        Peer admin = peer("admin");
        admin.send("localhost/announce/online", "广场有新帖");
        waitFor(() -> chats("from_me = 3").size() == 1);
        assertEquals("localhost", chats("from_me = 3").get(0).getAsString("jid"));
        assertEquals("广场有新帖", chats("from_me = 3").get(0).getAsString("message"));
    }

    @Test
    public void contactPresenceIsWrittenToTheRoster() throws Exception {
        loggedIn("alice");
        Peer bob = peer("bob");
        bob.send(bob.connection.getStanzaFactory().buildPresenceStanza().to("alice@localhost")
                .setMode(Presence.Mode.dnd).setStatus("开会中").build());
        waitFor(() -> rows(RosterProvider.CONTENT_URI, "jid = 'bob@localhost'").size() == 1);
        ContentValues roster = rows(RosterProvider.CONTENT_URI, "jid = 'bob@localhost'").get(0);
        assertEquals("开会中", roster.getAsString("status_message"));
        assertEquals(Presence.Mode.dnd.ordinal(), (int) roster.getAsInteger("status_mode"));
    }

    static String lastUrl(HelloWorld activity) {
        return String.valueOf(shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
    }
}
