/*
 * Robolectric tests that drive data from the controller service into the SDK's input state. setUp
 * installs a package carrying the launch-mode meta-data and routes the controller BIND intent to
 * an in-process ControllerService, so XDeviceApi.init binds to that object on the main looper.
 * Each test pushes ControllerEventPacket2 objects through service.deliver and checks what
 * XDeviceApi, ControllerInput, PositionalTracking and DecoderEvent report. AutoConnectState is
 * reset before each test, and tearDown calls XDeviceApi.exit after each one.
 */
package com.beldetia.hardware;

import static com.beldetia.input.ControllerInput.BUTTON_LEFT_THUMB;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.beldetia.input.ControllerInput;
import com.beldetia.input.DecoderEvent;
import com.beldetia.input.PositionalTracking;
import com.beldetia.io.ble.AutoConnectState;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.vr.vrcore.controller.api.ControllerButtonEvent;
import com.beldetia.vr.vrcore.controller.api.ControllerEventPacket2;
import com.beldetia.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.beldetia.vr.vrcore.controller.api.ControllerPositionEvent;
import com.beldetia.vr.vrcore.controller.api.ControllerTouchEvent;
import com.beldetia.xdevice_service.ControllerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** XDeviceApi.init (XIM_RD06) binds the controller service, whose packets become state. */
@RunWith(RobolectricTestRunner.class)
public class ControllerServicePathTest {
    private static final String SERVICE_PACKAGE = "com.beldetia.xdevice_service";
    /**
     * Listener checks loop from 0 through HOST inclusive.
     */
    private static final int HOST = DeviceManager.INDEX_HOST;
    private Application app;
    private ControllerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AutoConnectState.reset();
        // The host's part: the service app is installed (with its meta-data) and answers the bind.
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SERVICE_PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.beldetia.application.launch_mode", "DAYDREAM_SERVICE");
        shadowOf(app.getPackageManager()).installPackage(info);
        // A real service instance whose binder answers the BIND intent, so the tests can both
        // deliver through it and inspect what init registered.
        service = Robolectric.buildService(ControllerService.class).create().get();
        Intent bind = new Intent("com.beldetia.vr.vrcore.controller.BIND").setPackage(SERVICE_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(SERVICE_PACKAGE, ControllerService.class.getName()), service.onBind(bind));
    }

    @After
    public void tearDown() {
        XDeviceApi.exit();
    }

    private static void start(DeviceVersion version, LaunchMode mode) {
        XDeviceApi.init(RuntimeEnvironment.getApplication(), version, mode);
        // Runs queued main-looper work such as the connection callback, so the bind is complete
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a packet with a single button event; every other list is empty and it carries no
     * battery event.
     */
    private static ControllerEventPacket2 button(int controller, int button, boolean down) {
        ControllerEventPacket2 packet = new ControllerEventPacket2();
        ControllerButtonEvent event = packet.addButtonEvent();
        event.controllerId = controller;
        event.button = button;
        event.down = down;
        return packet;
    }

    /**
     * Appends to an existing packet, so one packet can carry positions for several controllers.
     */
    private static void position(ControllerEventPacket2 packet, int controller, float x, float y, float z) {
        ControllerPositionEvent event = packet.addPositionEvent();
        event.controllerId = controller;
        event.x = x;
        event.y = y;
        event.z = z;
    }

    /**
     * Reads the current input state for a handle into a fresh State through XDeviceApi.
     */
    private static ControllerInput.State state(int handle) {
        ControllerInput.State state = new ControllerInput.State();
        XDeviceApi.getInputState(handle, state);
        return state;
    }

    @Test
    public void packetsBecomeControllerInput() throws Exception {
        start(DeviceVersion.XIM_RD06, LaunchMode.ANDROID_DEFAULT);
        assertEquals(2, service.getInitializedWith());
        for (int i = 0; i <= HOST; i++)
            assertNotNull("listener " + i, service.getListener(i));
        for (int i = 0; i < DeviceManager.MAX_CONTROLLERS; i++)
            assertEquals(0, XDeviceApi.getInt(i, 2004, -1));

        // One packet for controller 0 holding button 1 down, a touch, a battery level and two
        // samples of each motion kind.
        ControllerEventPacket2 packet = button(0, 1, true);
        ControllerTouchEvent touch = packet.addTouchEvent();
        touch.action = ControllerTouchEvent.ACTION_DOWN;
        touch.x = .25f;
        touch.y = .5f;
        packet.addBatteryEvent().batteryLevelBucket = 80;
        for (float v : new float[] {9, 1}) { // two samples of each kind: only the newest (1) counts
            packet.addAccelEvent().x = v;
            packet.addGyroEvent().z = 2 * v;
            position(packet, 0, .5f * v, 0, -v);
            packet.addOrientationEvent().qw = v;
        }
        // With v = 1 as the newest sample, the state should show accel x 1, gyro z 2 (2 * 1),
        // position (0.5, 0, -1) and orientation w 1.
        service.deliver(0, packet);

        // Looks up controller 0 by the name XCobra-0; updateState pulls the delivered data into
        // this object.
        ControllerInput input = new ControllerInput("XCobra-0");
        input.updateState();
        assertTrue(input.getButton(BUTTON_LEFT_THUMB));
        // The press shows both as held and as a down edge on the first update after delivery.
        assertTrue(input.getButtonDown(BUTTON_LEFT_THUMB));
        ControllerInput.State s = input.getState(null);
        // Touch x 0.25 and y 0.5 land in the third and fourth axes; the other four stay 0.
        assertArrayEquals(new float[] {0, 0, .25f, .5f, 0, 0}, s.axes, 0);
        assertArrayEquals(new float[] {1, 0, 0}, s.accelerometer, 0);
        assertArrayEquals(new float[] {0, 0, 2}, s.gyroscope, 0);
        assertArrayEquals(new float[] {.5f, 0, -1}, s.position, 0);
        assertArrayEquals(new float[] {0, 0, 0, 1}, s.rotation, 0);
        // Key 2005 reports the battery bucket set in the packet, 80.
        assertEquals(80, XDeviceApi.getInt(input.handle, 2005, -1));

        service.deliver(0, button(0, 1, false));
        Thread.sleep(2); // updateState reads at most once per millisecond
        input.updateState();
        // The release appears as an up edge on the next update, and the held state clears.
        assertTrue(input.getButtonUp(BUTTON_LEFT_THUMB));
        assertFalse(input.getButton(BUTTON_LEFT_THUMB));
    }

    @Test
    public void hostPacketsBecomePositionalTracking() throws Exception {
        start(DeviceVersion.XIM_RD06, LaunchMode.ANDROID_DEFAULT);
        ControllerEventPacket2 packet = new ControllerEventPacket2();
        position(packet, 0, 1, 2, 3);
        position(packet, 1, 4, 5, 6);
        position(packet, 2, 0, 0, 0); // zero point: untracked
        ControllerOrientationEvent orientation = packet.addOrientationEvent();
        orientation.controllerId = 2;
        // This qy of 30 on device 2 is expected back as the recenter predictYaw below.
        orientation.qy = 30;
        // Host packets feed positional tracking rather than a controller's input state.
        service.deliver(HOST, packet);

        // Devices 0 and 1 got non-zero positions and device 2 the zero point, so only 0 and 1
        // should exist.
        PositionalTracking tracking = new PositionalTracking("XHawk-0");
        assertTrue(tracking.isExists(0));
        assertEquals(3, tracking.getPositionZ(0), 0);
        assertEquals(4, tracking.getPositionX(1), 0);
        assertFalse(tracking.isExists(2));
        DecoderEvent decoder = new DecoderEvent();
        // With an identity rotation for index 0, the recenter event reports prediction enabled and
        // takes its yaw, 30, from the host packet's orientation event.
        DecoderEvent.RecenterEvent recenter = decoder.getRecenterEvent(0, new float[] {0, 0, 0, 1});
        assertEquals(1, recenter.predictEnable);
        assertEquals(30, recenter.predictYaw, 0);

        // Leaves time between the two packets, so device 1's move from x 4 to x 5 yields a
        // positive velocity.
        Thread.sleep(20);
        // Reuses the packet; clear empties every list, so only device 1's new position goes out.
        packet.clear();
        position(packet, 1, 5, 5, 6);
        service.deliver(HOST, packet);
        assertFalse(tracking.isExists(0)); // absent from the newest packet
        // Predicts one second ahead; with x rising from 4 to 5, the predicted x must exceed the
        // current 5.
        DecoderEvent.PredictionEvent prediction = decoder.getPredictionEvent(1, System.currentTimeMillis() + 1000);
        assertEquals(5, prediction.position[0], 0);
        assertTrue(prediction.linearVelocity[0] > 0 && prediction.predictPosition[0] > 5);
    }

    @Test
    public void buttonMappingsOfDefaultAndPassbyTables() throws Exception {
        start(DeviceVersion.XIM_RD06, LaunchMode.ANDROID_DEFAULT);
        // Expected bitmasks for buttons 1 to 6 on the default table; button 4 maps to no bit.
        int[] defaults = {0x40, 0x10, 0x20, 0, 0x100, 0x200};
        for (int handle : new int[] {0, 2}) { // XCobra-0 default table, VRDevice passby table
            // Handle 0 checks six buttons against that table; handle 2 checks eight against 1 <<
            // (n - 1), e.g. button 3 gives 0x4.
            for (int n = 1; n <= (handle == 0 ? 6 : 8); n++) {
                service.deliver(handle, button(handle, n, true));
                assertEquals("button " + n, handle == 0 ? defaults[n - 1] : 1 << (n - 1), state(handle).buttons);
                // Releasing before the next press means every check sees at most one button.
                service.deliver(handle, button(handle, n, false));
                assertEquals(0, state(handle).buttons);
            }
        }
    }

    @Test
    public void stateChangeClearsInputAndRecenterGoesToTheDevice() throws Exception {
        start(DeviceVersion.XIM_RD06, LaunchMode.ANDROID_DEFAULT);
        service.deliver(0, button(0, 1, true));
        // State 3 is reported through key 2004 while the pressed button stays held; state 2
        // afterwards clears the buttons.
        service.deliverStateChanged(0, 3);
        assertEquals(3, XDeviceApi.getInt(0, 2004, -1));
        assertEquals(BUTTON_LEFT_THUMB, state(0).buttons);
        service.deliverStateChanged(0, 2);
        assertEquals(2, XDeviceApi.getInt(0, 2004, -1));
        assertEquals(0, state(0).buttons);

        // A recenter with a default orientation event is forwarded to the device, which records
        // {2, 0, 0} as controller 0's last message.
        service.deliverRecentered(0, new ControllerOrientationEvent());
        assertArrayEquals(new int[] {2, 0, 0}, service.getLastMessage(0));
    }

    @Test
    public void pauseResumeAndExitRegistration() {
        // A client version: XIM_RD06's onPause also drops the Bluetooth receiver, which the
        // BLE statics of an earlier test's context make throw.
        start(DeviceVersion.DEVELOPMENT_KIT_2, LaunchMode.UNITY_ENGINE);
        // Pause unregisters every listener from 0 through HOST, and resume registers them all
        // again.
        XDeviceApi.onPause();
        for (int i = 0; i <= HOST; i++)
            assertNull(service.getListener(i));
        XDeviceApi.onResume();
        for (int i = 0; i <= HOST; i++)
            assertNotNull(service.getListener(i));
        // Exit clears the listeners and unbinds exactly one service connection.
        XDeviceApi.exit();
        assertNull(service.getListener(0));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
