package com.zenvivio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lanvenix.myxmppdemo.app.App;
import com.renvovia.helloworld.HelloWorld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void helloWorldLoadsTheLoginPage() {
        HelloWorld activity = Robolectric.buildActivity(HelloWorld.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/login/index.html", shadowOf((android.webkit.WebView) activity.findViewById(100)).getLastLoadedUrl());
        assertEquals(activity, ((App) RuntimeEnvironment.getApplication()).mHelloWorld);
    }
}
