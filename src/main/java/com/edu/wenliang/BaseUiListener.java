/*
 * Handles the result of a QQ login. On success it stores the openid and access token on API.qqApi,
 * then asks the SDK for the user's profile through a second, nested listener. From that profile it
 * passes the openid, nickname, avatar URL and a numeric gender to the page's JavaScript function
 * onQQLogined. Errors and cancellation at either stage are only logged, so in those cases the page
 * gets no callback.
 */
package com.edu.wenliang;

import com.edu.wenliang.libs.Helper;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

class BaseUiListener implements IUiListener {
    @Override
    public void onComplete(Object o) {
        Helper.log("QQ登录成功。");
        try {
            final String openId = ((JSONObject) o).getString("openid");
            API.qqApi.setOpenId(openId);
            // Stores the token and its expiry on the shared API.qqApi before getQQToken is read
            // below, so the profile request is built from the values just received.
            API.qqApi.setAccessToken(((JSONObject) o).getString("access_token"), ((JSONObject) o).getString("expires_in"));
            QQToken token = API.qqApi.getQQToken();
            UserInfo info = new UserInfo(API.activity, token);
            info.getUserInfo(new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    try {
                        String headUrl = ((JSONObject) response).getString("figureurl_qq_2");
                        String nickname = ((JSONObject) response).getString("nickname");
                        int gender;
                        // Gender becomes 1 only when the profile's gender string equals "男"; any
                        // other value, including an empty one, gives 0.
                        if(((JSONObject) response).getString("gender").equals("男"))
                        {
                            gender = 1;
                        }else
                        {
                            gender = 0;
                        }

                        Helper.log("QQ登录成功", openId, nickname, headUrl, gender);
                        MainActivity.instance.runJsMethod("onQQLogined", openId, nickname, headUrl, gender);
                    } catch (Exception e) {
                        Helper.log("QQ登录获取用户信息错误", e.getMessage());
                    }
                }

                @Override
                public void onError(UiError uiError) {
                    Helper.log("QQ登录获取用户信息错误");
                }

                @Override
                public void onCancel() {
                    Helper.log("QQ登录获取用户信息错误");
                }
            });
        } catch (Exception e) {
            // A result that is not a JSONObject, or one missing openid, access_token or
            // expires_in, lands here, and then the profile request is never sent.
            Helper.log("QQ登录解析错误");
        }
    }

    @Override
    public void onError(UiError uiError) {
        Helper.log("QQ登录错误。");
    }

    @Override
    public void onCancel() {
        Helper.log("QQ登录已取消。");
    }
}
