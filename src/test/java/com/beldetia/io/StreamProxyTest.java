/*
 * Tests StreamProxy in front of a UsbStream. The hawk connection's stream is swapped for a proxy
 * whose read listener records each buffer and thread and then passes the read on to the
 * connection, and a detach broadcast ends the dispatch thread. The second test starts and ends the
 * dispatch loop repeatedly. tearDown resets the static sDeviceVersion that the first test sets
 * directly.
 */
package com.beldetia.io;

import static com.beldetia.io.usb.JavaUsbStreamTest.await;
import static com.beldetia.io.usb.JavaUsbStreamTest.device;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.beldetia.hardware.DeviceConnection;
import com.beldetia.hardware.DeviceManager;
import com.beldetia.io.decoders.XHawkDecoder;
import com.beldetia.io.usb.JavaUsbStreamTest;
import com.beldetia.io.usb.UsbManager2;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.XDeviceApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {
    @After
    public void tearDown() {
        XDeviceApi.sDeviceVersion = DeviceVersion.UNKNOWN;
    }

    @Test
    public void proxiedUsbStreamIsPreInitedAndItsReadsDispatchedAsCopies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A shadow USB device with vendor 0x1F3B and product 0x10F2, added with permission
        // granted.
        UsbDevice d = device(JavaUsbStreamTest.A, 0x1F3B, 0x10F2);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, true);
        // Clears the static UsbManager2.main and stops JavaUsbStreamTest's blob loop so state from
        // that test doesn't carry over.
        UsbManager2.main = null;
        JavaUsbStreamTest.stopBlobLoop();
        XDeviceApi.sDeviceVersion = DeviceVersion.CONSUMER_VERSION_1;
        DeviceManager manager = new DeviceManager(app);
        // For CONSUMER_VERSION_1 the fourth device is the hawk with a UsbStream, as
        // DeviceVersionsTest checks.
        manager.onPluginInited();
        final DeviceConnection hawk = manager.getDevices()[3];
        final UsbStream usb = (UsbStream) hawk.stream;
        StreamProxy proxy = new StreamProxy(usb);
        // The proxy replaces the stream before start, so start opens the proxy rather than the
        // bare stream.
        hawk.setStream(proxy);
        final List<byte[]> reads = new ArrayList<>();
        final List<String> threads = new ArrayList<>();
        proxy.setOnStreamReadListener(new IStreamReadListener() {
            public void onStreamRead(IStreamable stream) {
                BufferPointer bp = new BufferPointer();
                stream.getReadBuffer(bp);
                reads.add(bp.buffer);
                threads.add(Thread.currentThread().getName());
                // Passing the read on lets the connection decode it; the await on XHawkDecoder
                // below depends on this.
                hawk.onStreamRead(stream);
            }

            public void onStreamRead(int channel, IStreamable stream) {
            }
        });

        manager.start();
        assertTrue(proxy.isOpen());
        // After start, the proxy is open and the hawk reports state 3.
        assertEquals(3, XDeviceApi.getInt(hawk.pluginHandle, 2004, -1));
        byte[] data = new byte[64];
        data[0] = 7;
        UsbDeviceConnection connection = (UsbDeviceConnection) get(usb, "mConnection");
        // Waits for the stream's read thread so the 64 incoming bytes are consumed once written.
        await(() -> get(usb, "mReadThread") != null);
        shadowOf(connection).writeIncomingData(data);
        await(() -> hawk.decoder instanceof XHawkDecoder);
        assertEquals("StreamProxy Dispatch Thread", threads.get(0));
        assertArrayEquals(data, reads.get(0));
        // The listener gets equal content in a different array from the stream's mBufferRead.
        assertNotSame(get(usb, "mBufferRead"), reads.get(0));

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
        // Idling the main looper delivers the detach broadcast; afterwards the state is 0 and the
        // dispatch thread is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, XDeviceApi.getInt(hawk.pluginHandle, 2004, -1));
        assertNull(proxy.mDispatchThread);
        manager.stop();
    }

    @Test
    public void aStateChangeBeforeTheDispatchLoopBeginsEndsIt() throws Exception {
        // The wrapped stream is null; each round sends state 3 then -2, so the end can arrive
        // before the dispatch loop runs, and the await needs every dispatch thread gone.
        StreamProxy proxy = new StreamProxy(null);
        proxy.setOnStreamStateChangedListener((stream, state) -> { });
        for (int i = 0; i < 20; i++) {
            proxy.onStreamStateChanged(proxy, 3);
            proxy.onStreamStateChanged(proxy, -2);
        }
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("StreamProxy Dispatch Thread")));
    }

    /**
     * Walks up superclasses until one declares the field; if none does, c becomes null and the
     * NullPointerException leaves the loop.
     */
    static Object get(Object o, String field) {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            try {
                java.lang.reflect.Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // in a superclass
            }
    }
}
