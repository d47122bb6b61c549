/*
 * Stand-in for QQ's SDK, which no registry serves: a sign-in service, not rebuilt. Nobody is signed in unless a
 * test's own call to signIn puts an account in; login then answers that account's openid and token, else it is
 * cancelled. A share hands the QQ app an Intent carrying the share's values, as Android apps hand content over.
 * Answers come on the main thread.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private static JSONObject account;
    private static JSONObject accountProfile;
    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public static void signIn(String openId, String accessToken, String nickname, String gender, String headUrl) throws JSONException {
        account = new JSONObject().put("openid", openId).put("access_token", accessToken).put("expires_in", "7776000");
        accountProfile = new JSONObject().put("nickname", nickname).put("gender", gender).put("figureurl_qq_2", headUrl);
    }

    public static void signOut() {
        account = null;
    }

    /** The profile of the signed-in account that the token belongs to, else null. */
    public static JSONObject profile(QQToken token) {
        return account != null && account.optString("openid").equals(token.getOpenId())
                && account.optString("access_token").equals(token.getAccessToken()) ? accountProfile : null;
    }

    public void login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject signedIn = account;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signedIn == null)
                    listener.onCancel();
                else
                    listener.onComplete(signedIn);
            }
        });
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener);
    }

    private void share(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mobileqq").setType("text/plain").putExtras(params);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "QQ is not installed", e.getMessage()));
        }
    }
}
