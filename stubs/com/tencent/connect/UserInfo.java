/*
 * Stand-in for QQ's SDK (not served): the signed-in user's profile. It answers the nickname, gender and head URL
 * of the account that Tencent.signIn put in when the token is that account's, else an error; on the main thread.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final JSONObject profile = Tencent.profile(token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (profile == null)
                    listener.onError(new UiError(100030, "not signed in", null));
                else
                    listener.onComplete(profile);
            }
        });
    }
}
