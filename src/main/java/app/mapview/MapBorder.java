package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable border made of a list of BorderPoints.
 */
public class MapBorder implements Parcelable {
    public ArrayList coordinates;

    /**
     * Keeps the caller's list reference without copying it.
     */
    public MapBorder(ArrayList segments) {
        this.coordinates = segments;
    }

    private MapBorder(Parcel in) {
        coordinates = new ArrayList();

        in.readTypedList(coordinates, BorderPoint.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "MapBorder";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list must hold BorderPoints so that the reader's BorderPoint.CREATOR can rebuild it.
        dest.writeTypedList(coordinates);
    }

    //Parceler
    public static final Creator<MapBorder> CREATOR = new Creator<MapBorder>() {
        public MapBorder createFromParcel(Parcel source) {
            return new MapBorder(source);
        }

        public MapBorder[] newArray(int i) {
            return new MapBorder[i];
        }
    };
}
