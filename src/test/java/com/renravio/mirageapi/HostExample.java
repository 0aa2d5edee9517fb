/*
 * Runs the library end to end against an in-process MirageService and prints what an app would see
 * instead of asserting anything. bindMirageService turns Bluetooth on, grants coarse location and
 * routes the app's own MirageService component to a newly created service. The start test then
 * calls init, idles the main looper so the connection arrives, and prints handles, a state value
 * and the first controller's input state before calling exit. MirageApiTest uses bindMirageService
 * for its bound setup.
 */
package com.renravio.mirageapi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.vr.vrcore.controller.api.ControllerServiceConsts;
import com.renravio.mirageapi.model.ControllerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host example (README's start command, not part of the test run): does the Android host's
 * part, an Activity, Bluetooth on and MirageService bound, then runs MirageApi as an app does.
 * Version and mode come from -DdeviceVersion and -DlaunchMode.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Binds the app's own MirageService (the launcher package is absent). */
    public static void bindMirageService(Application app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MirageService service = Robolectric.buildService(MirageService.class).create().get();
        ComponentName self = new ComponentName(app.getPackageName(), Constant.SERVICE_NAME);
        // The launcher package's component refuses binding, so the connection can only come from
        // the component under the app's own package, which is set up next.
        shadowOf(app).declareComponentUnbindable(new ComponentName(Constant.LAUNCHER_PACKAGE, Constant.SERVICE_NAME));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(self), self, service.onBind(new Intent()));
    }

    @Test
    public void start() {
        // The property values must match enum constant names exactly; an unknown name makes
        // valueOf throw IllegalArgumentException, and the run stops before init.
        DeviceVersion version = DeviceVersion.valueOf(System.getProperty("deviceVersion", "XIM_RD06"));
        LaunchMode mode = LaunchMode.valueOf(System.getProperty("launchMode", "ANDROID_DEFAULT"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bindMirageService(activity.getApplication());
        // The controller service app is not installed, so its action binds nothing.
        shadowOf(activity.getApplication()).declareActionUnbindable(ControllerServiceConsts.BIND_INTENT_ACTION);

        // Holds the value passed to onServiceConnected and stays 0 if the listener is never
        // called.
        final int[] connected = {0};
        MirageApi.setListener(new MirageListener() {
            @Override
            public void onServiceConnected(int value) {
                connected[0] = value;
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        // init takes the enums' int values, not the enums themselves.
        MirageApi.init(activity, version.getValue(), mode.getValue());
        // The binding is delivered through the main looper, so idling it lets onServiceConnected
        // fire before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("deviceVersion=" + version + " launchMode=" + mode);
        System.out.println("onServiceConnected(" + connected[0] + ")");
        for (String name : new String[]{"XCobra-0", "XCobra-1", "VRDevice", "XHawk-0"}) {
            int handle = MirageApi.getInputDeviceHandle(name);
            System.out.println(name + ": handle=" + handle + " state(2004)=" + MirageApi.getInt(handle, 2004, -1));
        }
        ControllerState state = new ControllerState();
        // getInputState fills the given ControllerState in place and returns a status code, which
        // is printed as it is.
        int ret = MirageApi.getInputState(MirageApi.getInputDeviceHandle("XCobra-0"), state);
        System.out.println("getInputState(XCobra-0)=" + ret + " frameCount=" + state.frameCount
                + " buttons=" + state.buttons);
        // As MirageApiTest checks, exit ends the binding and clears XDeviceApi's device manager.
        MirageApi.exit();
    }
}
