/*
 * Checks the names that ControllerStates gives to state values, and ControllerPositionEvent's
 * Parcelable round trip and copyFrom. The event is written into a Parcel, rewound, read back and
 * then copied; copying from a plain ControllerEvent must throw.
 */
package com.beldetia.vr.vrcore.controller.api;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerEventsTest {
    @Test
    public void statesNameThemselvesAndPositionEventsCrossParcelsAndCopy() {
        assertEquals("DISCONNECTED", ControllerStates.toString(ControllerStates.DISCONNECTED));
        assertEquals("CONNECTED", ControllerStates.toString(ControllerStates.CONNECTED));
        // An unknown state value gives a fallback string that contains the value 7.
        assertEquals("39[UNKNOWN CONTROLLER STATE: 7]", ControllerStates.toString(7));

        ControllerPositionEvent sent = new ControllerPositionEvent();
        sent.controllerId = 1;
        sent.timestamp = 123456789012L;
        sent.x = 0.5f;
        sent.y = -1.25f;
        sent.z = 2f;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(sent, 0);
        // Rewinds the parcel so the read starts at the event that was just written.
        parcel.setDataPosition(0);
        ControllerPositionEvent got = parcel.readParcelable(ControllerPositionEvent.class.getClassLoader(), ControllerPositionEvent.class);
        parcel.recycle();
        assertEquals(1, got.controllerId);
        assertEquals(123456789012L, got.timestamp);
        assertArrayEquals(new float[] {0.5f, -1.25f, 2f}, new float[] {got.x, got.y, got.z}, 0);

        ControllerPositionEvent copy = new ControllerPositionEvent();
        copy.copyFrom(got);
        assertEquals(123456789012L, copy.timestamp);
        assertEquals(-1.25f, copy.y, 0);
        ControllerEvent other = new ControllerEvent();
        other.controllerId = 9;
        // copyFrom rejects a source that is not a position event, and controllerId stays 1, so the
        // check runs before any field is copied.
        assertThrows(IllegalStateException.class, () -> copy.copyFrom(other));
        assertEquals(1, copy.controllerId);
    }
}
