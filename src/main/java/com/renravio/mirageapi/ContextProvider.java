/*
 * Holds the current activity and service in static weak references, so other classes can reach
 * them without keeping them alive. Each getter returns null if nothing was set or the object has
 * been collected.
 */
package com.renravio.mirageapi;

import android.app.Activity;
import android.app.Service;

import java.lang.ref.WeakReference;

public class ContextProvider {
    private static WeakReference<Activity> mActivity;
    private static WeakReference<Service> mService;

    public static Activity getActivity() {
        if (mActivity == null) {
            return null;
        } else {
            return mActivity.get();
        }
    }

    public static void setActivity(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public static Service getService() {
        if (mService == null) {
            return null;
        } else {
            return mService.get();
        }
    }

    public static void setService(Service service) {
        mService = new WeakReference<>(service);
    }
}
