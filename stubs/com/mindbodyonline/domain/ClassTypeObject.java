// Stand-in for the maker's domain library (not served by any registry): a bookable class type.
package com.mindbodyonline.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ClassTypeObject implements Parcelable {

    private final String name;

    public ClassTypeObject(String name) {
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
        dest.writeString(name);
    }

    public static final Creator<ClassTypeObject> CREATOR = new Creator<ClassTypeObject>() {
        @Override
        public ClassTypeObject createFromParcel(Parcel source) {
            return new ClassTypeObject(source.readString());
        }

        @Override
        public ClassTypeObject[] newArray(int size) {
            return new ClassTypeObject[size];
        }
    };
}
