/*
 * Receives WeChat Open SDK callbacks and turns them into toasts, log lines or JavaScript calls on
 * the main screen. onCreate builds the SDK handle, and each delivered intent goes through
 * handleIntent, which calls back into onResp. Denial and cancel show a toast; success is
 * dispatched by response type, forwarding a login code or a payment flag through
 * MainActivity.instance. Every path ends by finishing this activity.
 */
package com.edu.wenliang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.edu.wenliang.API;
import com.edu.wenliang.MainActivity;
import com.edu.wenliang.libs.Helper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxapi;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the newest callback rather than
        // the launching one.
        setIntent(intent);
        // wxapi is already set here, since onCreate runs before any onNewIntent on the same
        // instance.
        wxapi.handleIntent(intent, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxapi = WXAPIFactory.createWXAPI(this, API.wxAppId);
        wxapi.handleIntent(getIntent(), this);
        Helper.log("WXEntryActivity启动");
    }

    /**
     * Requests from WeChat are ignored; only responses are acted on.
     */
    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        Helper.log(resp.errCode);
        // Other failure codes skip every branch and reach the finish at the end.
        if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            Toast.makeText(getApplicationContext(), "微信用户拒绝授权", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            Toast.makeText(getApplicationContext(), "微信用户已取消", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            switch (resp.getType()) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    // The cast holds only because the type check selected COMMAND_SENDAUTH.
                    SendAuth.Resp sendAuthResp = (SendAuth.Resp)resp;

                    //此处通知js方法
                    Helper.log("微信登录code:", sendAuthResp.code);

                    MainActivity.instance.runJsMethod("onWXLogined", sendAuthResp.code);
                    finish();
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    Helper.log("微信分享好友成功");
                    finish();
                    break;
                case ConstantsAPI.COMMAND_PAY_BY_WX:
                    Helper.log("微信支付成功");
                    MainActivity.instance.runJsMethod("onPayed", 1);
                    finish();
                    break;
                default:
                    break;
            }
        }
        // Catches error codes not matched above and success types that hit default.
        finish();
    }
}
