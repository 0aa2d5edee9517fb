/*
 * Acts as a short-lived helper service: about 100 ms after creation it leaves the foreground
 * state, cancels the notification with Constant.NOTIFICATION_ID and stops itself.
 */
package com.renravio.mirageapi.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.renravio.mirageapi.Constant;

public class KeepLiveHelperService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so binding gives clients no interface; only starting the service has an
        // effect.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new Notification.Builder(this);
        // Shortly after start, drop the foreground state and its notification, then stop
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, because the no-argument Handler created in onCreate
                // uses that thread's looper.
                stopForeground(true);
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.cancel(Constant.NOTIFICATION_ID);
                }
                stopSelf();
            }
        }, 100);
    }
}
