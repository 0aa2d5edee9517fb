/*
 * Carries a controller position as x, y and z floats on top of the base ControllerEvent data, in a
 * form Android can pass as a Parcelable. Writing and reading both hand the superclass its part
 * first and then the three floats in x, y, z order, so both methods must keep the same order.
 * CREATOR rebuilds instances through the Parcel constructor, and copyFrom fills an existing
 * instance from another of the same type.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Event describing the 3D position of the controller. */
public final class ControllerPositionEvent extends ControllerEvent {
  /** X displacement from origin. */
  public float x;
  /** Y displacement from origin. */
  public float y;

  /**
   * Z displacement from origin.
   */
  public float z;

      /**
       * Leaves every coordinate at 0, so isZeroPoint returns true until a value is set.
       */
      public ControllerPositionEvent() {}

      public ControllerPositionEvent(final Parcel in) {
          readFromParcel(in);
      }

      @Override
      public int describeContents() {
          return 0;
      }

      @Override
      public void writeToParcel(final Parcel dest, final int flags) {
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
        // The 12 extra bytes are the three 4-byte floats written after the superclass data.
        return super.getByteSize() + 12;
      }

      @Override
      public void copyFrom(ControllerEvent other) {
        // A null argument also fails this instanceof test, so it throws here before any field
        // changes.
        if (!(other instanceof ControllerPositionEvent)) {
          throw new IllegalStateException("Cannot copy ControllerPositionEvent from non-ControllerPositionEvent instance.");
        }
        super.copyFrom(other);

        ControllerPositionEvent ori = (ControllerPositionEvent) other;
        this.x = ori.x;
        this.y = ori.y;
        this.z = ori.z;
      }

      public static final Parcelable.Creator<ControllerPositionEvent> CREATOR =
            new Parcelable.Creator<ControllerPositionEvent>() {
                @Override
                public ControllerPositionEvent createFromParcel(final Parcel in) {
                    return new ControllerPositionEvent(in);
                }

                @Override
                public ControllerPositionEvent[] newArray(final int size) {
                    return new ControllerPositionEvent[size];
                }
            };

            public final boolean isZeroPoint() {
              // Exact comparison: 0.0001f counts as nonzero, while -0.0f equals 0 and counts as
              // zero.
              return x == 0 && y == 0 && z == 0;
            }
}
