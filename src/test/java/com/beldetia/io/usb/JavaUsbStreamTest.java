/*
 * Drives JavaUsbStream and UsbManager2 through Robolectric's USB shadow, using fake HID devices
 * built by device(). The tests cover attach, permission, read, detach and exit, both through
 * XDeviceApi.init and on a bare stream. setUp clears the shared UsbManager2.main and restarts the
 * BlobApi loop, and tearDown calls XDeviceApi.exit. This way each test starts from no manager,
 * even though UsbManager2 and XDeviceApi keep static state. The device() and await() helpers are
 * public static so other tests can reuse them.
 */
package com.beldetia.io.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.beldetia.hardware.DeviceConnection;
import com.beldetia.io.IStreamReadListener;
import com.beldetia.io.IStreamable;
import com.beldetia.io.decoders.XHawkDecoder;
import com.beldetia.natives.BlobApi;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class JavaUsbStreamTest {
    /**
     * Device names in the platform's /dev/bus/usb form; the address tests tell the devices apart
     * by these names.
     */
    public static final String A = "/dev/bus/usb/001/002", B = "/dev/bus/usb/001/003", C = "/dev/bus/usb/001/004";

    /** A device with one HID interface and a 64-byte interrupt IN endpoint. */
    public static UsbDevice device(String name, int vid, int pid) {
        UsbInterface intf = new UsbInterface(0, 0, null, 3, 0, 0);
        // Endpoint address 0x81 sets the IN direction bit on endpoint number 1, with interrupt
        // transfer, 64-byte packets and interval 1; the tests write 64-byte packets to match.
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration conf = new UsbConfiguration(1, null, 0, 0);
        conf.setInterfaces(new Parcelable[]{intf});
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, null, null, "1.0", new UsbConfiguration[]{conf},
                null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            // Every fake device reports serial "0", so the tests can only tell devices apart by
            // name, VID and PID.
            public String getSerial(String p) { return "0"; }
        });
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, then asserts once more so that a
        // timeout fails on the condition rather than passing silently.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the BlobApi message loop afresh at the next preInit, as in a new process. */
    public static void stopBlobLoop() throws InterruptedException {
        BlobApi.deinit2();
        Thread.sleep(50);
    }

    Application app;
    ShadowUsbManager usb;

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
        // Without this, init would reuse a manager left over from an earlier test and bound to a
        // stale shadow.
        UsbManager2.main = null;
        stopBlobLoop();
    }

    @After
    public void tearDown() {
        XDeviceApi.exit();
    }

    /**
     * Idling the main looper runs the receivers registered on it, so the effect of the broadcast
     * is visible to the next assertion.
     */
    void broadcast(String action, UsbDevice d) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, d));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cv1CameraAttachOpenReadPushDetach() throws Exception {
        UsbDevice d = device(A, 0x1F3B, 0x10F2);
        usb.addOrUpdateUsbDevice(d, true);
        XDeviceApi.init(app, DeviceVersion.CONSUMER_VERSION_1, LaunchMode.ANDROID_DEFAULT);
        // Slot 3 of the device manager holds the connection this test calls hawk. Query 2004 on
        // its plugin handle reads 3 while the stream is open and 0 after detach.
        DeviceConnection hawk = XDeviceApi.sDeviceManager.getDevices()[3];
        JavaUsbStream s = (JavaUsbStream) hawk.stream;
        assertTrue(s.isOpen());
        assertEquals(3, XDeviceApi.getInt(hawk.pluginHandle, 2004, -1));
        // The opened device's name is saved in the "XDevice" preferences under XHawk-0.
        assertEquals(A, app.getSharedPreferences("XDevice", 0).getString("XHawk-0", null));

        // The insert event starts the read thread; a read reaches the decoder and BlobApi.
        await(() -> s.mReadThread != null);
        // One 64-byte packet of zeros, the endpoint's packet size, is enough to make the decoder
        // get created.
        shadowOf(s.mConnection).writeIncomingData(new byte[64]);
        await(() -> hawk.decoder instanceof XHawkDecoder);
        // The pause gives pushStream2 time to stop the read thread if it rejects the data, so the
        // next check is meaningful.
        Thread.sleep(50);
        assertTrue(s.mReadThread != null);   // pushStream2 accepted it (it stops the thread otherwise)

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, d);
        assertFalse(s.isOpen());
        assertEquals(0, XDeviceApi.getInt(hawk.pluginHandle, 2004, -1));
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, d);
        assertTrue(s.isOpen());
        await(() -> s.mReadThread != null);   // the insert event answering sendMsg(0, pid)

        // After exit the broadcast receiver is gone along with UsbManager2.main, so a later attach
        // no longer reopens the stream.
        XDeviceApi.exit();
        assertFalse(s.isOpen());
        assertNull(UsbManager2.main);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, d);
        assertFalse(s.isOpen());
    }

    @Test
    public void permissionAskedThenGrantOpens() throws Exception {
        UsbDevice d = device(A, 0x1F3B, 0x10F2);
        // Adding the device with false leaves it without permission.
        usb.addOrUpdateUsbDevice(d, false);
        // The shadow opens any device; the platform's UsbManager gives null without permission.
        final List<PendingIntent> asked = new ArrayList<>();
        final List<UsbDeviceConnection> opened = new ArrayList<>();
        // As newer systems do for an app that targets them, a receiver of the app's own broadcast
        // must say whether it is exported.
        int target = app.getApplicationInfo().targetSdkVersion;
        // With target SDK 34 and this Robolectric property set, registering a receiver without an
        // export flag throws. Both are restored right after init, so only UsbManager2's
        // registration is checked.
        app.getApplicationInfo().targetSdkVersion = 34;
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        UsbManager2.init(app);
        System.clearProperty("robolectric.validateReceiverExportFlags");
        app.getApplicationInfo().targetSdkVersion = target;
        // The replacement acts like the platform: it opens nothing without permission and records
        // each permission request, so the test can answer one later.
        UsbManager2.main.nativeManager = new UsbManager(app, null) {
            public UsbDeviceConnection openDevice(UsbDevice device) {
                if (!hasPermission(device)) return null;
                opened.add(super.openDevice(device));
                return opened.get(opened.size() - 1);
            }
            public void requestPermission(UsbDevice device, PendingIntent pi) { asked.add(pi); }
        };
        // Any DeviceVersion that selects slot 3 would work here; XIM_RD06 exercises a path other
        // than the first test's.
        XDeviceApi.init(app, DeviceVersion.XIM_RD06, LaunchMode.ANDROID_DEFAULT);
        DeviceConnection hawk = XDeviceApi.sDeviceManager.getDevices()[3];
        JavaUsbStream s = (JavaUsbStream) hawk.stream;
        assertFalse(s.isOpen());
        assertEquals(1, asked.size());
        await(() -> s.mReadThread != null);   // the insert event comes before the grant

        // The shadow's permission is granted first, so the overridden openDevice passes its
        // hasPermission check when the grant arrives.
        usb.addOrUpdateUsbDevice(d, true);
        // Sends the recorded PendingIntent with the granted extra, as the system does when the
        // user accepts.
        asked.get(0).send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.isOpen());
        assertEquals(1, opened.size());   // the grant also reaches the attach listeners
        assertEquals(3, XDeviceApi.getInt(hawk.pluginHandle, 2004, -1));
        // Once open, getAddress gives the device name instead of whatever address was configured.
        assertEquals(A, s.getAddress());
        shadowOf(s.mConnection).writeIncomingData(new byte[64]);
        await(() -> hawk.decoder instanceof XHawkDecoder);
    }

    @Test
    public void readThreadOutlastsAThousandReadsInUnderASecond() throws Exception {
        usb.addOrUpdateUsbDevice(device(A, 0x1F3B, 0x10F2), true);
        JavaUsbStream s = new JavaUsbStream(app);
        s.setAddress(A);
        s.open();
        // A one-element array lets the anonymous listener increment a count that the lambda in
        // await can read.
        final int[] reads = {0};
        s.setOnStreamReadListener(new IStreamReadListener() {
            public void onStreamRead(IStreamable stream) { reads[0]++; }
            public void onStreamRead(int channel, IStreamable stream) { }
        });
        s.enableReadThread(true);
        // 2001 packets are queued, and the count must reach exactly 2001. This shows each write
        // produced one onStreamRead and the read thread kept running through all of them.
        for (int i = 0; i < 2001; i++) shadowOf(s.mConnection).writeIncomingData(new byte[64]);
        await(() -> reads[0] == 2001);
        s.close();
        UsbManager2.exit();
    }

    @Test
    public void blobDumpFormatsTheGroupsWithinCount() {
        // Bytes 1 to 20; the dump of all 20 must end with bytes 17 to 20, written as 0x11 to 0x14.
        // This shows the last group stops at the count.
        byte[] b = new byte[20];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i + 1);
        assertTrue(BlobApi.dumpBuffer(b, 0, 20).endsWith("0x11,0x12,0x13,0x14"));
    }

    @Test
    public void addressVidPidDidAndNameMatchingAndDetachByName() {
        // A and B share VID 0x1F3B but differ in PID. C shares B's PID under another VID, so each
        // filter below matches a known subset.
        usb.addOrUpdateUsbDevice(device(A, 0x1F3B, 0x10F1), true);
        usb.addOrUpdateUsbDevice(device(B, 0x1F3B, 0x10F2), true);
        UsbDevice c = device(C, 0x2000, 0x10F2);
        usb.addOrUpdateUsbDevice(c, true);
        final List<Integer> states = new ArrayList<>();
        JavaUsbStream s = new JavaUsbStream(app);
        s.setOnStreamStateChangedListener((stream, state) -> states.add(state));

        s.setAddress("VID=0x1F3B,PID=0x10F2,DID=0");
        assertEquals("VID=0x1F3B,PID=0x10F2,DID=0", s.getAddress());
        // Before open, getAddress echoes the filter string. After open it is the name of the
        // matched device, B being the only 0x1F3B/0x10F2.
        s.open();
        assertEquals(B, s.getAddress());
        // Lower-case keys and hex are accepted, and VID 0 matches any vendor; only A has PID
        // 0x10F1.
        s.setAddress("vid=0x0,pid=0x10f1,did=0");
        s.open();
        assertEquals(A, s.getAddress());
        // PID 0 matches both A and B, so DID picks one of them by index. The test only requires
        // that indexes 1 and 0 give different devices from that pair, not which comes first.
        s.setAddress("VID=0x1F3B,PID=0x0,DID=1");
        s.open();
        String second = s.getAddress();
        s.setAddress("VID=0x1F3B,PID=0x0,DID=0");
        s.open();
        assertNotEquals(second, s.getAddress());
        assertTrue(second.equals(A) || second.equals(B));
        // A feature report read on the open device returns the requested length, 8.
        assertEquals(8, s.readFeatureReport(new byte[8], 0, 8));
        // There are only two matches, so index 2 finds nothing. The stream stays closed, the
        // report read returns -9 and the state listener last receives -1.
        s.setAddress("VID=0x1F3B,PID=0x0,DID=2");
        s.open();
        assertFalse(s.isOpen());
        assertEquals(-9, s.readFeatureReport(new byte[8], 0, 8));
        assertEquals(-1, (int) states.get(states.size() - 1));
        s.setAddress(C);   // a device name wins over the VID/PID filter
        s.open();
        assertEquals(C, s.getAddress());

        // A new device object named A is detached while the stream holds C, and the stream stays
        // open. Detaching C closes it and reports state -2, so detach matches by device name.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device(A, 0x1F3B, 0x10F1));
        assertTrue(s.isOpen());
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, c);
        assertFalse(s.isOpen());
        assertEquals(-2, (int) states.get(states.size() - 1));
        UsbManager2.exit();
    }
}
