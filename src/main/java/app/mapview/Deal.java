package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable deal of a province, numbered by Province.addDeal; its states are the origin and the
 * destination (TerritoryState). Only the number travels through a parcel; the states come back
 * empty, like Province's routes.
 */
public class Deal implements Parcelable {
    private long sequence;
    private ArrayList states = new ArrayList();

    /**
     * The only constructor, reading from a parcel. states starts as a new empty list, whatever the
     * deal held when it was written.
     */
    private Deal(Parcel in) {
        this.sequence = in.readLong();
    }

    /**
     * The value is written to the parcel and read back unchanged. Until it is set, a new deal has
     * no sequence of its own.
     */
    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public ArrayList getStates() {
        return states;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the parcel constructor: one long and nothing else.
        dest.writeLong(sequence);
    }

    public static final Creator<Deal> CREATOR = new Creator<Deal>() {
        @Override
        public Deal createFromParcel(Parcel source) {
            return new Deal(source);
        }

        @Override
        public Deal[] newArray(int i) {
            return new Deal[i];
        }
    };
}
