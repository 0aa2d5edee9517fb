/*
 * Plain stand-in for Tencent's QQ sign-in SDK (com.tencent.tauth), not the real SDK. login()
 * starts the login activity (action ACTION_LOGIN, answered by the QQ app or a host) for request
 * 11101; onActivityResultData() turns that activity's result into the listener's call:
 * RESULT_OK with extra "response" -> onComplete, extra "error" -> onError, anything else ->
 * onCancel. It makes up no result of its own.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Tencent {
    public static final String ACTION_LOGIN = "com.tencent.tauth.LOGIN";
    public static final int REQUEST_LOGIN = 11101;

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("app_id", mAppId);
        intent.putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("response")) {
            listener.onComplete(data.getStringExtra("response"));
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("error")) {
            listener.onError(new UiError(data.getStringExtra("error")));
        } else {
            listener.onCancel();
        }
        return true;
    }
}
