/*
 * Drives the page bridge's share, login and pay calls and checks what reaches WeChat, QQ and the
 * page. Before each test, the WeChat client is swapped for a proxy that records every request into
 * sentToWeChat. The tests then read those requests, the Intents the QQ stub starts, or the last
 * URL the page loaded. WeChat's replies are played back through weChatAnswers, which builds
 * WXEntryActivity and hands it a response. The QQ stub keeps its signed-in account in static
 * fields, so a test sees only the account that its own Tencent.signIn call put in.
 */
package com.edu.wenliang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.edu.wenliang.common.Config;
import com.edu.wenliang.wxapi.WXEntryActivity;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public class ShareLoginPayTest extends AppTest {
    /**
     * The proxy may be called off the test thread while the test polls this list through waitFor.
     * A copy-on-write list lets both sides add and read without locking.
     */
    private final List<BaseReq> sentToWeChat = new CopyOnWriteArrayList<>();

    /** WeChat is not installed here: a recording client stands in for it and keeps what the app sends. */
    @Before
    public void recordWeChat() {
        // sendReq records its request and answers true, since add on a list returns true. Every
        // other call on the client answers Boolean false.
        API.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> method.getName().equals("sendReq") && sentToWeChat.add((BaseReq) args[0]));
    }

    /**
     * Builds the screen WeChat would open and gives it the response with the error code set. It
     * checks that the screen finishes for every response kind and code the tests use.
     */
    private WXEntryActivity weChatAnswers(BaseResp resp, int errCode) {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        resp.errCode = errCode;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        return entry;
    }

    @Test
    public void shareMsgSendsWeChatWebPagesAndHandsQqTheShare() throws Throwable {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        // Two bodies are queued, one for each WeChat share, which needs the image for its
        // thumbData. The QQ shares are checked to carry only the image URL.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(png)));
        String img = server.url("/img.png").toString();
        // The types map to WeChat chat (1), WeChat timeline (2), QQ (3) and Qzone (4), as the
        // assertions below bear out.
        for (int type = 1; type <= 4; type++) {
            final int shareType = type;
            onBridgeThread(() -> bridge().shareMsg(shareType, "好课", "快来学", img, "http://link.example/c"));
            // Waiting after each WeChat share keeps the recorded order fixed, so index 0 is the
            // chat and index 1 the timeline. Without the wait, the second share could be recorded
            // first.
            if (type <= 2)
                waitFor(() -> sentToWeChat.size() == shareType);
        }
        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
        for (int i = 0; i < 2; i++) {
            SendMessageToWX.Req req = (SendMessageToWX.Req) sentToWeChat.get(i);
            assertEquals(scenes[i], req.scene);
            assertEquals("好课", req.message.title);
            assertEquals("快来学", req.message.description);
            assertEquals("http://link.example/c", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertNotNull(req.message.thumbData);
        }
        // started last, read first
        Intent qzone = shadowOf(activity).getNextStartedActivity();
        assertEquals(QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT, qzone.getIntExtra(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, 0));
        // Qzone takes a list of image URLs; a single share puts one entry in it.
        assertEquals(Collections.singletonList(img), qzone.getStringArrayListExtra(QzoneShare.SHARE_TO_QQ_IMAGE_URL));
        Intent qq = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals("好课", qq.getStringExtra(QQShare.SHARE_TO_QQ_TITLE));
        assertEquals("快来学", qq.getStringExtra(QQShare.SHARE_TO_QQ_SUMMARY));
        assertEquals("http://link.example/c", qq.getStringExtra(QQShare.SHARE_TO_QQ_TARGET_URL));
        assertEquals(img, qq.getStringExtra(QQShare.SHARE_TO_QQ_IMAGE_URL));
    }

    @Test
    public void weChatLoginSendsAnAuthRequestAndItsCodeReachesThePage() throws Throwable {
        // No waitFor is needed here, because the auth request is already recorded when the bridge
        // call returns.
        onBridgeThread(() -> bridge().wxLogin());
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sentToWeChat.get(0)).scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code1";
        weChatAnswers(resp, BaseResp.ErrCode.ERR_OK);
        assertEquals("javascript:onWXLogined('code1')", lastUrl());
    }

    @Test
    public void qqLoginGivesThePageTheSignedInProfile() throws Throwable {
        Tencent.signIn("openid1", "token1", "小明", "男", "http://img.example/1.png");
        onBridgeThread(() -> bridge().qqLogin());
        // The page receives openid, nickname, head URL and a gender flag. "男" becomes '1'.
        assertEquals("javascript:onQQLogined('openid1','小明','http://img.example/1.png','1')", lastUrl());
        assertEquals("token1", API.qqApi.getQQToken().getAccessToken());
    }

    @Test
    public void qqLoginGivesZeroForOtherGendersAndNothingWhenNobodySignsIn() throws Throwable {
        Tencent.signIn("openid2", "token2", "小红", "女", "http://img.example/2.png");
        onBridgeThread(() -> bridge().qqLogin());
        String loggedIn = lastUrl();
        assertEquals("javascript:onQQLogined('openid2','小红','http://img.example/2.png','0')", loggedIn);
        Tencent.signOut();
        onBridgeThread(() -> bridge().qqLogin());
        assertEquals(loggedIn, lastUrl());
    }

    @Test
    public void payByWeChatSendsThePagesOrderAndAnUnpaidAlipayRunsNothing() throws Throwable {
        // Type 0 is WeChat pay. Each field of the page's JSON must arrive in the matching PayReq
        // field.
        onBridgeThread(() -> bridge().pay(0, "{\"appid\":\"wxa\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}"));
        PayReq req = (PayReq) sentToWeChat.get(0);
        // Joining the seven fields lets a single assertion show every mismatch at once.
        assertEquals("wxa p1 pp1 Sign=WXPay n1 1700000000 s1", String.join(" ", req.appId, req.partnerId, req.prepayId,
                req.packageValue, req.nonceStr, req.timeStamp, req.sign));

        // Type 1 is Alipay, given an unsigned order. The test waits until the app logs its Alipay
        // result, then checks the page still shows Config.webUrl, meaning no callback was loaded.
        onBridgeThread(() -> bridge().pay(1, "app_id=1&biz_content=%7B%7D&sign=x"));
        waitFor(() -> ShadowLog.getLogsForTag("wenliang").stream().anyMatch(log -> log.msg.startsWith("支付宝支付结果")));
        assertEquals(Config.webUrl, lastUrl());
    }

    @Test
    public void weChatPayAndShareAnswersCloseTheScreenAndPayDoneRunsOnPayed() {
        // A share answer only closes the screen, while a pay answer also calls onPayed('1') on the
        // page.
        weChatAnswers(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK);
        weChatAnswers(new PayResp(), BaseResp.ErrCode.ERR_OK);
        assertEquals("javascript:onPayed('1')", lastUrl());
    }

    @Test
    public void weChatRefusedAndCancelledAnswersToast() {
        weChatAnswers(new SendAuth.Resp(), BaseResp.ErrCode.ERR_AUTH_DENIED);
        assertEquals("微信用户拒绝授权", lastToast());
        weChatAnswers(new SendAuth.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("微信用户已取消", lastToast());
    }
}
