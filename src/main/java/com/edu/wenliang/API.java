/*
 * Wraps the WeChat, QQ and Alipay SDKs in static methods for sharing, login and payment. init must
 * run first: it stores the Activity and creates the WeChat and QQ API objects, and the share,
 * login and pay methods read those fields. WeChat sharing downloads its thumbnail on a new thread
 * before it sends. Alipay runs its blocking payment on a new thread, and on status "9000" it calls
 * the page's onPayed through MainActivity.instance. WeChat request results are only logged, and a
 * shared listener logs QQ share results.
 */
package com.edu.wenliang;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.edu.wenliang.libs.Helper;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.Map;

//微信、QQ、支付宝的分享、登录与支付
public class API {

    //微信与QQ开放平台上登记的应用ID，发布前换成本应用的
    public static String wxAppId = "wx0000000000000000";
    public static String qqAppId = "1000000000";

    /**
     * Set by init and used as the host for QQ share and login and for the Alipay PayTask.
     */
    public static Activity activity;
    public static IWXAPI wxApi;
    public static Tencent qqApi;

    public static void init(Activity activity) {
        API.activity = activity;
        wxApi = WXAPIFactory.createWXAPI(activity, wxAppId, true);
        // Registers the app ID with WeChat; WeChat requests sent before this call are not tied to
        // the app.
        wxApi.registerApp(wxAppId);
        qqApi = Tencent.createInstance(qqAppId, activity.getApplicationContext());
    }

    //分享网页到微信好友或朋友圈，缩略图在后台线程下载
    public static void wxShare(final String title, final String message, final String imgUrl, final String link, final boolean timeline) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = link;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = message;
                // Blocking network download, which is why the request is built on its own thread;
                // on failure it returns null and the share goes out without a thumbnail.
                Bitmap bitmap = Helper.getUrlBitmap(imgUrl);
                if (bitmap != null)
                    msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, 120, 120, true));

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds makes each request's transaction string
                // distinct, for example "share" followed by the millisecond count.
                req.transaction = "share" + System.currentTimeMillis();
                req.message = msg;
                // true posts to Moments (timeline) and false sends to a chat (session).
                req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                Helper.log("微信分享", wxApi.sendReq(req));
            }
        }).start();
    }

    /**
     * One listener serves both QQ and Qzone sharing. It only logs the outcome, so callers get no
     * result back.
     */
    private static final IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            Helper.log("QQ分享完成");
        }

        @Override
        public void onError(UiError uiError) {
            Helper.log("QQ分享错误", uiError.errorMessage);
        }

        @Override
        public void onCancel() {
            Helper.log("QQ分享已取消");
        }
    };

    public static void qqShare(String title, String message, String imgUrl, String link) {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, message);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, link);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imgUrl);
        qqApi.shareToQQ(activity, params, qqShareListener);
    }

    public static void qqZoneShare(String title, String message, String imgUrl, String link) {
        // Qzone image-and-text sharing takes a list of image URLs, so the single URL is wrapped in
        // a one-item list.
        ArrayList<String> images = new ArrayList<>();
        images.add(imgUrl);
        Bundle params = new Bundle();
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, message);
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, link);
        params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, images);
        qqApi.shareToQzone(activity, params, qqShareListener);
    }

    public static void wxLogin() {
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for access to the user's profile, not just an identity; WeChat
        // returns the state string in its response.
        req.scope = "snsapi_userinfo";
        req.state = "wenliang_login";
        Helper.log("微信登录", wxApi.sendReq(req));
    }

    public static void qqLogin() {
        qqApi.login(activity, "all", new BaseUiListener());
    }

    //微信支付，pay 为网页给出的订单
    public static void wxPay(String pay) {
        // The order is JSON with lowercase keys (appid, partnerid, prepayid, package, noncestr,
        // timestamp, sign), and each key is copied into PayReq. A key that is absent leaves that
        // field null.
        JSONObject json = JSON.parseObject(pay);
        PayReq req = new PayReq();
        req.appId = json.getString("appid");
        req.partnerId = json.getString("partnerid");
        req.prepayId = json.getString("prepayid");
        req.packageValue = json.getString("package");
        req.nonceStr = json.getString("noncestr");
        req.timeStamp = json.getString("timestamp");
        req.sign = json.getString("sign");
        Helper.log("微信支付", wxApi.sendReq(req));
    }

    //支付宝支付须在后台线程进行
    public static void aliPay(final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the user finishes in Alipay, so it must stay off the main
                // thread; true asks the SDK to show its loading indicator.
                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                Helper.log("支付宝支付结果", result);
                // Alipay reports success as resultStatus "9000". Only then is the page told, with
                // onPayed(1); any other status is only logged.
                if ("9000".equals(result.get("resultStatus")))
                    MainActivity.instance.runJsMethod("onPayed", 1);
            }
        }).start();
    }
}
