package com.renravio.mirageapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.beldetia.io.ble.BleAutoConnectManager;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MirageStartTest {

    @Before
    public void setUp() {
        // The auto-connect manager keeps the first context (and its adapter) of the process.
        BleAutoConnectManager.setContext(null);
    }

    @After
    public void tearDown() {
        MirageApi.exit();
        MirageApi.setListener(null);
    }

    @Test
    public void initThroughTheServiceStartsTheDevices() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HostExample.bindMirageService(activity.getApplication());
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

        assertEquals(1, MirageApi.init(activity, DeviceVersion.XIM_RD06.getValue(), LaunchMode.ANDROID_DEFAULT.getValue()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, connected[0]);
        assertNotNull(XDeviceApi.sDeviceManager);
        assertEquals(DeviceVersion.XIM_RD06, XDeviceApi.sDeviceVersion);
        int handle = MirageApi.getInputDeviceHandle("XCobra-0");
        assertEquals(XDeviceApi.getInputDeviceHandle("XCobra-0"), handle);
        // The controller is queued for auto-connect.
        assertEquals(1, MirageApi.getInt(handle, 2004, -1));
    }
}
