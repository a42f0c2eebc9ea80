/*
 * Drives each Cordova plug-in of the HelloWorld web view the way page script would. exec posts
 * execute to a separate looper thread, waits up to 20 seconds for it to return, idles the main
 * looper and returns a Result. That Result captures the plug-in's reply, its boolean return value
 * and any exception. Tests then check the side effects: preferences, chat rows, cache files,
 * toasts, dialogs, started activities, notifications and the running service. Many of them wait
 * for background work, the local backend or peers set up through AppTestBase helpers.
 */
package com.zenvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import com.lanvenix.myxmppdemo.activity.ChatActivity;
import com.lanvenix.myxmppdemo.activity.MainActivity;
import com.lanvenix.myxmppdemo.app.App;
import com.lanvenix.myxmppdemo.db.ChatProvider;
import com.lanvenix.myxmppdemo.db.UserDAO;
import com.lanvenix.myxmppdemo.pulltorefresh.Utils;
import com.lanvenix.myxmppdemo.service.ZenviVioService;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;
import com.renvovia.helloworld.HelloWorld;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each plug-in called as the page's JavaScript calls it, by its name in config.xml. */
public class PluginsTest extends AppTestBase {
    HelloWorld helloWorld;
    CordovaWebView webView;

    /** Cordova calls plug-ins on the web view's JavaBridge thread, which has a looper. */
    Handler bridge;

    @Before
    public void startApp() {
        // A fresh activity and web view are built before every test, so plug-ins never share state
        // between tests.
        helloWorld = Robolectric.buildActivity(HelloWorld.class).setup().get();
        webView = helloWorld.findViewById(100);
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.start();
        bridge = new Handler(thread.getLooper());
    }

    /** Records what the plug-in answers. */
    class Result extends CallbackContext {
        /**
         * The reply can arrive from a worker thread while the test thread polls, so it is held
         * atomically. thrown and handled are written on the bridge thread and read only after the
         * latch is released.
         */
        final AtomicReference<PluginResult> result = new AtomicReference<>();
        Exception thrown;
        boolean handled;

        /**
         * Every Result uses the same callback id. That is harmless because sendPluginResult is
         * overridden and nothing reaches the page.
         */
        Result() {
            super("1", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // A later reply overwrites an earlier one.
            result.set(pluginResult);
        }

        /**
         * Any status other than OK prints as "error". The message is parsed as JSON, so true
         * prints as "true" and strings lose their quotes. An object reply comes back as JSON text
         * that tests cut with substring(3), the length of "ok ".
         */
        String answer() throws Exception {
            waitFor(() -> result.get() != null);
            return (result.get().getStatus() == PluginResult.Status.OK.ordinal() ? "ok " : "error ")
                    + new org.json.JSONTokener(result.get().getMessage()).nextValue();
        }
    }

