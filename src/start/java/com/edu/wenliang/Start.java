package com.edu.wenliang;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.edu.wenliang.common.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host, as Android would, with the web app's address on this machine; prints what
 * the screen holds and writes the window to target/start.png. Not part of the tests: README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Config.webUrl = "http://127.0.0.1:8011";
        Config.appUpdateInfoUrl = Config.webUrl + "/updateInfo.txt";
        Config.appDownloadUrl = Config.webUrl + "/app.apk";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        View logo = activity.findViewById(R.id.imgLogo);

        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridge appListner: " + shadowOf(webView).getJavascriptInterface("appListner"));
        System.out.println("Logo shown at start: " + (logo.getVisibility() == View.VISIBLE));

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/start.png");

        Thread.sleep(3100);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Logo shown after 3 s: " + (logo.getVisibility() == View.VISIBLE));
    }
}
