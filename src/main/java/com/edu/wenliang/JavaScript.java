/*
 * Its @JavascriptInterface methods can be called from page script in the app's WebView. Each call
 * is forwarded to the shared MainActivity.instance or to static API helpers. The two video calls
 * that post work, play and stopVideo, go through runOnUiThread. The other calls run directly on
 * the thread WebView uses for interface calls. Cache size and version name are returned to the
 * script as strings.
 */
package com.edu.wenliang;

import android.webkit.JavascriptInterface;

import com.edu.wenliang.libs.Helper;

public class JavaScript {

    //打开链接
    @JavascriptInterface
    public void openUrl(String url) {
        Helper.log("openUrl", url);

        MainActivity.instance.openUrl(url);

    }

    //打开网页视图
    @JavascriptInterface
    public void showWebView() {
        MainActivity.instance.showWebView();
    }

    //打开服务
    @JavascriptInterface
    public void openService(String qq) {
        MainActivity.instance.openService(qq);

    }

    //显示通知
    @JavascriptInterface
    public void showNotify(String title, String message) {
        MainActivity.instance.showNotify(title, message);
    }

    //是否是首页
    @JavascriptInterface
    public void setHomePage(boolean flag) {
        MainActivity.instance.isHomePage = flag;
    }

    //分享
    @JavascriptInterface
    public void shareMsg(int type, String title, String message, String imgUrl, String link) {
        Helper.log("shareMsg", type, title);

        // Type codes: 1 and 2 both go to wxShare, with the last argument true only for 2. Type 3
        // goes to qqShare and 4 to qqZoneShare. Any other value does nothing.
        if (type == 1 || type == 2) {
            API.wxShare(title, message, imgUrl, link, type == 2);
        }

        if (type == 3) {
            API.qqShare(title, message, imgUrl, link);
        }

        if (type == 4) {
            API.qqZoneShare(title, message, imgUrl, link);
        }

    }

    //微信登录
    @JavascriptInterface
    public void wxLogin() {
        API.wxLogin();
    }

    //QQ登录
    @JavascriptInterface
    public void qqLogin() {
        API.qqLogin();
    }

    //打开扫描
    @JavascriptInterface
    public void scan() {
        MainActivity.instance.scan();
    }

    //播放视频
    @JavascriptInterface
    public void playVideo(String vid,String auth,String cover,String title,String quality,int playAuth,int videoFlag) {
        Helper.log(playAuth,videoFlag);

        // The toast is only a warning; playVideo below is still called, and playAuth is passed
        // along to it.
        if(videoFlag == 1 && playAuth == 0){
            Helper.toast("没有播放权限");
        }

        MainActivity.instance.playVideo(vid,auth,cover,title,quality,playAuth);

    }

    //更新视频次数
    @JavascriptInterface
    public void playVideoCount(int videoPlayCount){
        // The count is stored before play is posted to the UI thread, so it is already set when
        // that runnable runs.
        MainActivity.instance.videoPlayCount = videoPlayCount;
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.instance.play();
            }
        });

    }

    //停止播放
    @JavascriptInterface
    public void stopVideo(){
        Helper.log("停止播放视频");
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.instance.stopVideo();
            }
        });

    }

    //获取缓存大小
    @JavascriptInterface
    public String getCacheSize(){
        try {
            return Helper.getCacheSize(MainActivity.instance);
        }catch (Exception e){
            // Any failure while measuring is reported as "0K" instead of throwing back into the
            // page script.
            return "0K";
        }
    }

    //清除缓存
    @JavascriptInterface
    public String clearCache() {
        try {
            Helper.clearCache(MainActivity.instance);
            // Both paths return a fresh size reading, so the page sees the remaining size even if
            // clearing throws partway through.
            return getCacheSize();
        } catch (Exception e) {
            return getCacheSize();
        }

    }

    //检查更新
    @JavascriptInterface
    public void checkUpdate(String name,String url,boolean isTip) {
        // Only the text before the first comma of name and of url is used; a string with no comma
        // passes through whole.
        MainActivity.instance.checkUpdate(name.split(",")[0],url.split(",")[0],isTip);
    }

    //获取程序版本名
    @JavascriptInterface
    public String getVersion(){
        Helper.log(Helper.getVersion());
        return Helper.getVersion();
    }

    //支付
    @JavascriptInterface
    public void pay(int type, String pay) {
        // Type 0 sends the payload string to wxPay and type 1 to aliPay; other values are ignored.
        if (type == 0) {
            API.wxPay(pay);
        }

        if (type == 1) {
            API.aliPay(pay);
        }

    }



}
