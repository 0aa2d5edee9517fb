/*
 * Robolectric tests that initialise XDeviceApi for each DeviceVersion and LaunchMode and check the
 * DeviceConnection list the device manager builds. They check names, stream kinds, USB ids and
 * auto-connect flags, plus values read back through getInt and getFloat. setUp turns the shadow
 * Bluetooth adapter on, grants coarse location and clears the auto-connect managers' static state,
 * and tearDown calls exit. Several tests call init more than once without exit in between, and
 * each assertion expects that call to rebuild the list for the new version.
 */
package com.beldetia.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;

import com.beldetia.io.ble.AutoConnectState;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.loTInfo;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceVersionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Path of common.ini under shadow external storage: the DK4 tests write it, and the
     * unconfigured test puts a directory there.
     */
    private final File ini = new File(Environment.getExternalStorageDirectory(), "Beldetia/Runtime/common.ini");

    @Before
    public void setUp() {
        // The BLE cases expect a requested connection (state 1), so the shadow adapter is switched
        // on and coarse location granted before any init.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clears the static scan, lock and stream-slot state a previous test's auto-connect
        // managers left behind.
        AutoConnectState.reset();
    }

    @After
    public void tearDown() {
        XDeviceApi.exit();
        // Resets the log file name, which the consumer-version test expects to begin with the
        // dongle serial.
        LogCatHelper.setFileName(null);
    }

    /**
     * Reads the devices straight from the static sDeviceManager right after init, so the result
     * belongs to the latest init call.
     */
    private DeviceConnection[] init(DeviceVersion version, LaunchMode mode) {
        XDeviceApi.init(app, version, mode);
        return XDeviceApi.sDeviceManager.getDevices();
    }

    private static String[] names(DeviceConnection[] devices) {
        String[] n = new String[devices.length];
        for (int i = 0; i < n.length; i++) n[i] = devices[i].name;
        return n;
    }

    private static void assertHawk(DeviceConnection hawk, int pid) {
        // The cast throws if the fourth connection's stream isn't a UsbStream, which fails the
        // test as well.
        UsbStream usb = (UsbStream) hawk.stream;
        assertEquals(0x1F3B, usb.getVendorId());
        assertEquals(pid, usb.getProductId());
        // Auto-connect must be set both on the connection and on its USB stream.
        assertTrue(hawk.autoConnect && usb.autoConnect);
    }

    private static void assertBleRequested(DeviceConnection d) {
        assertTrue(d.stream instanceof BleStream && d.autoConnect);
        // The auto-connect manager took the request: state 1 reached the connection's handle.
        assertEquals(1, XDeviceApi.getInt(d.pluginHandle, 2004, -1));
    }

    @Test
    public void fourConnectionVersions() {
        // Expected order: two controllers, VRDevice (never given a stream here) and the hawk at
        // index 3, which opens with product id 0.
        String[] four = {"XCobra-0", "XCobra-1", "VRDevice", "XHawk-0"};
        for (DeviceVersion v : new DeviceVersion[]{DeviceVersion.CONSUMER_VERSION_1,
                DeviceVersion.DEVELOPMENT_KIT_4_DIS01, DeviceVersion.XIM_RD06}) {
            DeviceConnection[] d = init(v, LaunchMode.ANDROID_DEFAULT);
            assertTrue(Arrays.equals(four, names(d)));
            assertHawk(d[3], 0);
            assertNull(d[2].stream);
            // CONSUMER_VERSION_1 leaves the controllers without streams; DIS01 and XIM_RD06 give
            // both a BLE stream with a pending request.
            if (v == DeviceVersion.CONSUMER_VERSION_1) {
                assertNull(d[0].stream);
            } else {
                assertBleRequested(d[0]);
                assertBleRequested(d[1]);
            }
            // Key 12001 on handle 255 reports the integer value of the active version.
            assertEquals(v.getValue(), XDeviceApi.getInt(255, 12001, 0));
        }
        // Other versions get the client set: four connections without streams.
        DeviceConnection[] d = init(DeviceVersion.DEVELOPMENT_KIT_2, LaunchMode.ANDROID_DEFAULT);
        assertTrue(Arrays.equals(four, names(d)));
        assertNull(d[0].stream);
        assertNull(d[3].stream);
    }

    @Test
    public void daydreamStyleHasTwoBleControllers() {
        DeviceConnection[] d = init(DeviceVersion.DAYDREAM_STYLE, LaunchMode.ANDROID_DEFAULT);
        // Only the two controllers are built for this version, and init lowers the static
        // MAX_CONTROLLERS to 2.
        assertTrue(Arrays.equals(new String[]{"XCobra-0", "XCobra-1"}, names(d)));
        assertBleRequested(d[0]);
        assertBleRequested(d[1]);
        assertEquals(2, DeviceManager.MAX_CONTROLLERS);
        // A later version in the same process has its three controller slots again.
        init(DeviceVersion.XIM_RD06, LaunchMode.ANDROID_DEFAULT);
        assertEquals(3, DeviceManager.MAX_CONTROLLERS);
    }

    /**
     * The delta is 0, so the floats must match exactly; keys 3001, 3002 and 3003 are read as
     * height, depth and pitch.
     */
    private void assertTracker(float height, float depth, float pitch) {
        int hawk = XDeviceApi.getInputDeviceHandle("XHawk-0");
        assertEquals(height, XDeviceApi.getFloat(hawk, 3001, 0), 0);
        assertEquals(depth, XDeviceApi.getFloat(hawk, 3002, 0), 0);
        assertEquals(pitch, XDeviceApi.getFloat(hawk, 3003, 0), 0);
    }

    @Test
    public void devKit4ReadsCommonIni() throws Exception {
        ini.getParentFile().mkdirs();
        // The XCobra-1 section is left out and so is a depth key: the controller gets no stream,
        // and depth keeps 1.5, the same value the unconfigured test reads by default.
        Files.write(ini.toPath(), Arrays.asList("[XCobra-0]", "StreamType=Ble", "AutoConnect=1",
                "[XHawk-0]", "StreamType=Usb", "AutoConnect=1", "Address=VID=0x1F3B,PID=0x10F1,DID=0",
                "[DK4]", "Tracker Height=1.6", "Tracker Pitch=20"));
        DeviceConnection[] d = init(DeviceVersion.DEVELOPMENT_KIT_4, LaunchMode.ANDROID_DEFAULT);
        assertEquals(4, d.length);
        assertBleRequested(d[0]);
        assertNull(d[1].stream);
        assertHawk(d[3], 0x10F1);
        // Height 1.6 and pitch 20 replace the defaults 1.8 and 15 from the file's DK4 section.
        assertTracker(1.6f, 1.5f, 20f);

        // CLIENT_BLE builds only two connections for the same version.
        assertEquals(2, init(DeviceVersion.DEVELOPMENT_KIT_4, LaunchMode.CLIENT_BLE).length);
        // In blob-service mode only the host reads the file.
        d = init(DeviceVersion.DEVELOPMENT_KIT_4, LaunchMode.BLOB_SERVICE);
        assertNull(d[0].stream);
        assertHawk(d[3], 0x10F1);
    }

    @Test
    public void devKit4WithoutIniIsUnconfigured() {
        // Without common.ini, DK4 builds no connections, and the tracker keeps 1.8, 1.5 and 15.
        assertEquals(0, init(DeviceVersion.DEVELOPMENT_KIT_4, LaunchMode.ANDROID_DEFAULT).length);
        assertTracker(1.8f, 1.5f, 15f);
        // A common.ini that can't be read counts as missing.
        ini.mkdirs();
        assertEquals(0, init(DeviceVersion.DEVELOPMENT_KIT_4, LaunchMode.ANDROID_DEFAULT).length);
    }

    @Test
    public void consumerVersion1FansOutStatesAndRecordsSerials() throws Exception {
        // Nulls the static instance fields of loTInfo and LogCatHelper so the singletons earlier
        // tests created aren't reused.
        for (Class<?> c : new Class<?>[]{loTInfo.class, LogCatHelper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        DeviceConnection[] d = init(DeviceVersion.CONSUMER_VERSION_1, LaunchMode.ANDROID_DEFAULT);
        // The array lets the lambda count calls; every handle is first set to state 3, so the drop
        // to 0 is a change on all four.
        final int[] told = {0};
        for (DeviceConnection c : d) {
            XDeviceApi.setInt(c.pluginHandle, 2004, 3);
            c.setOnDeviceStateChangedListener(() -> told[0]++);
        }
        // Opening the dongle's stream fails (no USB device): every device is marked disconnected.
        d[3].stream.open();
        for (DeviceConnection c : d) assertEquals(0, XDeviceApi.getInt(c.pluginHandle, 2004, -1));
        // One notification per device: four connections give 4.
        assertEquals(4, told[0]);

        // Connected states from the runtime record the serial numbers.
        String[] serials = {"C0", null, "cam#1", "SN-01"};
        for (int i = 0; i < 4; i++) {
            if (serials[i] != null) XDeviceApi.setString(d[i].pluginHandle, 4010, serials[i]);
            XDeviceApi.dispatchConnectionStateEvent(d[i].pluginHandle, 3);
        }
        File root = Environment.getExternalStorageDirectory();
        String info = new String(Files.readAllBytes(new File(root, "Beldetia/IoTInfo.txt").toPath()));
        assertTrue(info.contains("_Controller0=C0\n") && info.contains("_Controller1=\n"));
        assertTrue(info.contains("_Camera=unknown\n") && info.contains("_Dongle=SN-01\n"));
        String[] logs = new File(root, "Beldetia/TraceLog/" + app.getPackageName()).list();
        assertTrue(logs[0].startsWith("SN-01_"));
    }
}
