/*
 * Carries an appointment's name between Android components as a Parcelable; the name is its only
 * state.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An appointment the client is booking, carried into checkout.
 */
public class Appointment implements Parcelable {

    private final String name;

    public Appointment(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the only value; createFromParcel must read fields back in this same order.
        dest.writeString(name);
    }

    /**
     * Android rebuilds Parcelables through this public static field.
     */
    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel source) {
            return new Appointment(source.readString());
        }

        @Override
        public Appointment[] newArray(int size) {
            // Sized array for Android's unparcelling of arrays; entries start null.
            return new Appointment[size];
        }
    };
}
