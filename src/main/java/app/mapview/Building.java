/*
 * Lets a building pass through a Parcel though it holds no fields: writeToParcel writes nothing
 * and the private constructor reads nothing, so CREATOR yields a fresh empty Building.
 */
package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable building of a province; it carries no data yet.
 */
public class Building implements Parcelable {

    private Building(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<Building> CREATOR = new Creator<Building>() {
        @Override
        public Building createFromParcel(Parcel source) {
            return new Building(source);
        }

        @Override
        public Building[] newArray(int i) {
            return new Building[i];
        }
    };
}
