package com.zenvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import com.lanvenix.myxmppdemo.activity.ChatActivity;
import com.lanvenix.myxmppdemo.service.ZenviVioService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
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
    public void sentAndReceivedTextsAreStored() throws Exception {
        ZenviVioService service = loggedIn("alice");
        Peer bob = peer("bob");

        service.sendMessage(app, "bob@localhost", "你好 bob");
        Message arrived = bob.receive();
        assertEquals("你好 bob", arrived.getBody());
        ContentValues sent = chats("from_me = 1").get(0);
        assertEquals("bob@localhost", sent.getAsString("jid"));
        assertEquals("alice", sent.getAsString("whosrecord"));
        assertEquals("localhost", sent.getAsString("domain"));
        assertEquals(0, (int) sent.getAsInteger("type"));
        assertEquals(arrived.getStanzaId(), sent.getAsString("pid"));

        bob.send("alice@localhost", "hi alice");
        waitFor(() -> chats("from_me = 0").size() == 1);
        ContentValues received = chats("from_me = 0").get(0);
        assertEquals("bob@localhost", received.getAsString("jid"));
        assertEquals("hi alice", received.getAsString("message"));
        assertEquals(0, (int) received.getAsInteger("read"));
    }

    @Test
    public void textSentWhileNotConnectedIsMarkedFailed() {
        saveAccount("alice");
        startService().sendMessage(app, "bob@localhost", "lost");
        assertEquals(404, (int) chats("message = 'lost'").get(0).getAsInteger("read"));
    }
}
