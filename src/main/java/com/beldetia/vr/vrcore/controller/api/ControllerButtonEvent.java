/*
 * Records one button press or release as a Parcelable controller event, appending the button
 * number and a pressed flag after the base controller id and timestamp. The flag travels as an int
 * because both directions use writeInt and readInt. getByteSize counts two ints, 8 bytes, on top
 * of the base size. copyFrom accepts only another ControllerButtonEvent.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Press or release of one controller button. */
public final class ControllerButtonEvent extends ControllerEvent {
  /** Button number, 1-based. */
  public int button;
  /** True when pressed, false when released. */
  public boolean down;

      public ControllerButtonEvent() {}

      public ControllerButtonEvent(final Parcel in) {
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
          dest.writeInt(button);
          // down is encoded as 1 for pressed and 0 for released.
          dest.writeInt(down ? 1 : 0);
      }

      @Override
      public void readFromParcel(final Parcel in) {
          super.readFromParcel(in);
          this.button = in.readInt();
          // Any nonzero int reads back as pressed, not only 1.
          this.down = in.readInt() != 0;
      }

      @Override
      public int getByteSize() {
        // Two 4-byte ints; 12 + 8 gives 20 bytes for a full event.
        return super.getByteSize() + 8;
      }

      @Override
      public void copyFrom(ControllerEvent other) {
        // Type check first, so a failed copy leaves this event unchanged.
        if (!(other instanceof ControllerButtonEvent)) {
          throw new IllegalStateException("Cannot copy ControllerButtonEvent from non-ControllerButtonEvent instance.");
        }
        super.copyFrom(other);

        ControllerButtonEvent o = (ControllerButtonEvent) other;
        this.button = o.button;
        this.down = o.down;
      }

      public static final Parcelable.Creator<ControllerButtonEvent> CREATOR =
            new Parcelable.Creator<ControllerButtonEvent>() {
                @Override
                public ControllerButtonEvent createFromParcel(final Parcel in) {
                    return new ControllerButtonEvent(in);
                }

                @Override
                public ControllerButtonEvent[] newArray(final int size) {
                    return new ControllerButtonEvent[size];
                }
            };
}
