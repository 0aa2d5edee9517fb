/*
 * Tests the input readers' static helpers, and checks that PositionalTracking, CalibrationEvent
 * and DecoderEvent answer from data pushed through XDeviceApi and DeviceConnection. exit runs
 * before each test so no earlier buffers remain.
 */
package com.beldetia.input;

import static com.beldetia.input.ControllerInput.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldetia.hardware.DeviceConnection;
import com.beldetia.sdk.XDeviceApi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The readers' own rules and their answers from the native runtime's data. */
@RunWith(RobolectricTestRunner.class)
public class InputReadersTest {

    @Before
    public void clearRuntime() {
        XDeviceApi.exit();
    }

    @Test
    public void controllerInputStringAndRanges() {
        ControllerInput input = new ControllerInput(-1, "pad");
        input.mState.buttons = BUTTON_LEFT_THUMB | BUTTON_A | BUTTON_RIGHT_THUMB_UP;
        assertTrue(input.toString(), input.toString().contains("\tbuttons=LEFT_THUMB|A\r\n"));
        assertEquals("DPAD_UP|LEFT_THUMB_RIGHT", getButtonString(BUTTON_DPAD_UP | BUTTON_LEFT_THUMB_RIGHT));
        assertEquals("NONE", getButtonString(BUTTON_RIGHT_THUMB_UP | BUTTON_RIGHT_THUMB_RIGHT));
        // These cases follow the lowest set bit: 0x300 has bits 8 and 9 and gives 8, the sign bit
        // gives 31, and no bits give -1.
        assertEquals(8, maskToLayer(0x300));
        assertEquals(-1, maskToLayer(0));
        assertEquals(0, maskToLayer(BUTTON_ANY));
        assertEquals(31, maskToLayer(0x80000000));
        input.mState.axes[AXIS_RIGHT_THUMB_Y] = 1;
        assertEquals(1, input.getAxis(AXIS_RIGHT_THUMB_Y), 0);
        // Indices below 0 or at AXIS_MAX read as 0 instead of throwing.
        assertEquals(0, input.getAxis(-1), 0);
        assertEquals(0, input.getAxis(AXIS_MAX), 0);
    }

    @Test
    public void positionalTrackingReadsANodeFromItsSlot() {
        int hawk = XDeviceApi.getInputDeviceHandle("XHawk-0");
        // Two nodes, ids 5 and 2, take slots 0 and 1 with three floats each: node 5's x is 1, node
        // 2's z is 6, and flat data[4] is 5.
        DeviceConnection.internalUpdateTrackingResult(hawk, 2, new int[] {5, 2}, new float[] {1, 2, 3, 4, 5, 6});
        PositionalTracking tracking = new PositionalTracking(hawk);
        assertEquals(1, tracking.getPositionX(5), 0);
        assertEquals(6, tracking.getPositionZ(2), 0);
        assertEquals(5, tracking.getState(null).data[4], 0);
    }

    @Test
    public void calibrationAndDecoderEventsAnswerFromTheirData() {
        assertNull(CalibrationEvent.get(0));
        byte[] layout = new byte[44]; // decoded state: position 500, 0, -250 mm
        // Little-endian shorts at bytes 36 and 40; in metres, 500 mm gives 0.5 and -250 mm gives
        // -0.25, the expected center after the recenter message.
        ByteBuffer.wrap(layout).order(ByteOrder.LITTLE_ENDIAN).putShort(36, (short) 500).putShort(40, (short) -250);
        XDeviceApi.updateInputBuffer(0, layout, 0, layout.length);
        XDeviceApi.sendRecenterMessage(0, 30, 0);
        assertArrayEquals(new float[] {.5f, 0, -.25f}, CalibrationEvent.get(0).center, 0);

        DecoderEvent decoder = new DecoderEvent();
        assertTrue(decoder.setHmdRotationRawData(7, new double[] {0, 0, 0, 1}, new double[3],
                new double[3], new double[3], new double[3]));
        // The quaternion (0, .7071, 0, .7071) is a 90-degree turn about y.
        DecoderEvent.RecenterEvent recenter = decoder.getRecenterEvent(42, new float[] {0, .70710677f, 0, .70710677f});
        assertEquals(42, recenter.timestamp);
        assertEquals(60, recenter.yaw, 1e-3); // 90 degrees less the recenter yaw 30
        assertEquals(0, recenter.predictEnable);
        assertNull(decoder.getPredictionEvent(1, 0)); // no tracking result yet
    }
}
