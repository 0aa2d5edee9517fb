/*
 * Tests MirageApi against a bound in-process MirageService and against concurrent callers, checks
 * what unbinding does, and checks the answers given before any binding. setUp replaces the
 * MirageClient singleton, clears the context provider's activity and installs a listener that
 * records its last value and its call count. It also uses reflection to reset static state left by
 * earlier tests. tearDown exits XDeviceApi and restores the auto-connect settings. initBound is
 * the shared start: the host binding from HostExample, then init, then idling the main looper so
 * the connection is delivered.
 */
package com.renravio.mirageapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.beldetia.hardware.DeviceConnection;
import com.beldetia.input.CalibrationEvent;
import com.beldetia.io.ble.AutoConnectState;
import com.beldetia.io.ble.BleAutoConnectDIS01;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;
import com.renravio.mirageapi.model.ControllerState;
import com.renravio.mirageapi.model.TrackerState;
import com.renravio.mirageapi.model.Vector3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class MirageApiTest {
    /**
     * heard[0] keeps the last value given to onServiceConnected and heard[1] counts the calls, so
     * a test can tell no call apart from a call with value 0.
     */
    private final int[] heard = {0, 0};

    @Before
    public void setUp() throws Exception {
        // A fresh MirageClient, so a client left bound by an earlier test does not answer here.
        MirageClient.instance = new MirageClient();
        ContextProvider.setActivity(null);
        MirageApi.setListener(new MirageListener() {
            @Override
            public void onServiceConnected(int value) {
                heard[0] = value;
                heard[1]++;
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        // Statics earlier tests may leave: the log file instance and name, the auto-connect
        // manager's context and receiver registered on it.
        reset(LogCatHelper.class, "instance", null);
        LogCatHelper.setFileName(null);
        AutoConnectState.reset();
    }

    /**
     * Writes a static field by reflection, and a null value clears it; only static fields work,
     * because the target object passed to set is null.
     */
    static void reset(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void tearDown() {
        XDeviceApi.exit();
        // These statics outlive the test that changes them, so they are set back to one device and
        // pairing off after every test.
        BleAutoConnectDIS01.setDeviceMax(1);
        BleAutoConnectDIS01.setPairingMode(false);
    }

    private Activity initBound() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HostExample.bindMirageService(activity.getApplication());
        // init answers 1 at once, but the connection only arrives once the looper is idled.
        assertEquals(1, MirageApi.init(activity, DeviceVersion.XIM_RD06.getValue(), LaunchMode.ANDROID_DEFAULT.getValue()));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void callsAnswerThroughBoundService() {
        Activity activity = initBound();
        assertEquals(1, heard[0]);
        // isClient stays false even though the service is bound.
        assertFalse(MirageClient.instance.isClient());
        assertEquals(DeviceVersion.XIM_RD06, XDeviceApi.sDeviceVersion);

        int h = MirageApi.getInputDeviceHandle("XCobra-1");
        int hawk = MirageApi.getInputDeviceHandle("XHawk-0");
        // In this setup XCobra-1 maps to handle 1.
        assertEquals(1, h);
        // A value set under a key on a handle reads back through the matching getter with the same
        // key.
        MirageApi.setInt(h, 5000, 7);
        MirageApi.setFloat(h, 5001, 2.5f);
        MirageApi.setBool(h, 5002, true);
        MirageApi.setString(h, 5003, "abc");
        assertEquals(7, MirageApi.getInt(h, 5000, 0));
        assertEquals(2.5f, MirageApi.getFloat(h, 5001, 0), 0);
        assertTrue(MirageApi.getBool(h, 5002, false));
        assertEquals("abc", MirageApi.getString(h, 5003, ""));

        // A decoded state (buttons 5, position 0.1, 0.2, 0.3), committed again by updateInputState.
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 5);
        // The three position shorts at offsets 36, 38 and 40 decode as thousandths, so 100, 200
        // and 300 become 0.1, 0.2 and 0.3; the int 5 at offset 0 gives the buttons.
        b.putShort(36, (short) 100).putShort(38, (short) 200).putShort(40, (short) 300);
        XDeviceApi.updateInputBuffer(h, b.array(), 0, 44);
        assertEquals(0, MirageApi.updateInputState(h));
        ControllerState cs = new ControllerState();
        assertEquals(0, MirageApi.getInputState(h, cs));
        assertEquals(5, cs.buttons);
        // Two commits, the buffer update and updateInputState, give frameCount 2.
        assertEquals(2, cs.frameCount);
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f}, cs.position, 1e-6f);

        float[] data = new float[24];
        data[0] = 3;
        data[3] = 5;
        // Two tracked nodes with ids 3 and 5; node positions lie three floats apart, so data[0] is
        // node 3's x and data[3] is node 5's x.
        DeviceConnection.internalUpdateTrackingResult(hawk, 2, new int[]{3, 5}, data);
        TrackerState ts = new TrackerState();
        assertEquals(0, MirageApi.getInputState(hawk, ts));
        assertEquals(2, ts.count);
        assertEquals(5, ts.id[1]);
        Vector3 v = new Vector3();
        // Looks a node up by id: id 5 is found, which gives the result 1, and its x of 5 is
        // written into v.
        assertEquals(1, MirageApi.getNodePosition(hawk, 0, 5, v));
        assertEquals(5, v.x, 0);
        Vector3 n3 = new Vector3(), n5 = new Vector3();
        ControllerState c1 = new ControllerState();
        // One call fills the first controller's state and the positions of nodes 3 and 5, whose x
        // values 3 and 5 come from the tracking data above.
        assertEquals(11, MirageApi.getAllState(c1, n3, n5));
        assertEquals(5, c1.buttons);
        assertEquals(3, n3.x, 0);
        assertEquals(5, n5.x, 0);

        assertEquals(0, MirageApi.sendMessage(h, 99, 1, 2));
        // An ordinary message leaves no calibration for the handle; the recenter message below
        // creates one.
        assertNull(CalibrationEvent.get(h));
        assertEquals(0, MirageApi.sendRecenterMessage(h, 0, 0));
        // The recenter center's y is 0.2, the same as the position y decoded above.
        assertEquals(0.2f, CalibrationEvent.get(h).center[1], 1e-6f);
        // The first and third pose arguments read back on the tracker under keys 3001 and 3003.
        MirageApi.setTrackerPose(hawk, 1.7f, 1.2f, 10f);
        assertEquals(1.7f, MirageApi.getFloat(hawk, 3001, 0), 0);
        assertEquals(10f, MirageApi.getFloat(hawk, 3003, 0), 0);

        MirageApi.setControllerCount(2);
        assertEquals(2, MirageApi.getControllerCount());
        MirageApi.setControllerPairingMode(true);
        MirageApi.saveBrightness(0.4f);
        assertEquals(0.4f, MirageApi.getBrightness(), 0);
        MirageApi.putServiceInt("i", 3);
        MirageApi.putServiceFloat("f", 1.5f);
        MirageApi.putServiceBool("b", true);
        MirageApi.putServiceString("s", "x");
        assertEquals(3, MirageApi.getServiceInt("i", 9));
        assertEquals(1.5f, MirageApi.getServiceFloat("f", 0), 0);
        assertTrue(MirageApi.getServiceBool("b", false));
        assertEquals("x", MirageApi.getServiceString("s"));
        // Missing or unparsable values give the default.
        assertEquals(9, MirageApi.getServiceInt("missing", 9));
        // The value under "s" is "x", which does not parse as a float, so the default 2 comes
        // back.
        assertEquals(2f, MirageApi.getServiceFloat("s", 2f), 0);

        MirageApi.logToFile();
        File dir = new File(Environment.getExternalStorageDirectory(), "Beldetia/TraceLog/" + activity.getPackageName());
        // Log files go under external storage in Beldetia/TraceLog/<package>, and their names
        // start with the device version.
        assertTrue(dir.list()[0].startsWith("Device_XIM_RD06_"));

        MirageApi.onPause();
        MirageApi.onResume();
        // A repeated init with a live connection tells the listener at once.
        heard[0] = 0;
        // There is no idle between init and the check, so with a live connection the listener is
        // called during init itself.
        MirageApi.init(activity, DeviceVersion.XIM_RD06.getValue(), LaunchMode.ANDROID_DEFAULT.getValue());
        assertEquals(1, heard[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // Counted after the repeated init, so the drop after exit is measured against the current
        // set of bindings.
        int bound = shadowOf(activity.getApplication()).getBoundServiceConnections().size();
        assertEquals(0, MirageApi.exit());
        // exit returns 0 and sets XDeviceApi's device manager to null.
        assertNull(XDeviceApi.sDeviceManager);
        // Exit ends the activity's binding.
        assertEquals(bound - 1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void clientsOnSeveralBinderThreadsGetTheirOwnAnswers() throws Exception {
        initBound();
        int hawk = MirageApi.getInputDeviceHandle("XHawk-0");
        DeviceConnection.internalUpdateTrackingResult(hawk, 2, new int[]{3, 5}, new float[]{3, 0, 0, 5, 0, 0});
        final boolean[] wrong = {false};
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            // Each thread asks for its own node, 3 or 5, and flags any answer carrying the other
            // node's x, which would mean a reply reached the wrong thread.
            final int node = t == 0 ? 3 : 5;
            threads[t] = new Thread(() -> {
                Vector3 v = new Vector3();
                for (int i = 0; i < 20000; i++) {
                    MirageApi.getNodePosition(hawk, 0, node, v);
                    wrong[0] |= v.x != node;
                    // Keys combine the node and the index, so the two threads never write the same
                    // key, and all 40,000 writes must survive.
                    MirageApi.putServiceInt(node + "-" + i, i);
                }
            });
            threads[t].start();
        }
        // join also makes the threads' writes to wrong visible to this thread before it is
        // checked.
        for (Thread thread : threads) thread.join();
        assertFalse(wrong[0]);
        for (int i = 0; i < 20000; i++) {
            assertEquals(i, MirageApi.getServiceInt("3-" + i, -1));
            assertEquals(i, MirageApi.getServiceInt("5-" + i, -1));
        }
    }

    @Test
    public void unbindingLastClientExits() {
        initBound();
        assertNotNull(XDeviceApi.sDeviceManager);
        // Unbinding the only client runs exit, so the device manager is gone afterwards.
        ContextProvider.getService().onUnbind(new Intent());
        assertNull(XDeviceApi.sDeviceManager);
    }

    @Test
    public void notAliveAnswersBeforeBinding() {
        ControllerState cs = new ControllerState();
        Vector3 v = new Vector3();
        // Before init, handles are 0, and getInt, getFloat, getBool and getString ignore their
        // defaults and give 0, 0, false and "".
        assertEquals(0, MirageApi.getInputDeviceHandle("XCobra-0"));
        assertEquals(0, MirageApi.getInt(0, 2004, 5));
        assertEquals(0, MirageApi.getFloat(0, 3001, 5), 0);
        assertFalse(MirageApi.getBool(0, 1012, true));
        assertEquals("", MirageApi.getString(0, 4010, "d"));
        assertEquals(0, MirageApi.getInputState(0, cs));
        assertEquals(0, MirageApi.getNodePosition(0, 0, 3, v));
        assertEquals(0, MirageApi.getAllState(cs, v, v));
        assertEquals(0, MirageApi.sendMessage(0, 5, 1, 0));
        assertEquals(0, MirageApi.getControllerCount());
        assertEquals(0, MirageApi.getBrightness(), 0);
        // getServiceInt and getServiceFloat still return their defaults, unlike getServiceBool,
        // which gives false, and getServiceString, which gives "".
        assertEquals(4, MirageApi.getServiceInt("k", 4));
        assertEquals(4f, MirageApi.getServiceFloat("k", 4f), 0);
        assertFalse(MirageApi.getServiceBool("k", true));
        assertEquals("", MirageApi.getServiceString("k"));
        assertFalse(MirageClient.instance.isClient());
        assertEquals(0, MirageApi.exit());
        // heard[1] is 0 because exit without init never called the listener.
        assertEquals(0, heard[1]);
    }
}
