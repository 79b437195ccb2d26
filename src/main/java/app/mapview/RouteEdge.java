/*
 * Pairs a neighbouring Country with the distance to it and carries both through a Parcel: the
 * country is written as a nested Parcelable, then the distance as a double, and the private
 * constructor reads them back in that order.
 */
package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable edge from a country to a neighbouring country, with the distance between their
 * central regions.
 */
public class RouteEdge implements Parcelable {
    private Country country;
    private double distance;

    public RouteEdge(Country country, double distance) {
        this.country = country;
        this.distance = distance;
    }

    private RouteEdge(Parcel in) {
        // Country's class loader lets readParcelable find Country's CREATOR when rebuilding the
        // nested object.
        this.country = (Country) in.readParcelable(Country.class.getClassLoader());
        this.distance = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(country, flags);
        dest.writeDouble(distance);
    }

    public static final Creator<RouteEdge> CREATOR = new Creator<RouteEdge>() {
        @Override
        public RouteEdge createFromParcel(Parcel source) {
            return new RouteEdge(source);
        }

        @Override
        public RouteEdge[] newArray(int i) {
            return new RouteEdge[i];
        }
    };
}
