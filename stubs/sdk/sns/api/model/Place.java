package sns.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the social-network SDK's place model (a point of interest answered by its nearby
 * place search), which no registry serves: its name and the distance in metres from the searched
 * point. Plain data.
 */
public class Place implements Parcelable {
    public final String name;
    public final int distance;

    public Place(String name, int distance) {
        this.name = name;
        this.distance = distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(distance);
    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in.readString(), in.readInt());
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public String toString() {
        return name;
    }
}
