/*
 * Exercises the chat data layer under Robolectric against the real content provider. Rows are
 * seeded through ChatProvider with the shared insert helper, then read back through the
 * recent-chat adapters, the chat-row adapter, UserDAO, the night-mode check and the crash handler.
 * Each test builds its own state from the app and helpers inherited from AppTestBase (saveAccount,
 * chats, backend, write, waitFor). Tests that click image rows need the local backend to serve a
 * file written with write, and they wait for background work before asserting.
 */
package com.zenvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvenix.myxmppdemo.activity.ImageBurnActivity;
import com.lanvenix.myxmppdemo.adapter.LetChatAdapter;
import com.lanvenix.myxmppdemo.adapter.RecentChatAdapter;
import com.lanvenix.myxmppdemo.adapter.RecentChatCursorAdapter;
import com.lanvenix.myxmppdemo.db.ChatProvider;
import com.lanvenix.myxmppdemo.db.UserDAO;
import com.lanvenix.myxmppdemo.imagUtil.ImageLoader;
import com.lanvenix.myxmppdemo.model.User;
import com.lanvenix.myxmppdemo.util.ChatUtils;
import com.lanvenix.myxmppdemo.util.MsgSetting;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;
import com.testin.agent.crash.CrashHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DataLayerTest extends AppTestBase {

    /**
     * The same array is the query projection and the adapter's column list, so the cursor columns
     * and the adapter's columns are in the same order.
     */
    static final String[] PROJECTION = { "_id", "date", "from_me", "jid", "message", "domain", "whosrecord",
            "read", "type", "image_uri", "burn", "image_url", "thumbnail_uri", "thumbnail_url", "pid" };

    /**
     * Binds the static helper to this test's app.
     */
    long insert(String jid, int fromMe, String message, long date, int read) {
        return insert(app, jid, fromMe, message, date, read);
    }

    /**
     * This helper is static so PluginsTest can seed rows too. It always stores type 0 and owner
     * "alice", the account most tests save, and derives pid from the date: a date of 3000 gives
     * "p3000". Two inserts with the same date would therefore share a pid. It returns the new row
     * id, which tests append to CONTENT_URI to address a single row.
     */
    static long insert(android.content.Context app, String jid, int fromMe, String message, long date, int read) {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("from_me", fromMe);
        values.put("message", message);
        values.put("date", date);
        values.put("read", read);
        values.put("type", 0);
        values.put("domain", "localhost");
        values.put("whosrecord", "alice");
        values.put("pid", "p" + date);
        // The id is the last path segment of the URI the provider returns. A null URI would make
        // this chained call throw NullPointerException.
        return Long.parseLong(app.getContentResolver().insert(ChatProvider.CONTENT_URI, values).getLastPathSegment());
    }

    /**
     * Runs checkCharts twice and expects one row for each fixed conversation, so a second run must
     * not add duplicates. The MISHU row's id must also be stored in preferences under its own key.
     */
    @Test
    public void fixedConversationsAreAddedOnce() {
        saveAccount("alice");
        new ChatUtils(app).checkCharts();
        new ChatUtils(app).checkCharts();
        // The fixed conversations are told apart from ordinary ones by from_me values 2 and 3, as
        // these selections show.
        assertEquals(1, chats("jid = ? AND from_me = 2", PreferenceConstants.LABA).size());
        assertEquals(1, chats("jid = ? AND from_me = 3", PreferenceConstants.XMPP_SERVER).size());
        ContentValues mishu = chats("jid = ?", PreferenceConstants.ZENVIVIO_MISHU).get(0);
        assertEquals(mishu.getAsString("_id"), PreferenceUtils.getMiShu(app, PreferenceConstants.ZENVIVIO_MISHU, ""));
    }

    /**
     * Three bob rows must collapse into one entry showing the newest message. The expected order
     * is MISHU first, then by date descending: LABA (4000), bob (3500), carol (2000), XMPP_SERVER
     * (500). That gives five entries, although MISHU is never inserted here.
     */
    @Test
    public void recentChatsShowTheNewestMessageOfEachConversation() {
        saveAccount("alice");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoader.initLoader(new Handler());
        insert("bob@localhost", 0, "old", 1000, 1);
        insert("bob@localhost", 0, "[微笑] new", 3000, 0);
        insert("bob@localhost", 0, "newer", 3500, 0);
        insert("carol@localhost", 1, "to carol", 2000, 1);
        insert(PreferenceConstants.LABA, 2, "notice", 4000, 0);
        insert(PreferenceConstants.XMPP_SERVER, 3, "push", 500, 1);
        ContentValues image = new ContentValues();
        image.put("type", 1);
        // Only carol's row becomes type 1, which her entry must show as the "[图片]" placeholder
        // instead of its text.
        app.getContentResolver().update(ChatProvider.CONTENT_URI, image, "message = 'to carol'", null);
        UserDAO users = new UserDAO(app);
        users.open();
        // Only carol gets a stored nickname, so her entry shows it. Bob has no user row and his
        // entry shows "bob", the jid part before '@'.
        users.saveOrUpdate(new User("carol@localhost", "卡罗尔", ""));
        users.close();

        RecentChatCursorAdapter adapter = new RecentChatCursorAdapter(activity);
        // The adapter has no rows until requery runs.
        adapter.requery();
        assertEquals(5, adapter.getCount());
        assertEquals(PreferenceConstants.ZENVIVIO_MISHU, adapter.getItem(0).jid);
        // Only ordinary peers are listed, comma-joined in display order, so the fixed
        // conversations are excluded.
        assertEquals("bob@localhost,carol@localhost", adapter.mUserIds);
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            View row = adapter.getView(i, null, new FrameLayout(activity));
            names[i] = text(row, com.zenvivio.app.R.id.recent_list_item_name);
            // Position 2 is bob: the newest message is "newer" (3500), and the badge counts his
            // two read=0 rows (3000 and 3500) while skipping the read=1 row at 1000.
            if (i == 2) {
                assertEquals("newer", text(row, com.zenvivio.app.R.id.recent_list_item_msg));
                assertEquals("2", text(row, com.zenvivio.app.R.id.unreadmsg));
            }
            // Position 3 is carol: type 1 shows the placeholder, and her only row is outgoing with
            // read=1, so the unread badge is hidden.
            if (i == 3) {
                assertEquals("[图片]", text(row, com.zenvivio.app.R.id.recent_list_item_msg));
                assertEquals(View.GONE, row.findViewById(com.zenvivio.app.R.id.unreadmsg).getVisibility());
            }
        }
        assertEquals("[露台小秘书, 露台小喇叭, bob, 卡罗尔, 露台广场]", java.util.Arrays.toString(names));

        // The new row at 5000 is newer than LABA's 4000, which is why bob is read at position 1
        // below.
        insert("bob@localhost", 0, "[微笑]", 5000, 0);
        adapter.requery();
        TextView msg = adapter.getView(1, null, new FrameLayout(activity))
                .findViewById(com.zenvivio.app.R.id.recent_list_item_msg);
        // The bracketed token at the start, four characters long, must be rendered as exactly one
        // ImageSpan.
        assertEquals(1, ((Spanned) msg.getText()).getSpans(0, 4, ImageSpan.class).length);

        // the cursor-backed list: a notice row's view recycled for carol, who has no icon
        RecentChatAdapter older = new RecentChatAdapter(activity);
        older.requery();
        // A view is made for the notice row at position 1 so it can be passed back in as
        // convertView.
        View recycled = older.getView(1, null, new FrameLayout(activity));
        assertEquals("露台小喇叭", text(recycled, com.zenvivio.app.R.id.recent_list_item_name));
        // Reusing that view for carol must overwrite both the name and the icon left by the notice
        // row.
        older.getView(2, recycled, new FrameLayout(activity));
        assertEquals("卡罗尔", text(recycled, com.zenvivio.app.R.id.recent_list_item_name));
        // Carol was saved with an empty icon URL, so the recycled icon must fall back to
        // default_headicon.
        assertEquals(com.zenvivio.app.R.drawable.default_headicon, shadowOf(((android.widget.ImageView) recycled
                .findViewById(com.zenvivio.app.R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the row
     * lacks it.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Covers left and right placement of rows, the send-error marker, and the burn placeholder. It
     * then covers the three image-click outcomes: download and open, open in the burn viewer, and
     * a toast when the recorded file has been deleted.
     */
    @Test
    public void chatRowsShowOnTheirSidesAndImagesOpen() throws Exception {
        saveAccount("alice");
        backend();
        write("media/big.jpg", "image bytes");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // On this outgoing row, read value 404 is what the send_error marker asserted below comes
        // from.
        insert("bob@localhost", 1, "sent", 1000, 404);
        insert("bob@localhost", 0, "received", 2000, 0);
        long remote = insert("bob@localhost", 0, "[图片]", 3000, 0);
        long burn = insert("bob@localhost", 0, "[图片]", 4000, 0);
        ContentValues values = new ContentValues();
        values.put("type", 1);
        values.put("image_url", "http://localhost:8111/media/big.jpg");
        // Both "[图片]" rows become type-1 images with the same remote URL. The ids kept in remote
        // and burn tell them apart later.
        app.getContentResolver().update(ChatProvider.CONTENT_URI, values, "type = 0 AND message = '[图片]'", null);
        // values still holds type and image_url, so the id-addressed update rewrites them
        // unchanged and only adds burn "2" to that single row.
        values.put("burn", "2");
        app.getContentResolver().update(ChatProvider.CONTENT_URI.buildUpon().appendPath("" + burn).build(), values,
                null, null);

        ListView list = new ListView(activity);
        // Ordering by _id keeps adapter positions equal to insertion order: 0 sent, 1 received, 2
        // remote image, 3 burn image.
        LetChatAdapter adapter = new LetChatAdapter(activity, app.getContentResolver().query(ChatProvider.CONTENT_URI,
                PROJECTION, null, null, "_id"), PROJECTION, list);
        View sent = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, sent.findViewById(com.zenvivio.app.R.id.right_view).getVisibility());
        assertEquals(View.VISIBLE, sent.findViewById(com.zenvivio.app.R.id.send_error).getVisibility());
        assertEquals(View.GONE, sent.findViewById(com.zenvivio.app.R.id.left_view).getVisibility());
        View received = adapter.getView(1, null, list);
        assertEquals("received", text(received, com.zenvivio.app.R.id.tv_chatcontent_left));
        assertEquals(View.GONE, received.findViewById(com.zenvivio.app.R.id.right_view).getVisibility());
        View burnRow = adapter.getView(3, null, list);
        assertEquals(com.zenvivio.app.R.drawable.burn_message, shadowOf(((android.widget.ImageView) burnRow
                .findViewById(com.zenvivio.app.R.id.iv_image_content_left)).getDrawable()).getCreatedFromResId());

        // no local file: downloads image_url, records image_uri, then opens it
        adapter.getView(2, null, list).findViewById(com.zenvivio.app.R.id.iv_image_content_left).performClick();
        // Waits for the database first: image_uri must be recorded before the view intent is
        // checked and the local path is read.
        waitFor(() -> chats("_id = " + remote + " AND image_uri IS NOT NULL").size() == 1);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // image_uri is read back as a plain filesystem path, and the file holds the backend's
        // bytes.
        File local = new File(chats("_id = " + remote).get(0).getAsString("image_uri"));
        assertEquals("image bytes", new String(Files.readAllBytes(local.toPath())));

        // a received burn image opens the burn viewer
        adapter.getView(3, null, list).findViewById(com.zenvivio.app.R.id.iv_image_content_left).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ImageBurnActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // the local file is gone
        local.delete();
        // A new query is needed because the first cursor was taken before image_uri was set. Only
        // a fresh cursor sees the path that now points at a deleted file, and the click reports
        // the toast rather than downloading again.
        adapter = new LetChatAdapter(activity, app.getContentResolver().query(ChatProvider.CONTENT_URI,
                PROJECTION, null, null, "_id"), PROJECTION, list);
        adapter.getView(2, null, list).findViewById(com.zenvivio.app.R.id.iv_image_content_left).performClick();
        assertEquals("该图片已被删除", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A second saveOrUpdate with the same jid replaces the nickname and icon instead of adding a
     * row. Lookups of an absent or deleted jid return null.
     */
    @Test
    public void usersAreSavedUpdatedAndFound() {
        UserDAO users = new UserDAO(app);
        users.open();
        users.saveOrUpdate(new User("bob@localhost", "鲍勃", "http://a/1.png"));
        users.saveOrUpdate(new User("bob@localhost", "小鲍", "http://a/2.png"));
        assertEquals("小鲍", users.queryByJid("bob@localhost").getNickname());
        assertEquals("http://a/2.png", users.queryIconUrlByJid("bob@localhost"));
        assertEquals(null, users.queryByJid("nobody@localhost"));
        users.upIconByName("bob@localhost", "http://a/3.png");
        assertEquals("http://a/3.png", users.queryIconUrlByJid("bob@localhost"));
        users.deleteUserByName("bob@localhost");
        assertEquals(null, users.queryByJid("bob@localhost"));
        users.close();
    }

    /**
     * With "night" set, isTip must be true at 8:30 and 22:30 and false at 7:30 and 23:30.
     */
    @Test
    public void nightModeMutesFrom23To8() {
        MsgSetting.setOffTime(app, "night");
        TimeZone zone = TimeZone.getDefault();
        try {
            for (int hour : new int[] { 7, 8, 22, 23 }) {
                // a time zone where it is half past that hour
                long minute = System.currentTimeMillis() / 60000 % 1440;
                // Picks the offset that makes local time hour:30. At UTC 10:00 (minute 600) and
                // hour 7: 450 − 600 = −150, and floorMod gives 1290, so the zone is GMT+21:30 and
                // local time is 07:30.
                long offset = Math.floorMod(hour * 60 + 30 - minute, 1440);
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
                assertEquals(hour == 8 || hour == 22, MsgSetting.isTip(app));
            }
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void crashIsStoredThenHandedOn() {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // The recorder is installed before init, so it is the default handler in place when
        // CrashHandler installs itself. The crash must then reach it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        CrashHandler.getInstance().init(app);
        RuntimeException crash = new IllegalStateException("boom");
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, handedOn.get());
        // The crash must also be stored in testin_crash.db, with the stack trace and the app's
        // package name as app_key.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("testin_crash.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor c = db.rawQuery("SELECT stack_trace, app_key FROM crashtable", null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0).contains("IllegalStateException: boom"));
            assertEquals("com.zenvivio.app", c.getString(1));
        }
        db.close();
    }
}
