/*
 * Carries one path through a Parcel: writeToParcel writes the string and CREATOR reads it back in
 * the same order, so any added field must be written and read in matching order.
 */
package com.cydalin.powerselfie.effectengineserver;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image file passed across the effect-engine binder: its path.
 */
public class ImageFile implements Parcelable {
    public String path;

    public ImageFile(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(path);
    }

    public static final Parcelable.Creator<ImageFile> CREATOR = new Parcelable.Creator<ImageFile>() {
        @Override
        public ImageFile createFromParcel(Parcel parcel) {
            return new ImageFile(parcel.readString());
        }

        @Override
        public ImageFile[] newArray(int size) {
            return new ImageFile[size];
        }
    };
}
