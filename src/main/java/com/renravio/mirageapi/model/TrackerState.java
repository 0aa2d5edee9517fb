/*
 * Lets a positional tracking snapshot cross a Parcel by subclassing the inner class
 * PositionalTracking.State. Five ints go first (handle, frame count, timestamp, capacity, count),
 * then the id int array and the data float array. The Parcel constructor reads them in that same
 * order into fresh arrays, and readFromParcel copies them into the arrays the object already
 * holds.
 */
package com.renravio.mirageapi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.beldetia.input.PositionalTracking;

public class TrackerState extends PositionalTracking.State implements Parcelable {

    public static final Creator<TrackerState> CREATOR = new Creator<TrackerState>() {
        @Override
        public TrackerState createFromParcel(Parcel in) {
            return new TrackerState(in);
        }

        @Override
        public TrackerState[] newArray(int size) {
            return new TrackerState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.handle);
        parcel.writeInt(this.frameCount);
        parcel.writeInt(this.timestamp);
        parcel.writeInt(this.capacity);
        parcel.writeInt(this.count);

        parcel.writeIntArray(id);
        parcel.writeFloatArray(data);
    }

    public void readFromParcel(Parcel in) {
        this.handle = in.readInt();
        this.frameCount = in.readInt();
        this.timestamp = in.readInt();
        this.capacity = in.readInt();
        this.count = in.readInt();

        // readIntArray and readFloatArray fill id and data in place, so both must already have the
        // lengths that were written; the capacity read above does not resize them.
        in.readIntArray(id);
        in.readFloatArray(data);
    }

    // Enclosing instance required by the inner PositionalTracking.State class
    private static PositionalTracking positionalTracking = new PositionalTracking();

    protected TrackerState(Parcel in) {
        positionalTracking.super(10);
        this.handle = in.readInt();
        this.frameCount = in.readInt();
        this.timestamp = in.readInt();
        this.capacity = in.readInt();
        this.count = in.readInt();

        this.id = in.createIntArray();
        this.data = in.createFloatArray();
    }

    public TrackerState() {
        positionalTracking.super(10);
    }
}
