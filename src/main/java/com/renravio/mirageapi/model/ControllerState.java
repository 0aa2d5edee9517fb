/*
 * Carries a controller input snapshot across a Parcel by subclassing ControllerInput.State and
 * adding Parcelable support. writeToParcel writes a timestamp long, four ints and five float
 * arrays in a fixed order. The Parcel constructor, reached through CREATOR, rebuilds a new object
 * from that order, while readFromParcel refills an existing one. Both readers must follow the
 * writer's order exactly, because Parcel values carry no names.
 */
package com.renravio.mirageapi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.beldetia.input.ControllerInput;

public class ControllerState extends ControllerInput.State implements Parcelable {
    public static final Parcelable.Creator<ControllerState> CREATOR = new Parcelable.Creator<ControllerState>() {
        @Override
        public ControllerState createFromParcel(Parcel in) {
            return new ControllerState(in);
        }

        @Override
        public ControllerState[] newArray(int size) {
            return new ControllerState[size];
        }
    };

    protected ControllerState(Parcel in) {
        super();

        this.timestamp = in.readLong();
        this.frameCount = in.readInt();
        this.handle = in.readInt();
        this.state_mask = in.readInt();
        this.buttons = in.readInt();
        // createFloatArray allocates each array at the length that was written, so this
        // constructor works whatever sizes the sender used.
        this.axes = in.createFloatArray();
        this.position = in.createFloatArray();
        this.rotation = in.createFloatArray();
        this.accelerometer = in.createFloatArray();
        this.gyroscope = in.createFloatArray();
    }

    public ControllerState() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeInt(frameCount);
        dest.writeInt(handle);
        dest.writeInt(state_mask);
        dest.writeInt(buttons);

        dest.writeFloatArray(axes);
        dest.writeFloatArray(position);
        dest.writeFloatArray(rotation);
        dest.writeFloatArray(accelerometer);
        dest.writeFloatArray(gyroscope);
    }

    public void readFromParcel(Parcel in) {
        timestamp = in.readLong();
        frameCount = in.readInt();
        handle = in.readInt();
        state_mask = in.readInt();
        buttons = in.readInt();
        // Unlike the Parcel constructor, these calls fill the arrays already held, so each one
        // must exist with the same length as the array written, or Parcel throws.
        in.readFloatArray(axes);
        in.readFloatArray(position);
        in.readFloatArray(rotation);
        in.readFloatArray(accelerometer);
        in.readFloatArray(gyroscope);
    }
}
