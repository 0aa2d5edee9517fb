/*
 * Batches controller events of five kinds into one Parcelable, using a fixed-capacity EventList
 * per kind whose event objects are all created during construction and then overwritten in place.
 * A sender clears the packet and calls the add methods, each returning a reset, preallocated event
 * to fill. Readers use the count and get methods, which only reach slots below the current count.
 * Parceling writes each list as its count followed by that many events, in the order accel,
 * button, gyro, orientation, touch, and readFromParcel must consume them in that order.
 */
package com.beldetia.vr.vrcore.controller.api;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.function.Supplier;

/**
 * A batch of controller events: up to {@link #MAX_EVENTS} each of accel, button, gyro,
 * orientation and touch events. Event objects are preallocated and reused; a sender calls
 * {@link #clear()} and then the addXEvent() methods to fill the packet.
 */
public class ControllerEventPacket implements Parcelable {
  /** Capacity of each event list. */
  public static final int MAX_EVENTS = 16;

  /** Fixed-capacity list of reusable events of one type, plus how many are in use. */
  protected static final class EventList<T extends ControllerEvent> {
    /**
     * Backing array kept as passed in, not copied; its length is the capacity and every slot holds
     * an event from construction on.
     */
    private final T[] items;
    /**
     * Default-valued event that add() copies over a reused slot.
     */
    private final T blank;
    /**
     * Slots in use, from 0 to items.length; slots at or above it keep stale data that get never
     * exposes.
     */
    private int count;

    public EventList(T[] items, Supplier<T> factory) {
      this.items = items;
      // Filling every slot up front means add() and readFromParcel never allocate.
      for (int i = 0; i < items.length; i++) {
        items[i] = factory.get();
      }
      this.blank = factory.get();
    }

    public int count() {
      return count;
    }

    public T get(int i) {
      // Bounds are checked against count, not capacity, so stale slots past the last added event
      // stay unreachable.
      if (i < 0 || i >= count) {
        throw new IndexOutOfBoundsException("Event index " + i + " out of range, count " + count);
      }
      return items[i];
    }

    /** Returns the next event, reset to default values; throws when the list is full. */
    public T add() {
      if (count >= items.length) {
        throw new IllegalStateException("Packet full: at most " + items.length + " events per type.");
      }
      // Post-increment hands out slot count and then advances, e.g. the first add on an empty list
      // returns items[0] and leaves count at 1.
      T e = items[count++];
      // Without this reset, a reused slot would still carry fields set during an earlier fill of
      // the packet.
      e.copyFrom(blank);
      return e;
    }

    public void clear() {
      // Only the counter drops to 0; the event objects stay allocated for reuse.
      count = 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(count);
      for (int i = 0; i < count; i++) {
        items[i].writeToParcel(dest, flags);
      }
    }

    public void readFromParcel(Parcel in) {
      int n = in.readInt();
      // A negative or over-capacity count is rejected before any read, e.g. 17 against a capacity
      // of 16 throws instead of running past the array.
      if (n < 0 || n > items.length) {
        throw new BadParcelableException("Bad event count " + n + ", capacity " + items.length);
      }
      for (int i = 0; i < n; i++) {
        items[i].readFromParcel(in);
      }
      // The count changes only after every incoming event has been read into its slot.
      count = n;
    }
  }

  private final EventList<ControllerAccelEvent> accelEvents =
      new EventList<>(new ControllerAccelEvent[MAX_EVENTS], ControllerAccelEvent::new);
  private final EventList<ControllerButtonEvent> buttonEvents =
      new EventList<>(new ControllerButtonEvent[MAX_EVENTS], ControllerButtonEvent::new);
  private final EventList<ControllerGyroEvent> gyroEvents =
      new EventList<>(new ControllerGyroEvent[MAX_EVENTS], ControllerGyroEvent::new);
  private final EventList<ControllerOrientationEvent> orientationEvents =
      new EventList<>(new ControllerOrientationEvent[MAX_EVENTS], ControllerOrientationEvent::new);
  private final EventList<ControllerTouchEvent> touchEvents =
      new EventList<>(new ControllerTouchEvent[MAX_EVENTS], ControllerTouchEvent::new);

      /**
       * All lists start empty; their event objects already exist from the field initializers.
       */
      public ControllerEventPacket() {}

      // Not used by ControllerEventPacket2: calling the overridden readFromParcel from here would
      // run before the subclass fields exist.
      public ControllerEventPacket(final Parcel in) {
          // Field initializers have already run here, so every list exists before reading.
          readFromParcel(in);
      }

      public int getAccelEventCount() { return accelEvents.count(); }
      public ControllerAccelEvent getAccelEvent(int i) { return accelEvents.get(i); }
      /**
       * Throws IllegalStateException once MAX_EVENTS accel events are in the packet; the other add
       * methods do the same for their own kind.
       */
      public ControllerAccelEvent addAccelEvent() { return accelEvents.add(); }

      public int getButtonEventCount() { return buttonEvents.count(); }
      public ControllerButtonEvent getButtonEvent(int i) { return buttonEvents.get(i); }
      public ControllerButtonEvent addButtonEvent() { return buttonEvents.add(); }

      public int getGyroEventCount() { return gyroEvents.count(); }
      public ControllerGyroEvent getGyroEvent(int i) { return gyroEvents.get(i); }
      public ControllerGyroEvent addGyroEvent() { return gyroEvents.add(); }

      public int getOrientationEventCount() { return orientationEvents.count(); }
      public ControllerOrientationEvent getOrientationEvent(int i) { return orientationEvents.get(i); }
      public ControllerOrientationEvent addOrientationEvent() { return orientationEvents.add(); }

      public int getTouchEventCount() { return touchEvents.count(); }
      public ControllerTouchEvent getTouchEvent(int i) { return touchEvents.get(i); }
      public ControllerTouchEvent addTouchEvent() { return touchEvents.add(); }

      /** Empties every event list. */
      public void clear() {
        accelEvents.clear();
        buttonEvents.clear();
        gyroEvents.clear();
        orientationEvents.clear();
        touchEvents.clear();
      }

      @Override
      public int describeContents() {
          return 0;
      }

      @Override
      public void writeToParcel(final Parcel dest, final int flags) {
          // Each list is its count followed by the events; readFromParcel uses the same order.
          accelEvents.writeToParcel(dest, flags);
          buttonEvents.writeToParcel(dest, flags);
          gyroEvents.writeToParcel(dest, flags);
          orientationEvents.writeToParcel(dest, flags);
          touchEvents.writeToParcel(dest, flags);
      }

      public void readFromParcel(final Parcel in) {
          // Each list validates its own count, so a bad count in one section throws
          // BadParcelableException and the later sections are not read.
          accelEvents.readFromParcel(in);
          buttonEvents.readFromParcel(in);
          gyroEvents.readFromParcel(in);
          orientationEvents.readFromParcel(in);
          touchEvents.readFromParcel(in);
      }

      /**
       * createFromParcel allocates every list with all its events and then reads the parcel into
       * them.
       */
      public static final Parcelable.Creator<ControllerEventPacket> CREATOR =
            new Parcelable.Creator<ControllerEventPacket>() {
                @Override
                public ControllerEventPacket createFromParcel(final Parcel in) {
                    return new ControllerEventPacket(in);
                }

                @Override
                public ControllerEventPacket[] newArray(final int size) {
                    return new ControllerEventPacket[size];
                }
            };
}
