/*
 * Passes a three-float vector through a Parcel, written and read in x, y, z order. The CREATOR
 * builds an empty vector and fills it with readFromParcel, and an existing instance can be
 * refilled from a parcel in place the same way.
 */
package com.renravio.mirageapi.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable x, y, z vector, filled by the service for its caller.
 */
public class Vector3 implements Parcelable {
    public float x;
    public float y;
    public float z;

    public static final Creator<Vector3> CREATOR = new Creator<Vector3>() {
        @Override
        public Vector3 createFromParcel(Parcel in) {
            Vector3 v = new Vector3();
            v.readFromParcel(in);
            return v;
        }

        @Override
        public Vector3[] newArray(int size) {
            return new Vector3[size];
        }
    };

    /**
     * All three components stay 0 until a parcel or the caller sets them.
     */
    public Vector3() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(z);
    }

    public void readFromParcel(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
        z = in.readFloat();
    }
}
