/*
 * Carries one touchpad sample as a Parcelable controller event: a finger index, an action code and
 * a position, appended after the base controller id and timestamp. The ACTION_ constants name the
 * action codes. Neither parceling nor copyFrom checks that action holds one of them, or that x and
 * y lie in 0..1. Both parceling methods use the same order, the two ints before the two floats.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Touchpad event; x and y are normalized to 0..1. */
public final class ControllerTouchEvent extends ControllerEvent {
  /**
   * Code 0 is also the action of a freshly constructed event, and of one reset by
   * ControllerEventPacket's add.
   */
  public static final int ACTION_NONE = 0;
  public static final int ACTION_DOWN = 1;
  public static final int ACTION_MOVE = 2;
  public static final int ACTION_UP = 3;

  /** Finger index, or negative for none. */
  public int fingerId;
  /** One of the ACTION_ constants. */
  public int action;
  /** Touch X position. */
  public float x;
  /** Touch Y position. */
  public float y;

      public ControllerTouchEvent() {}

      public ControllerTouchEvent(final Parcel in) {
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
          // fingerId and action are written before the floats; readFromParcel relies on that
          // order.
          dest.writeInt(fingerId);
          dest.writeInt(action);
          dest.writeFloat(x);
          dest.writeFloat(y);
      }

      @Override
      public void readFromParcel(final Parcel in) {
          super.readFromParcel(in);
          this.fingerId = in.readInt();
          this.action = in.readInt();
          this.x = in.readFloat();
          this.y = in.readFloat();
      }

      @Override
      public int getByteSize() {
        // Two ints and two floats at 4 bytes each; plus the base 12, a full event is 28 bytes.
        return super.getByteSize() + 16;
      }

      @Override
      public void copyFrom(ControllerEvent other) {
        // Type check first, so a failed copy leaves this event unchanged.
        if (!(other instanceof ControllerTouchEvent)) {
          throw new IllegalStateException("Cannot copy ControllerTouchEvent from non-ControllerTouchEvent instance.");
        }
        // Base fields go through the base class, then the four touch fields.
        super.copyFrom(other);

        ControllerTouchEvent o = (ControllerTouchEvent) other;
        this.fingerId = o.fingerId;
        this.action = o.action;
        this.x = o.x;
        this.y = o.y;
      }

      /**
       * createFromParcel delegates to the Parcel constructor.
       */
      public static final Parcelable.Creator<ControllerTouchEvent> CREATOR =
            new Parcelable.Creator<ControllerTouchEvent>() {
                @Override
                public ControllerTouchEvent createFromParcel(final Parcel in) {
                    return new ControllerTouchEvent(in);
                }

                @Override
                public ControllerTouchEvent[] newArray(final int size) {
                    return new ControllerTouchEvent[size];
                }
            };
}
