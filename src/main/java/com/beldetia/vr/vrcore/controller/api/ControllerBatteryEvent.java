/*
 * Carries a single battery-level bucket as a Parcelable controller event, appended as one int
 * after the base controller id and timestamp. readFromParcel consumes fields in the order
 * writeToParcel writes them. getByteSize adds the int's 4 bytes, so a full event is 16 bytes.
 * copyFrom rejects any other event type, and ControllerEventPacket2 relies on it to reset its
 * single battery event by copying a fresh default instance over it.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Battery level report. */
public final class ControllerBatteryEvent extends ControllerEvent {
  /** Battery level, in service-defined buckets. */
  public int batteryLevelBucket;

      public ControllerBatteryEvent() {}

      public ControllerBatteryEvent(final Parcel in) {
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
          // Written as a raw int with no range check, so whatever bucket the sender sets is passed
          // through unchanged.
          dest.writeInt(batteryLevelBucket);
      }

      @Override
      public void readFromParcel(final Parcel in) {
          super.readFromParcel(in);
          this.batteryLevelBucket = in.readInt();
      }

      @Override
      public int getByteSize() {
        // One 4-byte int on top of the base 12 gives 16.
        return super.getByteSize() + 4;
      }

      @Override
      public void copyFrom(ControllerEvent other) {
        // Type check first, so a failed copy leaves this event unchanged.
        if (!(other instanceof ControllerBatteryEvent)) {
          throw new IllegalStateException("Cannot copy ControllerBatteryEvent from non-ControllerBatteryEvent instance.");
        }
        super.copyFrom(other);

        ControllerBatteryEvent o = (ControllerBatteryEvent) other;
        this.batteryLevelBucket = o.batteryLevelBucket;
      }

      public static final Parcelable.Creator<ControllerBatteryEvent> CREATOR =
            new Parcelable.Creator<ControllerBatteryEvent>() {
                @Override
                public ControllerBatteryEvent createFromParcel(final Parcel in) {
                    return new ControllerBatteryEvent(in);
                }

                @Override
                public ControllerBatteryEvent[] newArray(final int size) {
                    return new ControllerBatteryEvent[size];
                }
            };
}
