package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Base of all controller events: which controller, and when. */
public class ControllerEvent implements Parcelable {
  /** Id (service handle) of the controller that produced the event. */
  public int controllerId;
  /** Time of the event, in the service's clock. */
  public long timestamp;

      public ControllerEvent() {}

      public ControllerEvent(final Parcel in) {
          // Subclass Parcel constructors do not chain here. They run super() and then their own
          // readFromParcel, which reads these base fields first.
          readFromParcel(in);
      }

      @Override
      public int describeContents() {
          return 0;
      }

      @Override
      public void writeToParcel(final Parcel dest, final int flags) {
          // Subclasses write their own fields after these two; readFromParcel mirrors the order.
          dest.writeInt(controllerId);
          dest.writeLong(timestamp);
      }

      public void readFromParcel(final Parcel in) {
          this.controllerId = in.readInt();
          this.timestamp = in.readLong();
      }

      /** Parceled size: an int (4) and a long (8). */
      public int getByteSize() {
        // Each subclass adds its own bytes to these 12.
        return 4 + 8;
      }

      /** Copies the base fields; subclasses check the type and copy their own. */
      public void copyFrom(ControllerEvent other) {
        // No type check, so any event kind is accepted. A null other throws NullPointerException.
        this.controllerId = other.controllerId;
        this.timestamp = other.timestamp;
      }

      public static final Parcelable.Creator<ControllerEvent> CREATOR =
            new Parcelable.Creator<ControllerEvent>() {
                @Override
                public ControllerEvent createFromParcel(final Parcel in) {
                    return new ControllerEvent(in);
                }

                @Override
                public ControllerEvent[] newArray(final int size) {
                    return new ControllerEvent[size];
                }
            };
}
