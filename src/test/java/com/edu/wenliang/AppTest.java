/*
 * Base for the Robolectric app tests. Before each test it starts a MockWebServer, points Config's
 * page, update-info and download URLs at it, and builds MainActivity through its full start
 * lifecycle; after each test it shuts the server down. Helpers find views and the JavaScript
 * bridge registered as "appListner". They run bridge calls on a separate thread and then drain the
 * main looper, and they poll the looper until a condition holds.
 */
package com.edu.wenliang;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.edu.wenliang.common.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockWebServer;

/** MainActivity as Android starts it, with Config pointed at a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final MockWebServer server = new MockWebServer();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // The server must be started before getPort gives its port.
        server.start();
        Config.webUrl = "http://127.0.0.1:" + server.getPort();
        Config.appUpdateInfoUrl = Config.webUrl + "/updateInfo.txt";
        Config.appDownloadUrl = Config.webUrl + "/app.apk";
        // Config is set first because the activity loads Config.webUrl as it starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected WebView webView() {
        return activity.findViewById(R.id.webView);
    }

    protected JavaScript bridge() {
        return (JavaScript) shadowOf(webView()).getJavascriptInterface("appListner");
    }

    /** Calls the bridge on a thread of its own, as the WebView does, and runs what it posted to the main thread. */
    protected <T> T onBridgeThread(final Callable<T> call) throws Throwable {
        // Holds either the return value or the thrown exception, because an exception cannot cross
        // from the worker thread to the test.
        final AtomicReference<Object> result = new AtomicReference<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(call.call());
                } catch (Throwable e) {
                    result.set(e);
                }
            }
        });
        thread.start();
        thread.join();
        // After the worker thread ends, idle runs whatever it posted with runOnUiThread, so the
        // effects are in place before the caller asserts.
        idle();
        if (result.get() instanceof Throwable)
            throw (Throwable) result.get();
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    protected void onBridgeThread(final Runnable call) throws Throwable {
        onBridgeThread(new Callable<Object>() {
            @Override
            public Object call() {
                call.run();
                return null;
            }
        });
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for what other threads post to it. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 400 times at 50 ms, about 20 seconds, and runs the main looper each time so
        // work posted by other threads gets done.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        if (!condition.call())
            throw new AssertionError("timed out");
    }

    protected String lastUrl() {
        // Idles first so a loadUrl posted to the main thread has been applied.
        idle();
        return shadowOf(webView()).getLastLoadedUrl();
    }

    protected String lastToast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