    /** Calls the plug-in on the bridge thread and waits until it returns. */
    Result exec(String plugin, String action, Object... args) throws Exception {
        Result result = new Result();
        CountDownLatch returned = new CountDownLatch(1);
        bridge.post(() -> {
            try {
                // The varargs become the plug-in's argument array in order. An exception is kept
                // instead of being rethrown, so tests such as the Finish test can inspect it.
                result.handled = webView.pluginManager.getPlugin(plugin).execute(action, new JSONArray(args), result);
            } catch (Exception e) {
                result.thrown = e;
            } finally {
                returned.countDown();
            }
        });
        // Fails if execute blocks for more than 20 seconds.
        assertTrue(returned.await(20, TimeUnit.SECONDS));
        // The main looper is idled so toasts, dialogs and activity starts posted by the plug-in
        // exist before the test checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void echoOpenServerSavesTheAccountAndLogsIn() throws Exception {
        startService();
        // A wrong password answers false, but the three fixed chat rows are still created.
        assertEquals("error false", exec("Echo", "openServer", "alice", "wrong", "alice@localhost", "u1").answer());
        waitFor(() -> chats(null).size() == 3);
        // checkCharts adds the 小秘书 row last: once it is back, the second run is done
        app.getContentResolver().delete(ChatProvider.CONTENT_URI, "jid = ?",
                new String[] { PreferenceConstants.ZENVIVIO_MISHU });
        assertEquals("ok true", exec("Echo", "openServer", "alice", "alice123", "alice@localhost", "u1").answer());
        assertEquals("alice", PreferenceUtils.getPrefString(app, "account", ""));
        assertEquals("alice@localhost", PreferenceUtils.getPrefString(app, "my_jabberID", ""));
        // The server is taken from the jid's domain, and the user id comes from the fourth
        // argument.
        assertEquals("localhost", PreferenceUtils.getPrefString(app, "server", ""));
        assertEquals("u1", PreferenceUtils.getUserId(app));
        assertTrue(App.mXxService.isAuthenticated());
        assertTrue(App.mLoginOutTimeProcess.running);
        // Recreating MISHU brings the count back to exactly three, so the second run adds no
        // duplicate fixed rows.
        waitFor(() -> !chats("jid = ?", PreferenceConstants.ZENVIVIO_MISHU).isEmpty());
        assertEquals(3, chats(null).size());
        // Calling openServer again while logged in still answers true.
        assertEquals("ok true", exec("Echo", "openServer", "alice", "alice123", "alice@localhost", "u1").answer());

        // the process openServer started logs a lost connection in again
        App.mXxService.logout();
        waitFor(App.mXxService::isAuthenticated);
    }

    @Test
    public void echoLoginOpensTheRecentChats() throws Exception {
        // Empty arguments must produce the parameter-error toast. The arguments are password, jid
        // and user id, and the account name is the jid part before '@'.
        exec("Echo", "login", "", "", "u1");
        assertEquals("消息参数传递有误!", ShadowToast.getTextOfLatestToast());
        exec("Echo", "login", "bob123", "bob@localhost", "u2");
        assertEquals("bob", PreferenceUtils.getPrefString(app, "account", ""));
        assertEquals("bob123", PreferenceUtils.getPrefString(app, "password", ""));
        assertEquals(MainActivity.class.getName(),
                shadowOf(helloWorld).getNextStartedActivity().getComponent().getClassName());
        // with the account saved, the jid is still read at 1
        exec("Echo", "login", "carol123", "carol@localhost", "u3");
        assertEquals("carol@localhost", PreferenceUtils.getPrefString(app, "my_jabberID", ""));
        assertEquals("carol", PreferenceUtils.getPrefString(app, "account", ""));
    }

    @Test
    public void echoMyshipOpensTheChat() throws Exception {
        // Empty arguments give the toast. Later the arguments are jid, icon URL and nickname, and
        // the intent must open ChatActivity.
        exec("Echo", "myship", "", "", "");
        assertEquals("关系圈参数传递有误!", ShadowToast.getTextOfLatestToast());
        saveAccount("alice");
        bindable(startService());
        exec("Echo", "myship", "carol@localhost", "http://localhost:8111/c.png", "卡罗尔");
        Intent intent = shadowOf(helloWorld).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        // The user row is checked only after ChatActivity has been set up from that intent.
        Robolectric.buildActivity(ChatActivity.class, intent).setup();
        UserDAO users = new UserDAO(app);
        users.open();
        assertEquals("卡罗尔", users.queryByJid("carol@localhost").getNickname());
        assertEquals("http://localhost:8111/c.png", users.queryIconUrlByJid("carol@localhost"));
        users.close();
    }

