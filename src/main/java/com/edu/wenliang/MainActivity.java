/*
 * Hosts the app's web front end in a WebView and lays a native video player over it, with calls
 * going both ways between the page and native code. Page navigation stays in this WebView only for
 * URLs on the same scheme, host and port as Config.webUrl; any other URL opens in WebActivity.
 * Page scripts reach native code through the object registered as appListner, and native code
 * calls page functions through runJsMethod, for example to ask for the remaining play count or to
 * move to the next video. Player buttons, the shared timer and the lifecycle callbacks all read
 * and write playerState. The activity also answers WebView file pickers, posts notifications, and
 * checks for an app update that can lead to an APK download.
 */
package com.edu.wenliang;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVodPlayer;
import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.edu.wenliang.common.Config;
import com.edu.wenliang.libs.Helper;
import com.edu.wenliang.libs.PermissionCallBack;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity   {

    /**
     * Set in onCreate to the most recently created activity, so other code can reach it;
     * checkUpdateApp also passes it to Helper.getAppVersionCode.
     */
    public static MainActivity instance;
    private WebView webView;
    /**
     * Request code for the scan intent; onActivityResult matches on it.
     */
    private int SCAN_CODE = 5;
    /**
     * Pending multi-URI callback from onShowFileChooser. It is answered once and then set to null,
     * so a later chooser can store a new one.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Pending single-URI callback from the openFileChooser overloads, answered and cleared the
     * same way.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Request code shared by every image pick. onActivityResult uses it to tell picks apart from
     * scans.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;

    private AliyunVodPlayer uPlayer;
    private AliyunPlayAuth aliyunPlayAuth;
    /**
     * Kept so that createSurface can remove the previous callback before it registers a new one.
     */
    private SurfaceHolder.Callback surfaceCallback;
    String cookies = "";
    /**
     * 0 means not started or finished, with the big play button shown; 1 means playing; 2 means
     * paused; 3 means seeking. The progress timer only updates the bar while the state is 1.
     */
    private int playerState = 0;
    /**
     * Shared by the one-shot logo hide and the one-second progress task. onDestroy cancels both
     * tasks.
     */
    private Timer timer = new Timer();
    /**
     * True after the full-screen button has requested landscape. The back key reverts it before
     * doing anything else.
     */
    private boolean fullScreen = false;
    private Timer showTimer = new Timer();
    /**
     * Any non-zero value allows play(); zero makes play() show a toast instead.
     */
    private int playAuth;
    /**
     * Set from outside this code. While it is false, the back key is forwarded to the page instead
     * of starting the double-press exit.
     */
    public boolean isHomePage = true;
    /**
     * -1 means the count is not yet known. play() then asks the page for it and returns, so the
     * value must be written back here before playback can start.
     */
    public int videoPlayCount = -1;


    @SuppressLint({"Override", "WrongConstant", "JavascriptInterface", "HandlerLeak"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        API.init(this);

        Helper.setFullScreen(false, this);

        // Keeps the screen on for the whole activity, not only while a video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // The logo covers the page until the timer below hides it or the page calls showWebView.
        // The player stays hidden until playVideo is called.
        findViewById(R.id.imgLogo).setVisibility(View.VISIBLE);
        findViewById(R.id.uVideoPlayer).setVisibility(View.INVISIBLE);


        Helper.init(this);
        // Must run after setContentView, because initPlayer looks up the player views, wires their
        // listeners and starts the progress timer.
        initPlayer();

        Helper.clearCache(this);

        //加载WebView
        webView = findViewById(R.id.webView);
        webView.setVisibility(View.VISIBLE);

        final WebSettings settings = webView.getSettings();
        //支持js
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        // App-cache files go in the app's own cache directory.
        settings.setAppCachePath(this.getApplicationContext().getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Page scripts see a new JavaScript instance under the global name appListner.
        webView.addJavascriptInterface(new JavaScript(), "appListner");


        // One-shot task that hides the logo 3000 ms after start, even if the page never calls
        // showWebView. TimerTask runs on the timer's own thread, so the view change is posted to
        // the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //显示网页
                        findViewById(R.id.imgLogo).setVisibility(View.GONE);
                    }
                });
            }
        }, 3000);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                super.shouldOverrideUrlLoading(view, url);
                Helper.log("shouldOverrideUrlLoading", url, isWebAppUrl(url));
                // Both branches handle the URL, so the method returns true and the WebView never
                // loads the URL on its own. Matching URLs are loaded again in this view; any other
                // URL goes to openUrl, which shows it in WebActivity.
                if (!isWebAppUrl(url)) {
                    openUrl(url);
                } else
                    view.loadUrl(url);
                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
            }

        });


        webView.setWebChromeClient(new WebChromeClient() {
            // These three overloads carry no @Override because older WebView versions find them by
            // signature. Each one stores the single-URI callback and opens the same image picker.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                uploadMessage = uploadMsg;
                openImageChooserActivity();

            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {

                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType, String capture) {

                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }




            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that filePathCallback will be answered later.
                // onActivityResult or onActivityResultAboveL answers it.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }

        });

        webView.loadUrl(Config.webUrl);


    }

    /**
     * Builds and posts a low-importance notification with the app icon. On Android O and later a
     * channel is required, so one is created first; the system keeps one channel per id, so
     * repeated calls reuse it.
     */
    public void showNotify(String title, String content) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            String CHANNEL_NAME = "示例网课";
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW));
            notification = new Notification.Builder(this)
                    .setChannelId(CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .build();
        }

        // The id is fixed, so each call replaces the previous notification instead of adding
        // another.
        manager.notify(880105, notification);

        Helper.log("显示通知");
    }


    /**
     * Lets the page hide the logo as soon as it is ready, rather than waiting for the 3 s timer.
     * The change is posted to the UI thread, so callers on other threads can use it.
     */
    public void showWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.imgLogo).setVisibility(View.GONE);
            }
        });
    }

    /**
     * A null URL, or one without the Config.webUrl prefix, is rejected at once. The parsed scheme,
     * host and port must then also match. If the configured URL has no path, a longer host name
     * can still share its prefix, and the host comparison rejects it.
     */
    private static boolean isWebAppUrl(String url) {
        if (url == null || !url.startsWith(Config.webUrl))
            return false;
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(Config.webUrl);
        return TextUtils.equals(target.getScheme(), base.getScheme())
                && TextUtils.equals(target.getHost(), base.getHost())
                && target.getPort() == base.getPort();
    }

    /**
     * Serves both callback styles and only offers images. The pick returns through
     * onActivityResult with FILE_CHOOSER_RESULT_CODE.
     */
    private void openImageChooserActivity() {
        Helper.log("openImageChooserActivity");

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);

    }

    /**
     * Answers the multi-URI callback. It returns at once when the request code differs or no
     * callback is pending.
     */
    private void onActivityResultAboveL(final int requestCode, final int resultCode, final Intent data) {
        Helper.log("onActivityResultAboveL", resultCode, requestCode);
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        // On a cancelled pick or missing data, results stays null, and the callback still receives
        // null, which closes the WebView's pending request.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // A multi-select comes back as ClipData with one URI per item.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A single data URI replaces any clip list. When both are present, only that one
                // file reaches the page.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Any call to finish, including the system default for the back key, only sends the task to
     * the background, so the activity and its player stay alive.
     */
    @Override
    public void finish() {       //不结束页面，只把任务移到后台
        moveTaskToBack(true);
    }

    /**
     * Each param is turned into a string and wrapped in single quotes, with commas between them.
     * For example, runJsMethod("f", 1, "a") loads javascript:f('1','a'). The call is posted to the
     * UI thread because WebView must be touched there.
     */
    public void runJsMethod(final String method, final Object... params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String arg = "";
                for (int i = 0; i < params.length; i++) {
                    arg = arg + (arg.isEmpty() ? "" : ",") + "'" + params[i] + "'";
                }
                webView.loadUrl("javascript:" + method + "(" + arg + ")");
            }
        });
    }

    /**
     * Time of the last back press on the home page, used for the 1000 ms double-press exit.
     */
    private long exitTime = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the first ACTION_DOWN acts. Repeats and ACTION_UP fall through to return true,
            // so the back key never reaches the default handler or finish().
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

                // The steps run in priority order: leave landscape first, then close WebActivity,
                // then go back inside the page. Only on the home page does the key start the exit
                // check.
                if (fullScreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    fullScreen = false;
                    ((ImageView) findViewById(R.id.uFullScreen)).setImageResource(fullScreen ? R.mipmap.player_btn_normal : R.mipmap.player_btn_fullscreen);
                    return false;
                }

                if (WebActivity.showing) {
                    WebActivity.instance.onBackClick(null);
                    return false;
                }

                if (!isHomePage) {
                    // Stops the video before the page handles its own back step through onBackKey.
                    stopVideo();
                    runJsMethod("onBackKey");
                    return false;
                }

                // A first press, or one more than 1000 ms after the last, only shows the hint and
                // records the time. A second press within 1000 ms kills the process.
                if ((System.currentTimeMillis() - exitTime) > 1000) {
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }


            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    public void openService(String qq) {
        // Builds a mqqwpa chat URI with the given value as uin and hands it to whichever app
        // handles that scheme.
        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq;//uin是发送过去的qq号码
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }


    public void scan() {
        // Starts the activity that handles the scan intent action. Its result comes back in
        // onActivityResult under SCAN_CODE.
        startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SCAN_CODE);
    }

    public void checkUpdate(final String version, final String versionCode, final boolean force) {
        // Delegates to checkUpdateApp, which decides from the server response alone whether to
        // prompt.
        checkUpdateApp();
    }

    //扫码回调事件
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Helper.log("onActivityResult", resultCode, requestCode);

        // A cancelled pick must still answer any pending file callback, with null, so the WebView
        // can open a chooser again later.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
        }

        // Past this point only successful results are handled.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            // The result is read before dispatch and used for the single-URI callback and the log.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // The multi-URI callback wins when both are set. onActivityResultAboveL also reads
            // multi-selections.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }

            Helper.log("选择图片结果", result);

        }

        // Only a failure toast is raised here when the result has no extras; a result with extras
        // is not read further in this method.
        if (requestCode == SCAN_CODE) {
            if (data.getExtras() == null)
                Helper.toast("扫码失败");
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results to Helper, which passes them to the PermissionCallBack
        // registered by Helper.checkPermission.
        Helper.onPermissionResult(requestCode, grantResults);
    }

    /**
     * Hands the URL to WebActivity through its static url field. Any open WebActivity is finished
     * first, so a fresh one starts with the new URL.
     */
    public void openUrl(String url) {
        Helper.log("openUrl", url);
        WebActivity.url = url;
        if (WebActivity.instance != null)
            WebActivity.instance.finish();
        Helper.startActivity(this, WebActivity.class, 1);

    }

    /**
     * Sets up a new video for playback, but does not start it. The user starts it with play() once
     * onPrepared has shown the big play button.
     */
    public void playVideo(final String vid, final String auth, final String cover, final String title, final String quality, int playAuth) {

        this.playAuth = playAuth;

        // Resets the count to unknown, so the first play() for this video asks the page again.
        this.videoPlayCount = -1;


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //显示播放器
                findViewById(R.id.uVideoPlayer).setVisibility(View.VISIBLE);


                //显示封面
                Helper.loadUrlImg(cover, findViewById(R.id.uCover));
                findViewById(R.id.uCover).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.uTitle)).setText(title);


                //播放
                AliyunPlayAuth.AliyunPlayAuthBuilder aliyunPlayAuthBuilder = new AliyunPlayAuth.AliyunPlayAuthBuilder();
                aliyunPlayAuthBuilder.setVid(vid);
                aliyunPlayAuthBuilder.setPlayAuth(auth);
                // Maps the page's quality code to a player quality and label: "3" gives HD, "2"
                // gives SD, and any other value gives LD.
                if (quality.equals("3")) {
                    ((TextView) findViewById(R.id.txt_quality)).setText("高清");
                    aliyunPlayAuthBuilder.setQuality("HD");
                } else if (quality.equals("2")) {
                    ((TextView) findViewById(R.id.txt_quality)).setText("标清");
                    aliyunPlayAuthBuilder.setQuality("SD");
                } else {
                    ((TextView) findViewById(R.id.txt_quality)).setText("流畅");
                    aliyunPlayAuthBuilder.setQuality("LD");
                }

                aliyunPlayAuth = aliyunPlayAuthBuilder.build();

                Helper.log("播放视频", vid, quality);
                // The state text stays visible until onPrepared hides it.
                findViewById(R.id.txt_state).setVisibility(View.VISIBLE);
                // Preparation is asynchronous. onPrepared fires later and reveals the play
                // controls.
                uPlayer.prepareAsync(aliyunPlayAuth);


            }


        });


    }

    @Override
    public void onDestroy() {
        // The timer is cancelled only when a player exists. The player is stopped before it is
        // released, and the field is cleared so the null checks in stopVideo, pause and the timer
        // task skip it.
        if (uPlayer != null) {
            timer.cancel();
            timer = null;
            uPlayer.stop();
            uPlayer.release();
            uPlayer = null;
        }
        super.onDestroy();

        Helper.log("onDestroy");
    }

    //点击关闭时调用
    public void stopVideo() {
        // Stop failures are logged and ignored, so the player view is hidden in every case.
        try {
            if (uPlayer != null)
                uPlayer.stop();
        } catch (Exception ex) {
            Helper.log(ex.getMessage());
        }
        findViewById(R.id.uVideoPlayer).setVisibility(View.INVISIBLE);
    }

    /**
     * Seeks when the user drags the bar. The timer's own setProgress calls also trigger
     * onProgressChanged, and the touched flag filters them out.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // True only between the start and the end of a user's touch on the bar.
        private boolean touched = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!touched)
                return;

            findViewById(R.id.txt_state).setVisibility(View.VISIBLE);
            // Moving to state 3 stops the one-second timer from overwriting the bar during the
            // seek. onSeekComplete sets the state back to 1.
            playerState = 3;


            long duration = uPlayer.getDuration();
            // Converts a percentage into milliseconds using long arithmetic. For example, a
            // duration of 120000 at progress 25 gives 120000*25/100 = 30000.
            long seekTime = Math.round(duration * progress / 100);
            uPlayer.seekTo(seekTime);
            hideUI();

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            touched = true;

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            touched = false;
        }
    };

    /**
     * Hides the overlays, creates the player, attaches the surface and registers every listener.
     * It also starts the repeating progress task and sizes the player for the current orientation.
     */
    private void initPlayer() {

        findViewById(R.id.uBigPlay).setVisibility(View.INVISIBLE);
        findViewById(R.id.uUi).setVisibility(View.INVISIBLE);
        findViewById(R.id.layout_speed).setVisibility(View.INVISIBLE);
        findViewById(R.id.layout_quality).setVisibility(View.INVISIBLE);

        uPlayer = new AliyunVodPlayer(this);
        // Registers the surface callback that hands the player its drawing surface.
        createSurface();
        uPlayer.setOnErrorListener(new IAliyunVodPlayer.OnErrorListener() {
            @Override
            public void onError(int what, int extra, String msg) {
                Helper.log("播放器错误", what, msg);
            }
        });

        // The player is ready to start: the big play button and bottom bar appear, the state text
        // goes away, and the bar and time show the starting position.
        uPlayer.setOnPreparedListener(new IAliyunVodPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                Helper.log("视频已准备完毕");
                findViewById(R.id.uBigPlay).setVisibility(View.VISIBLE);
                findViewById(R.id.uBottom).setVisibility(View.VISIBLE);
                findViewById(R.id.txt_state).setVisibility(View.GONE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        double position = uPlayer.getCurrentPosition();
                        double duration = uPlayer.getDuration();
                        // The values are doubles, so a zero duration gives NaN, which Math.round
                        // turns into 0.
                        long progress = Math.round(position / duration * 100);
                        ((SeekBar) findViewById(R.id.uSeekBar)).setProgress((int) progress);
                        ((TextView) findViewById(R.id.txt_time)).setText(Helper.formatTime(position) + "/" + Helper.formatTime(duration));
                    }
                });

            }
        });

        uPlayer.setOnSeekCompleteListener(new IAliyunVodPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                Helper.log("seek完成");
                // Returns from seeking (state 3) to playing, which lets the timer update the bar
                // again.
                playerState = 1;
                findViewById(R.id.txt_state).setVisibility(View.GONE);
            }
        });
        uPlayer.setOnCompletionListener(new IAliyunVodPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                end();
            }
        });

        findViewById(R.id.uVideoPlayer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //显示隐藏工具条
                Helper.log("onClick");
                // Shows the toolbar; the hideUI call that follows hides it again after 5 s of no
                // taps.
                findViewById(R.id.uUi).setVisibility(View.VISIBLE);
                hideUI();

            }
        });


        uPlayer.setUiPlayer(true);
        findViewById(R.id.uPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles between playing and paused. In every other state, play() runs with its
                // play-count checks.
                if (playerState == 1)
                    pause();
                else
                    play();

                hideUI();
            }
        });
        findViewById(R.id.uBigPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play();

                hideUI();
            }
        });
        ((SeekBar) findViewById(R.id.uSeekBar)).setOnSeekBarChangeListener(onSeekBarChangeListener);
        findViewById(R.id.uBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops without clearing playerState, so onResume resumes the player if the state
                // was still 1.
                uPlayer.stop();
                findViewById(R.id.uVideoPlayer).setVisibility(View.INVISIBLE);

                hideUI();
            }
        });

        findViewById(R.id.uFullScreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the orientation is requested here. The resulting configuration change runs
                // updateMode, which resizes the player.
                fullScreen = !fullScreen;
                if (fullScreen)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


                ((ImageView) findViewById(R.id.uFullScreen)).setImageResource(fullScreen ? R.mipmap.player_btn_normal : R.mipmap.player_btn_fullscreen);


                hideUI();
            }
        });

        findViewById(R.id.uNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the page to choose the next video; the page is expected to call back into
                // playVideo.
                runJsMethod("playNext");
                hideUI();
            }
        });


        //速度
        findViewById(R.id.txt_speed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles the speed menu. Each speed item below hides the menu, applies its rate
                // and updates the label.
                findViewById(R.id.layout_speed).setVisibility(findViewById(R.id.layout_speed).getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                hideUI();
            }
        });
        findViewById(R.id.txt_speed1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.layout_speed).setVisibility(View.INVISIBLE);
                uPlayer.setPlaySpeed(0.5f);
                ((TextView) findViewById(R.id.txt_speed)).setText("0.5x");

                hideUI();
            }
        });
        findViewById(R.id.txt_speed2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.layout_speed).setVisibility(View.INVISIBLE);
                uPlayer.setPlaySpeed(1.0f);
                ((TextView) findViewById(R.id.txt_speed)).setText("1.0x");

                hideUI();
            }
        });
        findViewById(R.id.txt_speed3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.layout_speed).setVisibility(View.INVISIBLE);
                uPlayer.setPlaySpeed(1.25f);
                ((TextView) findViewById(R.id.txt_speed)).setText("1.25x");

                hideUI();
            }
        });
        findViewById(R.id.txt_speed4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.layout_speed).setVisibility(View.INVISIBLE);
                uPlayer.setPlaySpeed(1.5f);
                ((TextView) findViewById(R.id.txt_speed)).setText("1.5x");

                hideUI();
            }
        });
        findViewById(R.id.txt_speed5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.layout_speed).setVisibility(View.INVISIBLE);
                uPlayer.setPlaySpeed(2f);
                ((TextView) findViewById(R.id.txt_speed)).setText("2.0x");

                hideUI();
            }
        });

        //质量
        findViewById(R.id.txt_quality).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles the quality menu. Each item below switches the player's quality and
                // label, using the same codes as playVideo.
                findViewById(R.id.layout_quality).setVisibility(findViewById(R.id.layout_quality).getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                hideUI();
            }
        });
        findViewById(R.id.txt_quality1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.layout_quality).setVisibility(View.INVISIBLE);
                uPlayer.changeQuality("LD");
                ((TextView) findViewById(R.id.txt_quality)).setText("流畅");

                hideUI();
            }
        });
        findViewById(R.id.txt_quality2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.layout_quality).setVisibility(View.INVISIBLE);
                uPlayer.changeQuality("SD");
                ((TextView) findViewById(R.id.txt_quality)).setText("标清");

                hideUI();
            }
        });
        findViewById(R.id.txt_quality3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.layout_quality).setVisibility(View.INVISIBLE);
                uPlayer.changeQuality("HD");
                ((TextView) findViewById(R.id.txt_quality)).setText("高清");

                hideUI();
            }
        });


        // Updates the bar and the time text once a second, starting after 1 s. The task runs on
        // the timer thread and posts its work to the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips updates unless the video is playing and the player has not been
                        // released.
                        if (playerState != 1)
                            return;
                        if (uPlayer == null)
                            return;
                        double position = uPlayer.getCurrentPosition();
                        double duration = uPlayer.getDuration();
                        long progress = Math.round(position / duration * 100);
                        ((SeekBar) findViewById(R.id.uSeekBar)).setProgress((int) progress);
                        ((TextView) findViewById(R.id.txt_time)).setText(Helper.formatTime(position) + "/" + Helper.formatTime(duration));
                    }
                });
            }
        }, 1000, 1000);

        updateMode();
    }

    /**
     * Time of the most recent hideUI call. The delayed check compares against it.
     */
    private long lastClickTime = 0;

    /**
     * Debounces hiding of the toolbar. Each call records the time and schedules a check 5 s later,
     * and only the check that finds 5 s of no further calls hides it. For example, with calls at
     * t=0 s and t=3 s, the check at 5 s sees 2 s and returns, while the check at 8 s hides the
     * toolbar.
     */
    private void hideUI() {

        lastClickTime = (new Date()).getTime();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((new Date()).getTime() - lastClickTime < 5000)
                    return;
                findViewById(R.id.uUi).setVisibility(View.INVISIBLE);
            }
        }, 5000);

    }

    /**
     * Syncs the controls with playerState. States 0 and 2 show the big play button and the play
     * icon; any other state shows the pause icon. The cover is hidden in every state.
     */
    private void updateButtons() {

        findViewById(R.id.uBigPlay).setVisibility((playerState == 0 || playerState == 2) ? View.VISIBLE : View.INVISIBLE);

        ((ImageView) findViewById(R.id.uPlay)).setImageResource((playerState == 0 || playerState == 2) ? R.mipmap.player_btn_play : R.mipmap.player_btn_pause);

        findViewById(R.id.uCover).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Helper.log("onConfigurationChanged");
        // Resizes the player whenever the orientation changes.
        updateMode();
    }

    /**
     * Can be called more than once, from initPlayer and from every onResume. The previous callback
     * is removed first, so callbacks do not stack up.
     */
    private void createSurface() {
        SurfaceView surfaceView = findViewById(R.id.surface);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.removeCallback(surfaceCallback);
        surfaceHolder.addCallback(surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Helper.log("surfaceCreated");
                // A new surface is handed to the player each time it is created, for example after
                // returning from the background.
                uPlayer.setSurface(surfaceHolder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Helper.log("surfaceDestroyed");
                // Pauses playback when the surface goes away, since the player would have nowhere
                // to draw.
                uPlayer.pause();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        Helper.log("已切换到后台");

        // Pauses without changing playerState, so onResume can tell that the video was playing.
        uPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Helper.log("已切换到前台");

        // The surface is recreated and re-registered before the player resumes.
        createSurface();

        // Resumes only if the video was playing when the activity left the foreground.
        if (playerState == 1)
            uPlayer.resume();
    }

    /**
     * Does nothing when the player has been released.
     */
    private void pause() {
        if (uPlayer != null) {
            uPlayer.pause();
            playerState = 2;
            updateButtons();
        }
    }

    /**
     * Runs when playback completes. The player is prepared again with the same auth, so the video
     * can be replayed, and state 0 brings back the big play button.
     */
    private void end() {
        uPlayer.stop();
        uPlayer.prepareAsync(aliyunPlayAuth);
        playerState = 0;
        updateButtons();
    }

    /**
     * Three checks gate playback: a zero playAuth shows a toast, an unknown count asks the page
     * and returns, and a count of zero or less shows a toast. Only then does the player start.
     */
    public void play() {

        if (playAuth == 0) {
            Helper.toast("没有播放权限");
            return;
        }
        if (videoPlayCount == -1) {
            //先向网页获取剩余播放次数
            runJsMethod("getVideoPlayCount");
            return;
        }
        if (videoPlayCount <= 0) {
            Helper.toast("播放次数已用完");
            return;
        }

        Helper.log("播放次数" + videoPlayCount);

        uPlayer.start();
        playerState = 1;
        updateButtons();
    }

    /**
     * Sizes the player for the current orientation. Portrait gives a 16:9 box under a 40 dp top
     * margin; landscape fills the screen with no margin.
     */
    public void updateMode() {
        RelativeLayout uVideoPlayer = findViewById(R.id.uVideoPlayer);
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //  竖屏
            Helper.setFullScreen(false, this);


            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) uVideoPlayer.getLayoutParams(); //取播放器当前的布局参数
            layoutParams.topMargin = Helper.dip2px(this, 40);

            Helper.log("topMargin", layoutParams.topMargin);

            // Height is width times 9/16, truncated. For example, a width of 1080 gives 607.5,
            // which becomes 607.
            layoutParams.height = (int) (Helper.getScreenWidth() * (9.0f / 16.0f));// 高度按16:9计算
            layoutParams.width = Helper.getScreenWidth();// 宽度为屏幕宽度

            uVideoPlayer.setLayoutParams(layoutParams); //应用布局参数到播放器


            uVideoPlayer.setFitsSystemWindows(true);

            Helper.log("设置为正常", layoutParams.height, layoutParams.width);

        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Full screen is turned on before the player is stretched to match_parent on both
            // axes.
            Helper.setFullScreen(true, this);

            //横屏
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) uVideoPlayer.getLayoutParams(); //取播放器当前的布局参数

            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;// 高度铺满
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;// 宽度铺满

            layoutParams.topMargin = 0;


            uVideoPlayer.setLayoutParams(layoutParams); //应用布局参数到播放器


            Helper.log("设置为全屏", layoutParams.height, layoutParams.width);

            uVideoPlayer.setFitsSystemWindows(false);


        }
    }


    /**
     * Fetches update info asynchronously with OkHttp. onResponse runs on a background thread, so
     * the dialog is posted to the UI thread.
     */
    public void checkUpdateApp() {

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Config.appUpdateInfoUrl).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Helper.log("请求错误:"+e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = JSON.parseObject(response.body().string());
                    // Compares the installed version code with the server's integer "version".
                    // Only a strictly higher server value counts as a new version.
                    long curVersionCode = Helper.getAppVersionCode(instance);
                    int version = json.getInteger("version");
                    String size = json.getString("size");
                    String content = json.getString("content");
                    boolean hasNew = curVersionCode < version;
                    if (hasNew) {
                        // 切换到 UI 线程更新界面
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialog(size,content);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any parse or read failure is printed and skipped, so no dialog appears.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the message from the size and the release notes, leaving out any part that is empty.
     * Choosing upgrade starts downloadApk.
     */
    private void showUpdateDialog(String size,String content) {

        String msg = "";

        if(!TextUtils.isEmpty(size))
            msg+="新版本大小："+size+"\n\n";

        if(!TextUtils.isEmpty(content))
            msg+=content;

        new AlertDialog.Builder(MainActivity.this)
                .setTitle("是否升级到最新版本？")
                .setMessage(msg)
                .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadApk();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("暂不升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * The progress dialog is shown before permissions are asked for and cannot be cancelled by the
     * user. It is dismissed if permission is denied; otherwise it goes to a DownloadApk runnable
     * on a new thread.
     */
    private void downloadApk() {
        // 显示进度条对话框
        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // 权限申请
        Helper.checkPermission(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.REQUEST_INSTALL_PACKAGES
        }, new PermissionCallBack() {
            @Override
            public void onPermissionCallBack(Boolean success) {
                // The callback reports a single result for both requested permissions together.
                if (success) {
                    // 权限已获得，开始下载
                    new Thread(new DownloadApk(progressDialog)).start();
                } else {
                    progressDialog.dismiss();
                }
            }
        });
    }

    SharedPreferences sp;

    private void openImageChoosed() {


    }

}
