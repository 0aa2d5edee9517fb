/*
 * Carries a controller orientation as four quaternion floats, parceled after the base controller
 * id and timestamp in the order qx, qy, qz, qw. The parcel carries no names, so writeToParcel and
 * readFromParcel must keep that order. getByteSize adds 16 bytes for the four floats, and copyFrom
 * copies only from another orientation event. No method here normalizes the quaternion, and a
 * default-constructed event is all zeros rather than the identity rotation (0, 0, 0, 1).
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Controller orientation as a unit quaternion. */
public final class ControllerOrientationEvent extends ControllerEvent {
  /** Quaternion x. */
  public float qx;
  /** Quaternion y. */
  public float qy;
  /** Quaternion z. */
  public float qz;
  /** Quaternion w. */
  public float qw;

      public ControllerOrientationEvent() {}

      public ControllerOrientationEvent(final Parcel in) {
          // The parcel must be positioned at an orientation event's base fields.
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
          dest.writeFloat(qx);
          dest.writeFloat(qy);
          dest.writeFloat(qz);
          dest.writeFloat(qw);
      }

      @Override
      public void readFromParcel(final Parcel in) {
          super.readFromParcel(in);
          this.qx = in.readFloat();
          this.qy = in.readFloat();
          this.qz = in.readFloat();
          this.qw = in.readFloat();
      }

      @Override
      public int getByteSize() {
        // Four 4-byte floats give 16; with the base 12 bytes, a full event is 28.
        return super.getByteSize() + 16;
      }

      @Override
      public void copyFrom(ControllerEvent other) {
        // Type check first, so a failed copy leaves this event unchanged.
        if (!(other instanceof ControllerOrientationEvent)) {
          throw new IllegalStateException("Cannot copy ControllerOrientationEvent from non-ControllerOrientationEvent instance.");
        }
        // Base fields first, so controllerId and timestamp follow the source as well.
        super.copyFrom(other);

        ControllerOrientationEvent o = (ControllerOrientationEvent) other;
        this.qx = o.qx;
        this.qy = o.qy;
        this.qz = o.qz;
        this.qw = o.qw;
      }

      /**
       * createFromParcel delegates to the Parcel constructor.
       */
      public static final Parcelable.Creator<ControllerOrientationEvent> CREATOR =
            new Parcelable.Creator<ControllerOrientationEvent>() {
                @Override
                public ControllerOrientationEvent createFromParcel(final Parcel in) {
                    return new ControllerOrientationEvent(in);
                }

                @Override
                public ControllerOrientationEvent[] newArray(final int size) {
                    return new ControllerOrientationEvent[size];
                }
            };
}