    @Test
    public void echoClearsCacheAndReloadsUserInfo() throws Exception {
        DataLayerTest.insert(app, "bob@localhost", 0, "hi", 1, 0);
        File image = new File(Utils.getImageCacheDirFile(app), "a.jpg");
        Files.write(image.toPath(), new byte[] { 1 });
        File thumb = new File(Utils.getThumbCacheDirFile(app), "a.jpg");
        Files.write(thumb.toPath(), new byte[] { 1 });
        // clearCache answers 1, deletes every chat row, and empties both the image and thumbnail
        // cache directories.
        assertEquals("ok 1", exec("Echo", "clearCache").answer());
        assertTrue(chats(null).isEmpty());
        assertFalse(image.exists() || thumb.exists());

        // Without an account and a running service reloadUserInfo answers 0. Once they exist it
        // answers 1 and stores the nickname the backend returns.
        assertEquals("ok 0", exec("Echo", "reloadUserInfo").answer());
        backend();
        saveAccount("alice");
        startService();
        assertEquals("ok 1", exec("Echo", "reloadUserInfo").answer());
        UserDAO users = new UserDAO(app);
        users.open();
        assertEquals("爱丽丝", users.queryByJid("alice@localhost").getNickname());
        users.close();
    }

    @Test
    public void checkUpdateAsksTheBackend() throws Exception {
        // execute must report the action as handled. With no backend running the check ends in the
        // failure toast.
        assertTrue(exec("CheckUpdate", "check", true).handled);
        waitFor(() -> "检测失败".equals(ShadowToast.getTextOfLatestToast()));
        backend();
        // Until update.json is written, the backend's answer leads to the latest-version toast. A
        // newer version then opens the update dialog.
        exec("CheckUpdate", "check", true);
        waitFor(() -> "已是最新版".equals(ShadowToast.getTextOfLatestToast()));
        write("update.json", "{\"appVersion\": \"2\", \"appVersionName\": \"2.0\", \"publishTime\": \"2026-12-01\","
                + " \"publishDescription\": \"新功能\", \"downloadUrl\": \"http://localhost:8111/app.apk\", \"focus\": 0}");
        exec("CheckUpdate", "check", true);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void dynamicPostsFieldsAndPictures() throws Exception {
        // Too few arguments give the error toast. The full arguments are user id, content, topic
        // id, comma-separated picture paths and upload URL.
        exec("Dynamic", "dynamic", "u1", "内容");
        assertEquals("参数有误", ShadowToast.getTextOfLatestToast());
        backend();
        File a = new File(app.getCacheDir(), "a.jpg");
        Files.write(a.toPath(), "AAA".getBytes());
        File b = new File(app.getCacheDir(), "b.jpg");
        Files.write(b.toPath(), "BBB".getBytes());
        String url = "http://localhost:8111/upload";
        JSONObject first = new JSONObject(exec("Dynamic", "dynamic", "u1", "内容", "t9",
                "file://" + a.getPath() + ",/missing.jpg", url).answer().substring(3));
        assertEquals("内容", first.getJSONObject("fields").getString("content"));
        assertEquals("t9", first.getJSONObject("fields").getString("topicId"));
        assertEquals(1, first.getJSONArray("files").length());
        assertEquals("a.jpg", first.getJSONArray("files").getJSONObject(0).getString("name"));
        // A plain path without a prefix is accepted too.
        JSONObject second = new JSONObject(exec("Dynamic", "dynamic", "u1", "内容", "t9", b.getPath(), url)
                .answer().substring(3));
        assertEquals("b.jpg", second.getJSONArray("files").getJSONObject(0).getString("name"));
    }

    @Test
    public void uploadImagePostsIdAndPhotos() throws Exception {
        // Only the id is given, so the error toast appears. The full call sends the id as a field
        // and the picture under the field name "photo".
        exec("UploadImage", "UploadImage", "7");
        assertEquals("参数有误", ShadowToast.getTextOfLatestToast());
        backend();
        File a = new File(app.getCacheDir(), "a.jpg");
        Files.write(a.toPath(), "AAA".getBytes());
        JSONObject answer = new JSONObject(exec("UploadImage", "UploadImage", "7", "file://" + a.getPath(),
                "http://localhost:8111/upload").answer().substring(3));
        assertEquals("7", answer.getJSONObject("fields").getString("id"));
        assertEquals("photo", answer.getJSONArray("files").getJSONObject(0).getString("field"));
    }

    @Test
    public void generalClearsChatsAndRestoresFixedRows() throws Exception {
        saveAccount("alice");
        DataLayerTest.insert(app, "bob@localhost", 0, "hi", 1, 0);
        // Clearing removes bob's row and leaves exactly the three fixed rows, so they are restored
        // after the delete.
        exec("General", "clear");
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(chats("jid = 'bob@localhost'").isEmpty());
        assertEquals(3, chats(null).size());
    }

    @Test
    public void messageSettingStoresAndNotificationsFollow() throws Exception {
        // With voice and vibrate off, the notification channel must have no sound and no
        // vibration.
        exec("MessageSetting", "set", "voice", "false");
        exec("MessageSetting", "set", "vibrate", "false");
        exec("MessageSetting", "set", "off_time", "off");
        loggedIn("alice");
        Peer bob = peer("bob");
        bob.send("alice@localhost", "静音");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).size() == 1);
        String channel = shadowOf(manager).getAllNotifications().get(0).getChannelId();
        assertNull(manager.getNotificationChannel(channel).getSound());
        assertFalse(manager.getNotificationChannel(channel).shouldVibrate());

