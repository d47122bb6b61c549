/*
 * Downloads the app package from Config.appDownloadUrl with OkHttp and writes it to wlwk.apk under
 * mnt/sdcard, advancing the supplied ProgressDialog as it goes. When the download finishes it
 * launches the system installer on that file. The dialog's maximum is set from the response's
 * content length before reading starts. The dialog is dismissed after the attempt whether it
 * succeeded or not. execute blocks the calling thread until the response arrives.
 */
package com.edu.wenliang;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.edu.wenliang.common.Config;
import com.edu.wenliang.libs.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class DownloadApk implements Runnable {
    private ProgressDialog dialog;
    /**
     * The streams are fields so the finally block can close whichever one was opened; each is
     * reset to null after closing.
     */
    FileOutputStream fos;
    InputStream is;

    public DownloadApk(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        OkHttpClient client = new OkHttpClient();
        String url = Config.appDownloadUrl;
        Helper.log("开始下载", url);
        Request request = new Request.Builder().get().url(url).build();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                long max = response.body().contentLength();
                Helper.log(1);
                // OkHttp reports -1 when the server sends no length, and in that case the dialog
                // maximum becomes -1.
                dialog.setMax((int) max);
                Helper.log(2);
                File file = new File("mnt/sdcard", "wlwk.apk");
                Helper.log(3);
                fos = new FileOutputStream(file);
                Helper.log(4);
                is = response.body().byteStream();
                byte[] buf = new byte[1024];
                int len = 0;
                int currProgress = 0;
                Helper.log(4);
                // Reads up to 1024 bytes per pass until read returns -1 at end of stream. Each
                // chunk is written and flushed, and the running byte count drives the dialog:
                // after three full chunks the progress is 3072.
                while ((len = is.read(buf)) != -1) {
                    try {
                        // The sleep is the only call here that throws InterruptedException, which
                        // is why this inner try exists.
                        Thread.sleep(1);
                        fos.write(buf, 0, len);
                        fos.flush();
                        currProgress += len;
                        dialog.setProgress(currProgress);
                    } catch (InterruptedException e) {
                    }
                }
                dialog.dismiss();
                Helper.log("下载完成");
                // 调起安装
                installApk(file);
            } else {
                // A non-success response is closed without writing anything; the dialog is still
                // dismissed after the finally block.
                response.close();
            }

        } catch (IOException e) {
            // Network and file errors both end here; after the toast, the finally block closes any
            // open streams.
            Helper.toast("下载失败");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                is = null;
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fos = null;
            }
        }
        dialog.dismiss();
    }

    /**
     * From Android 7.0 (API 24) on, the file is shared through the FileProvider authority
     * com.edu.wenliang.fileProvider with a temporary read grant, because plain file URIs cannot be
     * handed to another app on those versions. Older versions pass Uri.fromFile directly.
     * FLAG_ACTIVITY_NEW_TASK is set in both branches.
     */
    private void installApk(File file) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(MainActivity.instance, "com.edu.wenliang" + ".fileProvider", file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//赋予临时权限
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        MainActivity.instance.startActivity(intent);
    }
}
