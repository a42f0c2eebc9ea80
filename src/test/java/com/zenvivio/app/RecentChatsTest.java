package com.zenvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lanvenix.myxmppdemo.activity.BaseActivity;
import com.lanvenix.myxmppdemo.activity.ChatActivity;
import com.lanvenix.myxmppdemo.activity.MainActivity;
import com.lanvenix.myxmppdemo.activity.WebActivity;
import com.lanvenix.myxmppdemo.adapter.ChatItem;
import com.lanvenix.myxmppdemo.app.App;
import com.lanvenix.myxmppdemo.util.ChatUtils;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;
import com.renvovia.helloworld.HelloWorld;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class RecentChatsTest extends AppTestBase {
    HelloWorld helloWorld;
    MainActivity main;
    ListView list;

    @Before
    public void openRecentChats() throws Exception {
        backend();
        helloWorld = Robolectric.buildActivity(HelloWorld.class).setup().get();
        bindable(loggedIn("alice"));
        PreferenceUtils.setUserId(app, "u42");
        new ChatUtils(app).checkCharts();
        DataLayerTest.insert(app, "bob@localhost", 0, "hi", System.currentTimeMillis(), 0);
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup().get();
        list = main.findViewById(R.id.recent_listview);
    }

    int position(String jid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ChatItem) list.getAdapter().getItem(i)).jid.equals(jid)) {
                return i;
            }
        }
        throw new AssertionError("no row " + jid);
    }

    View row(String jid) {
        return list.getAdapter().getView(position(jid), null, list);
    }

    String name(String jid) {
        return DataLayerTest.text(row(jid), R.id.recent_list_item_name);
    }

    void tap(String jid) {
        list.performItemClick(row(jid), position(jid), position(jid));
    }

    @Test
    public void listsConversationsAndRefreshesNamesAfterSync() throws Exception {
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("1", DataLayerTest.text(row("bob@localhost"), R.id.unreadmsg));
        waitFor(() -> name("bob@localhost").equals("鲍勃"));
        assertEquals("露台小秘书", name(PreferenceConstants.ZENVIVIO_MISHU));
        main.findViewById(R.id.back_btn).performClick();
        assertEquals("javascript:jumpHomePage()", ServiceTest.lastUrl(helloWorld));
        assertTrue(main.isFinishing());
    }

    @Test
    public void tappingRowsOpensTheirPages() throws Exception {
        tap("bob@localhost");
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob@localhost", chat.getDataString());
        assertEquals("from_recent", chat.getStringExtra("from_where"));

        tap(PreferenceConstants.ZENVIVIO_MISHU);
        chat = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferenceConstants.ZENVIVIO_MISHU, chat.getStringExtra("friend_jid"));

        tap(PreferenceConstants.XMPP_SERVER);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(PreferenceConstants.ZENVIVIO_BBS_INDEX + "?userid=u42", web.getDataString());
        assertEquals(200, ((HttpURLConnection) new URL(web.getDataString()).openConnection()).getResponseCode());
        DataLayerTest.insert(app, PreferenceConstants.XMPP_SERVER, 3, "新帖", System.currentTimeMillis(), 0);
        tap(PreferenceConstants.XMPP_SERVER);
        web = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferenceConstants.ZENVIVIO_BBS_MSG + "?userid=u42", web.getDataString());
        assertEquals(200, ((HttpURLConnection) new URL(web.getDataString()).openConnection()).getResponseCode());
        assertTrue(chats("from_me = 3 AND read = 0").isEmpty());

        DataLayerTest.insert(app, PreferenceConstants.LABA, 2, "通知", System.currentTimeMillis(), 0);
        tap(PreferenceConstants.LABA);
        assertTrue(chats("from_me = 2 AND read = 0").isEmpty());
        assertEquals("javascript:jumpSysMsgPage('FMSG')", ServiceTest.lastUrl(helloWorld));
        assertTrue(main.isFinishing());
    }

    @Test
    public void longPressAsksBeforeDeletingHistory() throws Exception {
        waitFor(() -> name("bob@localhost").equals("鲍勃"));
        View row = row("bob@localhost");
        int position = position("bob@localhost");
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton)).performClick();
        assertEquals(1, chats("jid = 'bob@localhost'").size());

        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton)).performClick();
        assertTrue(chats("jid = 'bob@localhost'").isEmpty());
    }

    @Test
    public void loginElsewhereWhileChattingClosesChatAndList() throws Exception {
        waitFor(() -> name("bob@localhost").equals("鲍勃"));
        tap("bob@localhost");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        peer("alice", "zenvivio");
        waitFor(() -> ShadowAlertDialog.getShownDialogs().size() == 3);
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            assertEquals("下线通知", shadowOf((AlertDialog) dialog).getTitle().toString());
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(App.LOGOUT);
        assertEquals("javascript:forcedToLogout()", ServiceTest.lastUrl(helloWorld));
        assertTrue(chat.isFinishing());
        assertEquals(BaseActivity.RESULT_LOGOUT, shadowOf(chat).getResultCode());
        shadowOf(main).receiveResult(intent, shadowOf(chat).getResultCode(), null);
        assertTrue(main.isFinishing());
    }
}