        manager.cancelAll();
        // With off_time "on", no notification may appear at whatever hour the test runs. This
        // differs from "night", which depends on the clock.
        exec("MessageSetting", "set", "off_time", "on");
        bob.send("alice@localhost", "勿扰");
        bob.send("alice@localhost", "勿扰 2");
        // messages are handled in arrival order: once the second is stored, the first is done
        waitFor(() -> chats("message = '勿扰 2'").size() == 1);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void datePickerAnswersTheDateOrCancel() throws Exception {
        Result picked = new Result();
        // Called directly on the test thread instead of through exec, because the dialog it opens
        // must be driven before the answer arrives.
        webView.pluginManager.getPlugin("DatePicker").execute("selectDate", new JSONArray(), picked);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.view_date_picker_mTimePicker).getVisibility());
        android.widget.DatePicker date = dialog.findViewById(R.id.view_date_picker_mDatPicker);
        // DatePicker months are zero-based, so month index 11 is answered as month 12.
        date.updateDate(2026, 11, 24);
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // In this dialog the negative button is the confirm button.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("ok 2026-12-24", picked.answer());

        Result cancelled = new Result();
        webView.pluginManager.getPlugin("DatePicker").execute("selectDate", new JSONArray(), cancelled);
        // The neutral button cancels, and the plug-in answers with an error status and the text
        // "cancel".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("error cancel", cancelled.answer());
    }

    @Test
    @SuppressWarnings("removal")
    public void finishLogsOutClearsAndEndsTheProcess() throws Exception {
        // Starts logged in so the test can check that finish logs out, stops the service and
        // clears the saved account.
        ZenviVioService service = loggedIn("alice");
        SecurityManager previous = System.getSecurityManager();
        AtomicReference<Integer> exit = new AtomicReference<>();
        // checkPermission is overridden to allow everything, so only exit is intercepted. The
        // status is recorded and the exception stops the process from ending; exec captures it in
        // thrown.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit.set(status);
                throw new SecurityException("exit");
            }
        });
        try {
            assertTrue(exec("Finish", "finish").thrown instanceof SecurityException);
        } finally {
            // The previous manager is restored even if the assertion fails, because it is
            // JVM-wide.
            System.setSecurityManager(previous);
        }
        assertEquals(Integer.valueOf(0), exit.get());
        // The manifest must request KILL_BACKGROUND_PROCESSES.
        assertTrue(HelloWorldTest.requested(app, android.Manifest.permission.KILL_BACKGROUND_PROCESSES));
        assertFalse(service.isAuthenticated());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("", PreferenceUtils.getPrefString(app, "account", ""));
    }
}
