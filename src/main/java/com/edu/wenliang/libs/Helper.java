/*
 * Static helpers that share one Activity set by init: logging, toasts, screen metrics, time
 * formatting, image download, cache size and cleanup, version info and runtime permissions. toast,
 * getScreenWidth, getVersion, loadUrlImg and checkPermission read the stored Activity, so init
 * must come first. For permissions, checkPermission stores one pending callback and requests any
 * missing permissions with code 100. The Activity must forward its permission result to
 * onPermissionResult, which clears the callback and then calls it once.
 */
package com.edu.wenliang.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Helper {

    /**
     * Marks permission requests as coming from here; onPermissionResult ignores any other code.
     */
    private static final int PERMISSION_CODE = 100;
    private static Activity activity;
    /**
     * Holds only one pending callback, so a second request made before the first answer arrives
     * replaces the first callback.
     */
    private static PermissionCallBack permissionCallBack;

    public static void init(Activity activity) {
        Helper.activity = activity;
    }

    public static void log(Object... values) {
        StringBuilder line = new StringBuilder();
        for (Object value : values) {
            // Adds a space only between values, so log("a", 1, null) writes "a 1 null" under the
            // tag wenliang.
            line.append(line.length() == 0 ? "" : " ").append(value);
        }
        Log.d("wenliang", line.toString());
    }

    public static void toast(final String text) {
        // Posts to the UI thread, so this can be called from any thread, including the JavaScript
        // bridge.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void setFullScreen(boolean fullScreen, Activity activity) {
        if (fullScreen)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel; 1 dp at density 1.5 gives 1.5
        // + 0.5 = 2.0, which becomes 2.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    //毫秒转为 mm:ss
    public static String formatTime(double ms) {
        // Rounds to whole seconds first; 36400 ms becomes 36 and gives "00:36". Minutes are not
        // capped, so 3600000 ms gives "60:00".
        long seconds = Math.round(ms / 1000);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    //下载网络图片，失败时返回 null
    public static Bitmap getUrlBitmap(String url) {
        // A synchronous call, so it must run off the main thread; try-with-resources closes the
        // response on every path.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // decodeStream returns null for a body that is not an image. A bad URL, a network
            // error or a missing body throws instead, which is logged and also gives null.
            return BitmapFactory.decodeStream(response.body().byteStream());
        } catch (Exception e) {
            log("图片下载失败", url, e.getMessage());
            return null;
        }
    }

    public static void loadUrlImg(final String url, final ImageView view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getUrlBitmap(url);
                // On a failed download the view keeps its current image.
                if (bitmap != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
            }
        }).start();
    }

    /**
     * Sums file lengths recursively; a directory that listFiles cannot read returns null and
     * counts as 0.
     */
    private static long folderSize(File file) {
        if (file.isFile())
            return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                size += folderSize(child);
        return size;
    }

    public static String getCacheSize(Context context) {
        long size = folderSize(context.getCacheDir());
        // Exactly empty gives "0K" rather than "0.0K".
        if (size == 0)
            return "0K";
        double kb = size / 1024.0;
        // 2560 bytes is 2.5 KB and gives "2.5K"; 1572864 bytes is 1536 KB, which is 1024 or more,
        // so it gives "1.5M".
        return kb < 1024 ? String.format(Locale.US, "%.1fK", kb) : String.format(Locale.US, "%.1fM", kb / 1024);
    }

    /**
     * Deletes children before the parent, because a directory must be empty to delete; with self
     * false the cache directory itself is kept. Delete results are not checked.
     */
    private static void delete(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child, true);
        if (self)
            file.delete();
    }

    public static void clearCache(Context context) {
        delete(context.getCacheDir(), false);
    }

    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getVersion() {
        try {
            // Gives an empty string if the package lookup fails.
            return packageInfo(activity).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static long getAppVersionCode(Context context) {
        try {
            return PackageInfoCompat.getLongVersionCode(packageInfo(context));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void startActivity(Activity activity, Class<?> cls, int requestCode) {
        activity.startActivityForResult(new Intent(activity, cls), requestCode);
    }

    //已全部授权时立即回调 true，否则向用户申请，由 onPermissionResult 回调
    public static void checkPermission(String[] permissions, PermissionCallBack callBack) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            callBack.onPermissionCallBack(true);
            return;
        }
        permissionCallBack = callBack;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_CODE);
    }

    public static void onPermissionResult(int requestCode, int[] grantResults) {
        if (requestCode != PERMISSION_CODE || permissionCallBack == null)
            return;
        // Starts false for an empty result array, as when the request was interrupted; then every
        // result must be granted to stay true.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        PermissionCallBack callBack = permissionCallBack;
        // Cleared before the call, so the callback can start a new checkPermission without being
        // wiped afterwards.
        permissionCallBack = null;
        callBack.onPermissionCallBack(granted);
    }
}
