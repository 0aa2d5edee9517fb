/*
 * Carries one three-axis acceleration sample between processes as a Parcelable, adding three
 * floats after the controller id and timestamp that ControllerEvent parcels. The parcel holds no
 * field names, so writeToParcel and readFromParcel must keep the same x, y, z order. getByteSize
 * adds the floats' bytes to the base size. copyFrom lets ControllerEventPacket reset and refill
 * one preallocated instance per slot instead of allocating new events.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Accelerometer sample, in m/s^2 along the controller axes. */
public final class ControllerAccelEvent extends ControllerEvent {
  /** X acceleration. */
  public float x;
  /** Y acceleration. */
  public float y;
  /** Z acceleration. */
  public float z;

      public ControllerAccelEvent() {}

      /**
       * Fills the new object straight from the parcel, which must be positioned at the start of an
       * accel event's base fields.
       */
      public ControllerAccelEvent(final Parcel in) {
          readFromParcel(in);
      }

      @Override
      public int describeContents() {
          return 0;
      }

      @Override
      public void writeToParcel(final Parcel dest, final int flags) {
          // Superclass fields first; readFromParcel reads in the same order.
          super.writeToParcel(dest, flags);
          dest.writeFloat(x);
          dest.writeFloat(y);
          dest.writeFloat(z);
      }

      @Override
      public void readFromParcel(final Parcel in) {
          super.readFromParcel(in);
          this.x = in.readFloat();
          this.y = in.readFloat();
          this.z = in.readFloat();
      }

      @Override
      public int getByteSize() {
        // Three 4-byte floats give 12; with the base 4 + 8 bytes, a full accel event is 24 bytes.
        return super.getByteSize() + 12;
      }

      @Override
      public void copyFrom(ControllerEvent other) {
        // Type check first, so a failed copy leaves this event unchanged.
        if (!(other instanceof ControllerAccelEvent)) {
          throw new IllegalStateException("Cannot copy ControllerAccelEvent from non-ControllerAccelEvent instance.");
        }
        // Base fields go through the base class, so controllerId and timestamp follow the source
        // too.
        super.copyFrom(other);

        ControllerAccelEvent o = (ControllerAccelEvent) other;
        this.x = o.x;
        this.y = o.y;
        this.z = o.z;
      }

      /**
       * Parcel rebuilds events through this; createFromParcel delegates to the Parcel constructor.
       */
      public static final Parcelable.Creator<ControllerAccelEvent> CREATOR =
            new Parcelable.Creator<ControllerAccelEvent>() {
                @Override
                public ControllerAccelEvent createFromParcel(final Parcel in) {
                    return new ControllerAccelEvent(in);
                }

                @Override
                public ControllerAccelEvent[] newArray(final int size) {
                    return new ControllerAccelEvent[size];
                }
            };
}
