/*
 * Describes a territory: its owning Country, an integer kind, a display color, a flag resource id,
 * a title, a description and a list of units. The constructor turns the color string into an int
 * once, so parcels carry the int and never reparse the string. CREATOR rebuilds a territory
 * through the private parcel constructor.
 */
package app.mapview;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Territory implements Parcelable {
    /**
     * Starts empty for constructed territories. The parcel constructor replaces it with a list
     * read using RouteEdge.CREATOR, so it must hold RouteEdge objects when it is written.
     */
    private ArrayList units = new ArrayList();
    private String title;
    private Country owner;
    private int kind;
    private int color;
    private int flagResource;
    private String description;

    public Territory(Country owner, int kind, String color, int flagResource, String title, String description) {
        this.owner = owner;
        this.kind = kind;
        // An empty string stores 0; otherwise Color.parseColor is used, so "#FF0000" becomes
        // 0xFFFF0000 and an unrecognized string throws IllegalArgumentException out of the
        // constructor.
        this.color = color.equals("") ? 0 : Color.parseColor(color);
        this.flagResource = flagResource;
        this.title = title;
        this.description = description;
    }

    /**
     * Read order must match writeToParcel: owner, kind, color, flagResource, title, description,
     * units.
     */
    private Territory(Parcel in) {
        // A read failure is swallowed, leaving the later fields at their defaults and units as the
        // empty list from its initializer.
        try {
            this.owner = (Country)in.readParcelable(Country.class.getClassLoader());
            this.kind = in.readInt();
            this.color = in.readInt();
            this.flagResource = in.readInt();
            this.title = in.readString();
            this.description = in.readString();

            this.units = new ArrayList();
            in.readTypedList(units, RouteEdge.CREATOR);
        }
        catch (Exception ex) {}
    }

    public ArrayList getUnits() {
        return units;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Country getOwner() {
        return owner;
    }

    public int getColor() {
        return color;
    }

    public int getFlagResource() {
        return flagResource;
    }

    public int getKind() {
        return kind;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return this.owner.getName();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(owner, flags);
        dest.writeInt(kind);
        dest.writeInt(color);
        dest.writeInt(flagResource);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeTypedList(units);
    }

    public static final Creator<Territory> CREATOR = new Creator<Territory>() {
        @Override
        public Territory createFromParcel(Parcel source) {
            return new Territory(source);
        }

        @Override
        public Territory[] newArray(int i) {
            return new Territory[i];
        }
    };
}
