/*
 * Carries a listener's five event-kind switches across a Binder call as a Parcelable. Each flag
 * travels as an int, 1 or 0, in the fixed order gestures, gyro, accel, orientation, touch.
 * Swapping two writes without swapping the matching reads would silently exchange their values on
 * the receiving side.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Which event kinds a listener wants from the controller service. All false by default. */
public final class ControllerListenerOptions implements Parcelable {
  public boolean enableGestures;
  public boolean enableGyro;
  public boolean enableAccel;
  public boolean enableOrientation;
  public boolean enableTouch;

      public ControllerListenerOptions() {}

      public ControllerListenerOptions(final Parcel in) {
          // Reads the five ints in the order writeToParcel wrote them.
          readFromParcel(in);
      }

      @Override
      public int describeContents() {
          return 0;
      }

      @Override
      public void writeToParcel(final Parcel dest, final int flags) {
          // readFromParcel reads in the same order.
          dest.writeInt(enableGestures ? 1 : 0);
          dest.writeInt(enableGyro ? 1 : 0);
          dest.writeInt(enableAccel ? 1 : 0);
          dest.writeInt(enableOrientation ? 1 : 0);
          dest.writeInt(enableTouch ? 1 : 0);
      }

      public void readFromParcel(final Parcel in) {
          // Nonzero means true, so a sender writing any nonzero int enables that kind.
          enableGestures = in.readInt() != 0;
          enableGyro = in.readInt() != 0;
          enableAccel = in.readInt() != 0;
          enableOrientation = in.readInt() != 0;
          enableTouch = in.readInt() != 0;
      }

      /**
       * Used when the options are unparceled; createFromParcel delegates to the Parcel
       * constructor.
       */
      public static final Parcelable.Creator<ControllerListenerOptions> CREATOR =
            new Parcelable.Creator<ControllerListenerOptions>() {
                @Override
                public ControllerListenerOptions createFromParcel(final Parcel in) {
                    return new ControllerListenerOptions(in);
                }

                @Override
                public ControllerListenerOptions[] newArray(final int size) {
                    return new ControllerListenerOptions[size];
                }
            };
}
