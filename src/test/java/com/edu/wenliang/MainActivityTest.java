/*
 * Checks MainActivity as a user and the page see it: the start logo and its three-second timeout,
 * which links stay in the page and which open WebActivity, back-key handling, and the bridge
 * methods for notifications, QQ chat, cache, version, scanning and the file chooser. Each test
 * starts from a fresh activity built by AppTest, and bridge calls go through onBridgeThread as the
 * WebView would make them.
 */
package com.edu.wenliang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.edu.wenliang.common.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheLogoLoadsThePageAndHidesTheLogoAfterThreeSeconds() throws Exception {
        assertEquals(View.VISIBLE, view(R.id.imgLogo).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.uVideoPlayer).getVisibility());
        assertNotNull(bridge());
        assertEquals(Config.webUrl, lastUrl());
        // The logo timer runs on real time, so the test sleeps just past three seconds and then
        // runs the looper.
        Thread.sleep(3200);
        idle();
        assertEquals(View.GONE, view(R.id.imgLogo).getVisibility());
    }

    @Test
    public void ownLinksStayInTheWebViewOthersOpenWebActivity() throws Throwable {
        // Links under Config.webUrl are loaded in the main WebView itself.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), Config.webUrl + "/course/1");
        assertEquals(Config.webUrl + "/course/1", lastUrl());

        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "http://other.example/a");
        // Any other host starts WebActivity; the Intent it started is used to build that activity
        // so its launch state matches.
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, startedActivity(WebActivity.class)).setup();
        WebView webView = web.get().findViewById(R.id.webView);
        assertEquals("http://other.example/a", shadowOf(webView).getLastLoadedUrl());

        onBridgeThread(() -> bridge().openUrl("http://other.example/b"));
        assertTrue(web.get().isFinishing());
        web.destroy();
        assertEquals("http://other.example/b", WebActivity.url);
        startedActivity(WebActivity.class);
    }

    @Test
    public void webActivityBackControlAndKeyGoBackInItsHistoryThenClose() {
        WebActivity.url = "http://other.example/a";
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        WebActivity web = controller.get();
        WebView webView = web.findViewById(R.id.webView);
        shadowOf(webView).pushEntryToHistory("http://other.example/a");
        // Two history entries make canGoBack true, so the first back goes back; the shadow then
        // has no earlier entry, so the second back finishes.
        shadowOf(webView).pushEntryToHistory("http://other.example/b");
        web.findViewById(R.id.uBack).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());
        controller.destroy();
    }

    @Test
    public void bridgeShowWebViewHidesTheLogo() throws Throwable {
        onBridgeThread(() -> bridge().showWebView());
        assertEquals(View.GONE, view(R.id.imgLogo).getVisibility());
    }

    @Test
    public void bridgeOpenServiceOpensQqChat() throws Throwable {
        onBridgeThread(() -> bridge().openService("12345"));
        // The page's number becomes the uin of a QQ chat URI.
        assertEquals(Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=12345"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void bridgeShowNotifyPostsTheNotification() throws Throwable {
        onBridgeThread(() -> bridge().showNotify("上课提醒", "八点开课"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // 880105 is the notification ID the app posts under.
        Notification notification = shadowOf(manager).getNotification(880105);
        assertEquals("上课提醒", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("八点开课", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void backKeyLeavesFullScreenWebActivityAndPagesThenAsksBeforeExit() throws Throwable {
        view(R.id.uFullScreen).performClick();
        pressBack();
        // With the screen full, the first back returns to portrait and goes no further.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        WebActivity.url = "http://other.example/a";
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class).setup();
        // While WebActivity is showing, back finishes it instead of acting on the main page.
        pressBack();
        assertTrue(web.get().isFinishing());
        web.destroy();

        onBridgeThread(() -> bridge().setHomePage(false));
        view(R.id.uVideoPlayer).setVisibility(View.VISIBLE);
        pressBack();
        // Off the home page, back hides the player and hands the key to the page's onBackKey.
        assertEquals("javascript:onBackKey()", lastUrl());
        assertEquals(View.INVISIBLE, view(R.id.uVideoPlayer).getVisibility());

        onBridgeThread(() -> bridge().setHomePage(true));
        pressBack();
        // On the home page, the first back only shows a toast instead of leaving.
        assertEquals("再按一次退出程序", lastToast());
    }

    @Test
    public void bridgeCacheSizeAndClearCache() throws Throwable {
        try (FileOutputStream out = new FileOutputStream(activity.getCacheDir() + "/page.bin")) {
            // 2560 bytes is 2.5 KB, which gives "2.5K"; clearCache returns the size after
            // clearing, "0K".
            out.write(new byte[2560]);
        }
        assertEquals("2.5K", onBridgeThread(() -> bridge().getCacheSize()));
        assertEquals("0K", onBridgeThread(() -> bridge().clearCache()));
    }

    @Test
    public void bridgeGetVersionGivesTheVersionName() throws Throwable {
        assertEquals("1.0", onBridgeThread(() -> bridge().getVersion()));
    }

    @Test
    public void bridgeScanStartsAScannerAndAScanWithoutExtrasFails() throws Throwable {
        onBridgeThread(() -> bridge().scan());
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The scanner is started for a result with request code 5, and a result Intent with no
        // extras is reported with a failure toast.
        assertEquals(5, scan.requestCode);
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent());
        assertEquals("扫码失败", lastToast());
    }

    @Test
    public void fileChooserGivesThePageTheChosenImageOrNullOnCancel() throws Throwable {
        final List<Object> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = value -> received.add(value);
        shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real image pick Intent in EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("content://media/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, (Uri[]) received.get(0));

        Object client = shadowOf(webView()).getWebChromeClient();
        // The older single-Uri chooser is reached by reflection; cancelling it delivers null.
        Method older = client.getClass().getMethod("openFileChooser", ValueCallback.class);
        older.setAccessible(true);
        older.invoke(client, (ValueCallback<Uri>) value -> received.add(value));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
        onBridgeThread(() -> bridge().scan());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A scan result arriving after the chooser was cancelled must not reach the file callback,
        // so the count stays at 2.
        assertEquals(2, received.size());
    }

    private Intent startedActivity(Class<?> cls) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Takes the next started Intent off the queue and checks which activity it targets.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void pressBack() {
        // Sends only the key-down event; idle runs anything the handler posted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
