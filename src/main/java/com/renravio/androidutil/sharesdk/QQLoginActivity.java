/*
 * Runs a QQ login for a Unity game and reports the outcome back to Unity. The launching intent
 * carries the app id and the Unity object and method names. onCreate reads these, creates the
 * Tencent SDK instance and starts the login. The SDK's result comes back through onActivityResult,
 * which hands it to the shared listener. Each listener callback sends one message to Unity and
 * then finishes the activity, so the activity lives for a single login attempt.
 */
package com.renravio.androidutil.sharesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.unity3d.player.UnityPlayer;

public class QQLoginActivity  extends Activity{
    private static final String TAG="QQLoginActivity";
    public static final String APP_ID = "app_id";
    public static final String UNITY_OBJECT = "object";
    public static final String UNITY_METHOD = "method";
    Tencent mTencent;
    /**
     * Target GameObject and method for UnitySendMessage, read from the intent in onCreate and used
     * by all three listener callbacks.
     */
    private String mUnityObject;
    private String mUnityMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String app_id = getIntent().getStringExtra(APP_ID);
        mUnityObject = getIntent().getStringExtra(UNITY_OBJECT);
        mUnityMethod = getIntent().getStringExtra(UNITY_METHOD);
        mTencent = Tencent.createInstance(app_id,getApplicationContext());
        Log.i(TAG, "onCreate: " + app_id);
        // The login is asynchronous: its outcome reaches mListener later, through
        // onActivityResult.
        mTencent.login(QQLoginActivity.this,"get_simple_userinfo",mListener);
        Log.i(TAG, "onCreate: ");

    }

    /**
     * Built as a field initializer, so it already exists when onCreate passes it to login. Unity
     * receives the raw response text on success, "error: " plus the SDK message on failure, or
     * "cancel".
     */
    private IUiListener mListener = new IUiListener(){

        /**
         * callback when login succeeded
         */
        @Override
        public void onComplete(Object response) {
            Log.d(TAG, "onComplete: "+response.toString());
            Log.i(TAG, "onComplete: mUnityObject=" + mUnityObject + " mUnityMethod=" + mUnityMethod);
            UnityPlayer.UnitySendMessage(mUnityObject,mUnityMethod,response.toString());
            finish();
        }
        /**
         * callback when login failed
         */
        @Override
        public void onError(UiError uiError) {
            Log.d(TAG, "onError: "+uiError.errorMessage);
            UnityPlayer.UnitySendMessage(mUnityObject,mUnityMethod,"error: " + uiError.errorMessage);
            finish();
        }
        /**
         * callback when login canceled
         */
        @Override
        public void onCancel() {
            Log.d(TAG, "onCancel");
            UnityPlayer.UnitySendMessage(mUnityObject,mUnityMethod,"cancel");
            finish();
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: ");
        // request code of the QQ login activity
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, mListener);
        }
    }

}
