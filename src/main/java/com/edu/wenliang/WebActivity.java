/*
 * Shows the URL stored in the static url field, which must be set before launch, in a WebView with
 * JavaScript and DOM storage turned on. The back control and the back key both step back through
 * the page history, and they close the activity once no earlier page is left. The static instance
 * and showing fields track the live activity so other code can check it or finish it.
 */
package com.edu.wenliang;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

//打开外部链接的页面
public class WebActivity extends AppCompatActivity {

    public static String url;
    public static WebActivity instance;
    public static boolean showing = false;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        showing = true;
        setContentView(R.layout.activity_web);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    public void onBackClick(View view) {
        if (webView.canGoBack())
            webView.goBack();
        else
            finish();
    }

    @Override
    public void onBackPressed() {
        onBackClick(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears only when this is still the current instance, so a newer instance that has
        // already replaced it is not marked gone by the older one's destroy.
        if (instance == this) {
            instance = null;
            showing = false;
        }
    }
}
