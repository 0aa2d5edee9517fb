/*
 * Checks how DeviceVersion.current chooses a version from the USB devices attached to
 * Robolectric's USB shadow, and that init with AUTO resolves the same way. It reuses
 * JavaUsbStreamTest's fake device builder.
 */
package com.beldetia.sdk;

import static com.beldetia.io.usb.JavaUsbStreamTest.device;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.beldetia.io.usb.UsbManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceVersionTest {
    @Test
    public void currentFromAttachedUsbIdsAndAutoInit() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowUsbManager usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
        // Clearing the shared manager makes current() see this test's shadow devices.
        UsbManager2.main = null;
        // With no recognised device the answer is DAYDREAM_STYLE.
        assertEquals(DeviceVersion.DAYDREAM_STYLE, DeviceVersion.current(app));
        // Vendor 0x2000 and PID 0x10F3 are not recognised, so the answer stays the same.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x2000, 0x10F2), true);
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1F3B, 0x10F3), true);
        assertEquals(DeviceVersion.DAYDREAM_STYLE, DeviceVersion.current(app));
        String name = "/dev/bus/usb/001/004";
        // Reusing one name replaces the device each time, so only one recognised device is
        // attached. PID 0x10F1 gives DEVELOPMENT_KIT_4, 0x10FF gives DEVELOPMENT_KIT_3 and 0x10F2
        // gives CONSUMER_VERSION_1.
        usb.addOrUpdateUsbDevice(device(name, 0x1F3B, 0x10F1), true);
        assertEquals(DeviceVersion.DEVELOPMENT_KIT_4, DeviceVersion.current(app));
        usb.addOrUpdateUsbDevice(device(name, 0x1F3B, 0x10FF), true);
        assertEquals(DeviceVersion.DEVELOPMENT_KIT_3, DeviceVersion.current(app));
        usb.addOrUpdateUsbDevice(device(name, 0x1F3B, 0x10F2), true);
        assertEquals(DeviceVersion.CONSUMER_VERSION_1, DeviceVersion.current(app));

        // AUTO stores the detected version in sDeviceVersion.
        XDeviceApi.init(app, DeviceVersion.AUTO, LaunchMode.ANDROID_DEFAULT);
        assertEquals(DeviceVersion.CONSUMER_VERSION_1, XDeviceApi.sDeviceVersion);
        XDeviceApi.exit();
    }
}
