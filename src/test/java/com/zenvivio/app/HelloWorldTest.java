/*
 * Checks HelloWorld start-up and its update dialogs under Robolectric. A first launch must load
 * the bundled login page, register the activity with the app, request the launcher-settings
 * permission and leave CrashHandler as the default uncaught-exception handler. Across two launches
 * the shortcut broadcast is sent only once. checkUpdate is fed Update objects from the update
 * helper, and the tests press the resulting dialog buttons. The download test needs the shared
 * backend to serve a written apk and waits for the installer intent, which runs off the main
 * thread.
 */
package com.zenvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.lanvenix.myxmppdemo.model.Update;
import com.testin.agent.crash.CrashHandler;
import com.renvovia.helloworld.HelloWorld;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HelloWorldTest extends AppTestBase {

    @Test
    public void startLoadsTheLoginPageAndAsksForTheShortcutOnce() throws Exception {
        HelloWorld first = Robolectric.buildActivity(HelloWorld.class).setup().get();
        assertTrue(requested(app, "com.android.launcher.permission.READ_SETTINGS"));
        assertEquals("file:///android_asset/www/login/index.html", ServiceTest.lastUrl(first));
        // The activity must be stored on the app after setup.
        assertEquals(first, app.mHelloWorld);
        // A second launch must not broadcast the shortcut request again, so the count stays at 1.
        Robolectric.buildActivity(HelloWorld.class).setup();
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    /**
     * Checks the manifest's requested permissions through the package manager. It is static so
     * PluginsTest can reuse it.
     */
    static boolean requested(android.content.Context app, String permission) throws Exception {
        return java.util.Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions).contains(permission);
    }

    /**
     * appVersion is the value compared with the installed version: "2" is offered as newer and "1"
     * is reported as latest. A focus of 1 makes the update forced.
     */
    static Update update(String version, int focus) {
        Update update = new Update();
        update.appVersion = version;
        update.appVersionName = "2.0";
        update.publishDescription = "修复问题";
        update.publishTime = "2026-12-01";
        update.downloadUrl = "http://localhost:8111/app.apk";
        update.focus = focus;
        return update;
    }

    @Test
    public void newerVersionDownloadsAndOpensTheInstaller() throws Exception {
        backend();
        write("app.apk", "apk bytes");
        HelloWorld activity = Robolectric.buildActivity(HelloWorld.class).setup().get();
        // With focus 0 the dialog shows the version name, description and publish time with a
        // cancel button. The positive button starts the download.
        activity.checkUpdate(update("2", 0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        assertEquals("版本：2.0", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("修复问题", ((TextView) dialog.findViewById(R.id.tv_des)).getText().toString());
        assertEquals("发布时间：2026-12-01", ((TextView) dialog.findViewById(R.id.tv_date)).getText().toString());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent's data must be readable through the content resolver and hold the
        // apk bytes the backend served.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertEquals("apk bytes", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void forcedUpdateOffersExitAndSameVersionIsLatest() {
        HelloWorld activity = Robolectric.buildActivity(HelloWorld.class).setup().get();
        activity.checkUpdate(update("2", 1));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // In a forced update the negative button exits instead of cancelling.
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The main looper is idled so work posted by the click runs before isFinishing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(HelloWorld.class).setup().get();
        // A version that is not newer gives a plain message dialog instead of the update dialog.
        activity.checkUpdate(update("1", 0));
        assertEquals("已是最新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
