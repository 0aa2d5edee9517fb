/*
 * Exercises XDeviceApi under Robolectric in three ways: a message sent to a handle goes to the
 * bound controller service or to the runtime, a connection-state event reaches a single device
 * connection, and input events dispatched by handle end up in a ControllerInput's state. Each test
 * starts with AutoConnectState reset and ends with XDeviceApi.exit, so the static state that init
 * builds does not carry over between tests. Only the first test binds the stub ControllerService
 * to the controller bind action and idles the main looper before sending.
 */
package com.beldetia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.beldetia.hardware.DeviceConnection;
import com.beldetia.input.ControllerInput;
import com.beldetia.io.ble.AutoConnectState;
import com.beldetia.xdevice_service.ControllerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XDeviceApiTest {

    @Before
    public void setUp() {
        // Auto-connect state is static, so it is cleared before each init instead of being
        // inherited from the previous test.
        AutoConnectState.reset();
    }

    @After
    public void tearDown() {
        // Tears down what init set up, so the next test's init starts from no live XDeviceApi.
        XDeviceApi.exit();
    }

    @Test
    public void sendMessageGoesToTheConnectionFirstThenToTheRuntime() {
        Application app = RuntimeEnvironment.getApplication();
        ControllerService service = Robolectric.buildService(ControllerService.class).create().get();
        // Routes the controller bind intent to the stub's binder, so init's bindService connects
        // to this in-process stub.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.beldetia.vr.vrcore.controller.BIND").setPackage("com.beldetia.xdevice_service"),
                new ComponentName("com.beldetia.xdevice_service", "ControllerService"), service.onBind(new Intent()));
        XDeviceApi.init(app, DeviceVersion.DEVELOPMENT_KIT_2, LaunchMode.ANDROID_DEFAULT);
        // The service connection is delivered through the main looper, and idling it completes the
        // binding before any message is sent.
        shadowOf(Looper.getMainLooper()).idle();

        // A controller with a service listener hands the message to the controller service.
        int controller = XDeviceApi.getInputDeviceHandle("XCobra-1");
        // The stub stores {7, 1, 2} under the handle it received, here 1, and answers 0 only
        // because a listener is registered for that handle.
        assertEquals(0, XDeviceApi.sendMessage(controller, 7, 1, 2));
        assertArrayEquals(new int[]{7, 1, 2}, service.getLastMessage(1));
        // A connection that leaves the message (-1) passes it on to the runtime, which knows the handle.
        assertEquals(0, XDeviceApi.sendMessage(XDeviceApi.getInputDeviceHandle("VRDevice"), 7, 1, 2));
        // No connection and no runtime device for the handle.
        assertEquals(-1, XDeviceApi.sendMessage(40, 7, 1, 2));
    }

    @Test
    public void connectionStateEventReachesItsConnectionOnly() {
        XDeviceApi.init(RuntimeEnvironment.getApplication(), DeviceVersion.DEVELOPMENT_KIT_2, LaunchMode.DAYDREAM_SERVICE);
        // One counter per connection; the listener of connection i increments only changed[i].
        final int[] changed = new int[2];
        DeviceConnection[] devices = XDeviceApi.sDeviceManager.getDevices();
        for (int i = 0; i < 2; i++) {
            // Copied into a final local so the anonymous Runnable can capture the loop index.
            final int index = i;
            devices[i].setOnDeviceStateChangedListener(new Runnable() {
                @Override
                public void run() {
                    changed[index]++;
                }
            });
        }
        // Events are matched by pluginHandle, so only connection 1 counts; handle 40 belongs to no
        // connection and changes nothing, which gives {0, 1}.
        XDeviceApi.dispatchConnectionStateEvent(devices[1].pluginHandle, 3);
        XDeviceApi.dispatchConnectionStateEvent(40, 3);
        assertArrayEquals(new int[]{0, 1}, changed);
    }

    @Test
    public void dispatchedEventsReachTheStateAndItsListeners() throws Exception {
        XDeviceApi.init(RuntimeEnvironment.getApplication(), DeviceVersion.DEVELOPMENT_KIT_2, LaunchMode.DAYDREAM_SERVICE);
        // A second input on another name must stay untouched, which shows that events for one
        // handle do not reach another.
        ControllerInput input = new ControllerInput("XCobra-0");
        ControllerInput other = new ControllerInput("XCobra-1");
        int handle = input.handle;

        XDeviceApi.dispatchKeyEvent(handle, ControllerInput.BUTTON_START, KeyEvent.ACTION_DOWN);
        XDeviceApi.dispatchAxisEvent(handle, ControllerInput.AXIS_LEFT_THUMB_X, 0.5f);
        XDeviceApi.dispatchAxisEvent(handle, ControllerInput.AXIS_MAX, 1f);
        // Rotation index 0 takes a quaternion; (0, 0.6, 0, 0.8) has length 1 because 0.36 + 0.64 =
        // 1, and it reads back unchanged.
        XDeviceApi.dispatchRotationEvent(handle, 0, 0f, 0.6f, 0f, 0.8f);
        XDeviceApi.dispatchPositionEvent(handle, 0, 0.1f, 0.2f, 0.3f);
        // Position index 1 feeds the accelerometer, so its y of 9.5 is what accelerometer[1]
        // reports below, while index 0 is the position itself.
        XDeviceApi.dispatchPositionEvent(handle, 1, 0f, 9.5f, 0f);
        // The asserts come after this update event, which brings the events above into the state
        // that the getters read.
        XDeviceApi.dispatchUpdateStateEvent(handle);

        // The listener added by the ControllerInput of the handle updated it.
        assertTrue(input.getButtonDown(ControllerInput.BUTTON_START));
        assertEquals(0.5f, input.getAxis(ControllerInput.AXIS_LEFT_THUMB_X), 1e-3f);
        float[] rotation = new float[4];
        input.getRotation(rotation, 0);
        assertArrayEquals(new float[]{0f, 0.6f, 0f, 0.8f}, rotation, 1e-3f);
        float[] position = new float[3];
        input.getPosition(position, 0);
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f}, position, 1e-3f);
        assertEquals(9.5f, input.getState(null).accelerometer[1], 1e-2f);
        assertEquals(0, other.getState(null).buttons);

        Thread.sleep(2); // updateState reads at most once per millisecond
        XDeviceApi.dispatchKeyEvent(handle, ControllerInput.BUTTON_START, KeyEvent.ACTION_UP);
        XDeviceApi.dispatchUpdateStateEvent(handle);
        // After the pause, the key-up and a second update make BUTTON_START report as released.
        assertTrue(input.getButtonUp(ControllerInput.BUTTON_START));
        // Handle 40 was never assigned, so the device manager has no connection for it.
        assertNull(XDeviceApi.sDeviceManager.getDevice(40));
    }
}
