/*
 * Drives the whole start under Robolectric. The backend reads the shipped data folder directly,
 * not the per-test copy from AppTestBase. The service is built from the intent the home activity
 * sent. The login page's text is printed, a login is made through the Echo plugin, and the recent
 * chats are listed once they load. Each wait idles the main looper, and the backend is stopped in
 * finally whatever fails.
 */
package com.zenvivio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanvenix.myxmppdemo.activity.MainActivity;
import com.lanvenix.myxmppdemo.adapter.ChatItem;
import com.lanvenix.myxmppdemo.service.ZenviVioService;
import com.renvovia.helloworld.HelloWorld;
import com.zenvivio.backend.BackendServer;

import java.io.File;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its host does (launcher activity HelloWorld, the service it starts) against the
 * local prosody and the backend stand-in, logs in as the login page's button does, and prints
 * what the screens show. Run by .ci/start, not by the test suite.
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(new File("stubs/backend/data"), 8111);
        try {
            HelloWorld home = Robolectric.buildActivity(HelloWorld.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            // getNextStartedService returns the intent HelloWorld passed to startService, so the
            // service is created from exactly what the activity sent.
            ZenviVioService service = Robolectric.buildService(ZenviVioService.class,
                    shadowOf(app).getNextStartedService()).create().get();
            // Registered before MainActivity is built, so its bindService receives this service's
            // binder.
            bindable(service);
            // The shadow keeps the last URL loaded; removing the android_asset prefix below turns
            // it into a path inside the app's assets.
            String url = shadowOf((WebView) home.findViewById(100)).getLastLoadedUrl();
            try (InputStream page = app.getAssets().open(url.replace("file:///android_asset/", ""))) {
                // Scripts and the home div are dropped, each input becomes its placeholder in
                // brackets, and other tags become spaces; for example <input placeholder="user">
                // prints as [user].
                String text = new String(page.readAllBytes(), "UTF-8").replaceAll("(?s)<script.*?</script>", "")
                        .replaceAll("(?s)<div id=\"home\".*?</div>", "")
                        .replaceAll("<input[^>]*placeholder=\"([^\"]*)\"[^>]*>", "[$1]").replaceAll("<[^>]*>", " ");
                System.out.println("\n== " + url + " ==\n" + text.replaceAll("\\s+", " ").trim());
            }

            CordovaWebView web = home.findViewById(100);
            // The plugin call runs on its own thread, and join makes the connection state printed
            // below reflect the finished call.
            Thread bridge = new Thread(() -> {
                try {
                    web.pluginManager.getPlugin("Echo").execute("openServer",
                            new JSONArray(new Object[] { "alice", "alice123", "alice@localhost", "1" }),
                            new CallbackContext("1", web));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            bridge.start();
            bridge.join();
            System.out.println("\n== 登录 alice@localhost: " + (service.isAuthenticated() ? "已连接" : "未连接") + " ==");
            // Three chat rows are what this start waits for before opening the recent list;
            // waitFor fails after 20 seconds.
            waitFor(() -> chats(null).size() == 3);

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = main.findViewById(R.id.recent_listview);
            // The recent list fills asynchronously, so rows are read only after the adapter
            // reports at least one.
            waitFor(() -> list.getAdapter().getCount() > 0);
            System.out.println("\n== 最近聊天 ==");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row prints the text of its name view and the jid of its ChatItem.
                System.out.println("  " + DataLayerTest.text(list.getAdapter().getView(i, null, list),
                        R.id.recent_list_item_name) + "  (" + ((ChatItem) list.getAdapter().getItem(i)).jid + ")");
            }
        } finally {
            backend.stop();
        }
    }
}
