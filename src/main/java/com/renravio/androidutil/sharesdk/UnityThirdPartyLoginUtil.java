/*
 * Entry point Unity calls to start a QQ login: it checks the arguments and launches
 * QQLoginActivity, which later calls method on the Unity object with the result.
 */
package com.renravio.androidutil.sharesdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class UnityThirdPartyLoginUtil {
    private static final String TAG="UnityThirdPartyLoginUti";

    public static void QQLogin(String object,String method,Activity activity,String app_id){
        // If any argument is null or empty, nothing is started and Unity never gets a callback.
        if(!TextUtils.isEmpty(object) && !TextUtils.isEmpty(method) && activity != null && ! TextUtils.isEmpty(app_id)){
            Intent intent = new Intent(activity, QQLoginActivity.class);
            intent.putExtra(QQLoginActivity.APP_ID,app_id);
            intent.putExtra(QQLoginActivity.UNITY_OBJECT,object);
            intent.putExtra(QQLoginActivity.UNITY_METHOD,method);
            Log.i(TAG, "QQLogin: startActivity");
            activity.startActivity(intent);
        }
    }

    public static void WechatLogin(){

    }
}
