/*
 * Parcelable holder for a class schedule's name, so it can cross between Android components.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class schedule (enrollment) the client is booking, carried into checkout.
 */
public class ClassSchedule implements Parcelable {

    private final String name;

    public ClassSchedule(String name) {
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
        // One string out here and one in at createFromParcel; any added field must be written and
        // read in the same order.
        dest.writeString(name);
    }

    public static final Creator<ClassSchedule> CREATOR = new Creator<ClassSchedule>() {
        @Override
        public ClassSchedule createFromParcel(Parcel source) {
            return new ClassSchedule(source.readString());
        }

        @Override
        public ClassSchedule[] newArray(int size) {
            return new ClassSchedule[size];
        }
    };
}
