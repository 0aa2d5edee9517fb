/*
 * Carries one three-axis angular-velocity sample as a Parcelable controller event, adding three
 * floats after the base controller id and timestamp. With no field names in the parcel,
 * readFromParcel must read x, y, z in the order writeToParcel writes them. getByteSize adds the
 * floats' bytes to the base size. copyFrom lets a packet reset and refill a preallocated gyro
 * event in place.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Gyroscope sample, in rad/s about the controller axes. */
public final class ControllerGyroEvent extends ControllerEvent {
  /** Angular velocity about X. */
  public float x;
  /** Angular velocity about Y. */
  public float y;
  /** Angular velocity about Z. */
  public float z;

      public ControllerGyroEvent() {}

      public ControllerGyroEvent(final Parcel in) {
          // The parcel must be positioned at the start of a gyro event's base fields.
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
        // Three 4-byte floats give 12; with the base 12 bytes, a full gyro event is 24.
        return super.getByteSize() + 12;
      }

      @Override
      public void copyFrom(ControllerEvent other) {
        // Type check first, so a failed copy leaves this event unchanged.
        if (!(other instanceof ControllerGyroEvent)) {
          throw new IllegalStateException("Cannot copy ControllerGyroEvent from non-ControllerGyroEvent instance.");
        }
        // Base fields are copied by the base class first, then the three axes here.
        super.copyFrom(other);

        ControllerGyroEvent o = (ControllerGyroEvent) other;
        this.x = o.x;
        this.y = o.y;
        this.z = o.z;
      }

      /**
       * createFromParcel delegates to the Parcel constructor.
       */
      public static final Parcelable.Creator<ControllerGyroEvent> CREATOR =
            new Parcelable.Creator<ControllerGyroEvent>() {
                @Override
                public ControllerGyroEvent createFromParcel(final Parcel in) {
                    return new ControllerGyroEvent(in);
                }

                @Override
                public ControllerGyroEvent[] newArray(final int size) {
                    return new ControllerGyroEvent[size];
                }
            };
}
