/*
 * Drives ChatActivity and related chat code under Robolectric against the local XMPP server. Most
 * tests log alice in, bind the service and open the chat with bob. They then check the message
 * list, database rows, toasts, dialogs and what the peer receives. Images go through the real
 * picker-result flow and upload to the backend copy. Burn images are downloaded, viewed and then
 * deleted. Notifications are checked for chats that are not open. Helpers build the chat intent,
 * count rows, make JPEGs with an EXIF orientation and simulate a left-edge swipe.
 */
package com.zenvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvenix.myxmppdemo.activity.ChatActivity;
import com.lanvenix.myxmppdemo.activity.ImageBurnActivity;
import com.lanvenix.myxmppdemo.adapter.LetChatAdapter;
import com.lanvenix.myxmppdemo.chatbiaoqing.FaceRelativeLayout;
import com.lanvenix.myxmppdemo.db.ChatProvider;
import com.lanvenix.myxmppdemo.model.BaseMessage;
import com.lanvenix.myxmppdemo.service.ZenviVioService;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTestBase {

    /** The chat as Echo "myship" opens it. */
    ActivityController<ChatActivity> openChat() {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("from_where", "from_js")
                .putExtra("friend_jid", "bob@localhost").putExtra("friend_iconUrl", "")
                .putExtra("friend_nickname", "鲍勃");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // setup() does not report window focus, so the controller sends it separately.
        controller.windowFocusChanged(true);
        return controller;
    }

    static int count(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.msg_listView);
        // -1 means no adapter is set yet, as opposed to an empty list, which gives 0.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    @Test
    public void chatShowsHistorySendsTextsAndMarksRead() throws Exception {
        ZenviVioService service = loggedIn("alice");
        bindable(service);
        // One earlier message from bob is stored before the screen opens, so the history shows
        // exactly one row.
        DataLayerTest.insert(app, "bob@localhost", 0, "earlier", 1000, 0);
        Peer bob = peer("bob");
        ChatActivity chat = openChat().get();
        waitFor(() -> count(chat) == 1);
        assertEquals("鲍勃", ((TextView) chat.findViewById(R.id.textView1)).getText().toString());
        assertEquals("已连接", ((TextView) chat.findViewById(R.id.btn_xmpp_state)).getText().toString());

        EditText box = chat.findViewById(R.id.et_sendmessage);
        // An empty box stores nothing.
        chat.findViewById(R.id.btn_send).performClick();
        assertTrue(chats("from_me = 1").isEmpty());
        // 201 characters are refused with a toast and left in the box so the user can edit them.
        box.setText("x".repeat(201));
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("发送消息内容超长，请分条发送", ShadowToast.getTextOfLatestToast());
        assertEquals(201, box.length());
        box.setText("你好");
        chat.findViewById(R.id.btn_send).performClick();
        // A successful send clears the box.
        assertEquals("", box.getText().toString());
        Message arrived = bob.receive();
        assertEquals("你好", arrived.getBody());
        ContentValues sent = chats("from_me = 1").get(0);
        assertEquals("alice", sent.getAsString("whosrecord"));
        assertEquals("localhost", sent.getAsString("domain"));
        assertEquals(0, (int) sent.getAsInteger("type"));
        // The stored pid equals the stanza id bob received, which links the row to the sent
        // message.
        assertEquals(arrived.getStanzaId(), sent.getAsString("pid"));
        waitFor(() -> count(chat) == 2);

        for (int i = 1; i <= 15; i++) {
            bob.send("alice@localhost", "回复 " + i);
        }
        // One history row, one sent row and 15 replies give 17.
        waitFor(() -> count(chat) == 17);
        List<ContentValues> replies = chats("message LIKE '回复%'");
        for (int i = 1; i <= 15; i++) {
            assertEquals("stored in arrival order", "回复 " + i, replies.get(i - 1).getAsString("message"));
        }
        // besides its history cursor, the screen observes the chats until it is closed
        int observers = shadowOf(app.getContentResolver()).getContentObservers(ChatProvider.CONTENT_URI).size();
        chat.findViewById(R.id.back_btn).performClick();
        assertTrue(chat.isFinishing());
        assertTrue(chats("from_me = 0 AND read = 0").isEmpty());
        // Closing marks every incoming message read and removes exactly one observer.
        assertEquals(observers - 1, shadowOf(app.getContentResolver()).getContentObservers(ChatProvider.CONTENT_URI).size());
    }

    @Test
    public void notConnectedStateAndEmojiPanel() throws Exception {
        saveAccount("alice");
        // A wrong password keeps the service logged out, which the chat shows as 未连接.
        PreferenceUtils.setPrefString(app, "password", "wrong");
        bindable(startService());
        ChatActivity chat = openChat().get();
        // 0 rather than -1: the adapter is set even when there is no history.
        waitFor(() -> count(chat) == 0);
        assertEquals("未连接", ((TextView) chat.findViewById(R.id.btn_xmpp_state)).getText().toString());

        FaceRelativeLayout faces = chat.findViewById(R.id.FaceRelativeLayout);
        GridView panel = chat.findViewById(R.id.ll_facechoose);
        chat.findViewById(R.id.btn_face).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Clicking the first face inserts its text code [微笑], four characters drawn by a single
        // ImageSpan.
        panel.performItemClick(null, 0, 0);
        EditText box = chat.findViewById(R.id.et_sendmessage);
        assertEquals("[微笑]", box.getText().toString());
        assertEquals(1, ((Spanned) box.getText()).getSpans(0, 4, ImageSpan.class).length);
        // hideFaceView returns true only when it hid the open panel; the second call finds it
        // already hidden.
        assertTrue(faces.hideFaceView());
        assertFalse(faces.hideFaceView());
    }

    /**
     * Writes a blank JPEG of the given size and then sets its EXIF orientation tag, so the pixels
     * and the tag disagree as in a turned camera shot.
     */
    static File photo(Context context, int width, int height, int orientation) throws Exception {
        File file = new File(context.getCacheDir(), "photo" + orientation + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    void pick(ChatActivity chat, File photo, String button) {
        chat.findViewById(R.id.btn_image2).performClick();
        // The dialog's second item starts an activity, and its result is supplied by hand with the
        // photo's file URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否选择阅后即焚", shadowOf(choice).getMessage().toString());
        // The label 阅后即焚 presses the negative button; any other label presses the neutral one.
        choice.getButton(button.equals("阅后即焚") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL)
                .performClick();
    }

    @Test
    public void pickedImageIsTurnedUprightUploadedAndSent() throws Exception {
        backend();
        bindable(loggedIn("alice"));
        Peer bob = peer("bob");
        ChatActivity chat = openChat().get();
        // An 80x40 picture tagged ROTATE_90 must reach the backend as 40x80.
        pick(chat, photo(app, 80, 40, ExifInterface.ORIENTATION_ROTATE_90), "直接发送");
        waitFor(() -> chats("type = 1").size() == 1);
        StandardExtensionElement image = (StandardExtensionElement) bob.receive().getExtension("image", "zenvivio:image");
        // The image extension bob receives carries burn="1" for this choice and a URL on the
        // backend's media path.
        assertEquals("1", image.getAttributeValue("burn"));
        assertTrue(image.getAttributeValue("url").startsWith("http://localhost:8111/media/"));
        File media = new File(backendData, "media");
        // The uploaded original is the file in the backend's media folder whose name does not
        // start with thumb_.
        File uploaded = media.listFiles((dir, name) -> !name.startsWith("thumb_"))[0];
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uploaded.getPath(), size);
        assertEquals(40, size.outWidth);
        assertEquals(80, size.outHeight);
        // The sent row also points at a local thumbnail that exists.
        assertTrue(new File(chats("type = 1").get(0).getAsString("thumbnail_uri")).exists());
    }

    @Test
    public void failedUploadSaysSo() throws Exception {
        // No backend() here, so nothing serves the upload, and the send must fail with a toast and
        // no stored row.
        bindable(loggedIn("alice"));
        ChatActivity chat = openChat().get();
        pick(chat, photo(app, 20, 20, ExifInterface.ORIENTATION_NORMAL), "阅后即焚");
        waitFor(() -> "图片发送失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(chats("type = 1").isEmpty());
    }

    @Test
    public void viewedBurnImageIsDeleted() throws Exception {
        backend();
        // The file the burn message points to, served from the backend copy.
        write("media/burn.jpg", "secret");
        bindable(loggedIn("alice"));
        long id = DataLayerTest.insert(app, "bob@localhost", 0, "[图片]", 1000, 0);
        ContentValues values = new ContentValues();
        values.put("type", 1);
        values.put("burn", "2");
        values.put("image_url", "http://localhost:8111/media/burn.jpg");
        // No selection updates every chat row, which here is only the one just inserted.
        app.getContentResolver().update(com.lanvenix.myxmppdemo.db.ChatProvider.CONTENT_URI, values, null, null);
        ChatActivity chat = openChat().get();
        waitFor(() -> count(chat) == 1);
        ListView list = chat.findViewById(R.id.msg_listView);
        // Tapping the left image downloads it and starts ImageBurnActivity for a result, with the
        // message as an extra.
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_image_content_left).performClick();
        waitFor(() -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        Intent viewer = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ImageBurnActivity.class.getName(), viewer.getComponent().getClassName());
        BaseMessage message = (BaseMessage) viewer.getSerializableExtra("message");
        File image = new File(message.getImageUri());
        assertEquals("secret", new String(java.nio.file.Files.readAllBytes(image.toPath())));

        ImageBurnActivity burn = Robolectric.buildActivity(ImageBurnActivity.class, viewer).setup().get();
        burn.finish();
        // The viewer's result is handed back to the chat by hand; the chat then deletes the local
        // file and the row.
        shadowOf(chat).receiveResult(viewer, shadowOf(burn).getResultCode(), shadowOf(burn).getResultIntent());
        assertFalse(image.exists());
        assertTrue(chats("_id = " + id).isEmpty());
    }

    @Test
    public void recycledRowWithoutStoredIconShowsTheDefaultHead() {
        DataLayerTest.insert(app, PreferenceConstants.ZENVIVIO_MISHU, 0, "秘书", 1000, 0);
        DataLayerTest.insert(app, "bob@localhost", 0, "hi", 2000, 0);
        ListView list = new ListView(app);
        LetChatAdapter adapter = new LetChatAdapter(app, app.getContentResolver().query(ChatProvider.CONTENT_URI,
                null, "type = 0", null, "date"), new String[0], list);
        // Rows come in date order, so row 0 is the ZENVIVIO_MISHU sender and shows the mishu
        // drawable.
        View row = adapter.getView(0, null, list);
        ImageView head = row.findViewById(R.id.iv_userhead_left);
        assertEquals(R.drawable.mishu, shadowOf(head.getDrawable()).getCreatedFromResId());
        // Reusing that row for bob must reset the head to the default drawable instead of keeping
        // the previous one.
        adapter.getView(1, row, list);
        assertEquals(R.drawable.default_headicon, shadowOf(head.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void swipeFromTheLeftEdgeClosesTheChat() throws Exception {
        saveAccount("alice");
        bindable(startService());
        ChatActivity chat = openChat().get();
        chat.setSwipeBackEnable(false);
        swipe(chat);
        assertFalse(chat.isFinishing());
        chat.setSwipeBackEnable(true);
        swipe(chat);
        assertTrue(chat.isFinishing());
    }

    static void swipe(Activity activity) {
        // The decor view's first child receives the swipe touches.
        ViewGroup swipe = (ViewGroup) ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0);
        int width = swipe.getWidth();
        long t = SystemClock.uptimeMillis();
        // Touches down 2 px from the left edge at y=200, moves in 20 px steps and lifts at two
        // thirds of the width; a width of 480 gives moves at 20 to 300 and the lift at 320.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 200, 0));
        for (int x = 20; x < width * 2 / 3; x += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, width * 2 / 3, 200, 0));
    }

    @Test
    public void messagesToClosedChatsNotify() throws Exception {
        backend(); // the service saves a new sender's profile from the backend's user sync
        ZenviVioService service = loggedIn("alice");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Peer bob = peer("bob");
        bob.send("alice@localhost", "有人吗");
        // A message while no chat is open raises one notification, titled with bob's nickname.
        waitFor(() -> shadowOf(manager).size() == 1);
        assertEquals("鲍勃", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("from_noti", open.getStringExtra("from_where"));
        assertEquals("bob@localhost", open.getDataString());
        // The notification's intent opens the chat with bob, and the chat shows his single
        // message.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        waitFor(() -> count(chat) == 1);
        assertEquals("鲍勃", ((TextView) chat.findViewById(R.id.textView1)).getText().toString());

        manager.cancelAll();
        // Robolectric hands bindService a fixed binder and never calls onBind, so the bind intent
        // ChatActivity sends (its data is the partner's jid, as in this one) is handed on here
        service.onBind(open);
        // With bob's chat now bound as open, his message raises no notification; only carol's
        // does.
        bob.send("alice@localhost", "正在聊");
        peer("carol").send("alice@localhost", "在吗");
        waitFor(() -> shadowOf(manager).size() > 0);
        assertEquals(1, shadowOf(manager).size());
        assertEquals("在吗", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
    }
}
