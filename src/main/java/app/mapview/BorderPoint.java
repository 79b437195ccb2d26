/*
 * Sends one drawn corner of a MapBorder through a Parcel as two floats, x then y, and CREATOR
 * rebuilds single points or arrays of them.
 */
package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable point of a MapBorder, where it is drawn.
 */
public class BorderPoint implements Parcelable {
    /**
     * Changed in place: MapViewport shifts and scales these, and TerritoryShape.reset puts them
     * back on map units.
     */
    public float x;
    public float y;

    public BorderPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Must read x then y, the order writeToParcel writes them.
     */
    private BorderPoint(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    public static final Creator<BorderPoint> CREATOR = new Creator<BorderPoint>() {
        @Override
        public BorderPoint createFromParcel(Parcel source) {
            return new BorderPoint(source);
        }

        @Override
        public BorderPoint[] newArray(int i) {
            return new BorderPoint[i];
        }
    };
}
