package com.beldetia.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link ControllerEventPacket} plus up to {@link #MAX_EVENTS} position events and at most one
 * battery event. Parceled as the base part, then the positions, then the battery event.
 */
public class ControllerEventPacket2 extends ControllerEventPacket {
  private final EventList<ControllerPositionEvent> positionEvents =
      new EventList<>(new ControllerPositionEvent[MAX_EVENTS], ControllerPositionEvent::new);
  /**
   * One preallocated battery event that is reused. hasBatteryEvent says whether the packet carries
   * it.
   */
  private final ControllerBatteryEvent batteryEvent = new ControllerBatteryEvent();
  private boolean hasBatteryEvent;

      public ControllerEventPacket2() {}

      public ControllerEventPacket2(final Parcel in) {
          // super() rather than super(in), so the fields above exist before reading.
          super();
          readFromParcel(in);
      }

      public int getPositionEventCount() { return positionEvents.count(); }
      public ControllerPositionEvent getPositionEvent(int i) { return positionEvents.get(i); }
      public ControllerPositionEvent addPositionEvent() { return positionEvents.add(); }

      public boolean hasBatteryEvent() {
        return hasBatteryEvent;
      }

      /** The battery event; meaningful only when {@link #hasBatteryEvent()} is true. */
      public ControllerBatteryEvent getBatteryEvent() {
        // Always returns the same object. After clear it still holds the last values.
        return batteryEvent;
      }

      /** Marks the packet as carrying a battery event and returns it, reset to defaults. */
      public ControllerBatteryEvent addBatteryEvent() {
        // Resets by copying from a fresh event. Calling this twice reuses the same object and
        // resets it again.
        batteryEvent.copyFrom(new ControllerBatteryEvent());
        hasBatteryEvent = true;
        return batteryEvent;
      }

      @Override
      public void clear() {
        super.clear();
        positionEvents.clear();
        // Only the flag drops. Battery fields stay until the next addBatteryEvent or
        // readFromParcel.
        hasBatteryEvent = false;
      }

      @Override
      public void writeToParcel(final Parcel dest, final int flags) {
          super.writeToParcel(dest, flags);
          positionEvents.writeToParcel(dest, flags);
          // The flag goes out as an int, 1 or 0. The event follows only when the flag is set, and
          // the reader relies on that.
          dest.writeInt(hasBatteryEvent ? 1 : 0);
          if (hasBatteryEvent) {
            batteryEvent.writeToParcel(dest, flags);
          }
      }

      @Override
      public void readFromParcel(final Parcel in) {
          // Must mirror writeToParcel.
          super.readFromParcel(in);
          positionEvents.readFromParcel(in);
          // When the flag is false, batteryEvent keeps the values from any earlier read.
          hasBatteryEvent = in.readInt() != 0;
          if (hasBatteryEvent) {
            batteryEvent.readFromParcel(in);
          }
      }

      public static final Parcelable.Creator<ControllerEventPacket2> CREATOR =
            new Parcelable.Creator<ControllerEventPacket2>() {
                @Override
                public ControllerEventPacket2 createFromParcel(final Parcel in) {
                    // Must use this class's constructor so positions and the battery event are
                    // read after the base lists.
                    return new ControllerEventPacket2(in);
                }

                @Override
                public ControllerEventPacket2[] newArray(final int size) {
                    return new ControllerEventPacket2[size];
                }
            };
}
