/*
 * Holds an army's strength, timestamp and move count together with a Roster and empty order,
 * report and history collections. It implements Parcelable, and Android rebuilds instances through
 * CREATOR. The public constructor sets all three numbers, while the parcel constructor only
 * creates fresh empty collections. toString reports how many roster entries there are.
 */
package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.TreeMap;

import roster.Roster;
import app.util.AppUtils;

public class Army implements Parcelable {
    private Roster roster;
    private ArrayList orders;
    private ArrayList reports;
    private TreeMap history;
    private int strength;
    private long timestamp;
    private int moves;

    public Army(int strength, long timestamp, int moves) {
        roster = new Roster();
        orders = new ArrayList();
        reports = new ArrayList();
        history = new TreeMap();
        this.strength = strength;
        this.timestamp = timestamp;
        this.moves = moves;
    }

    /**
     * Reads nothing from the parcel, so strength, timestamp and moves stay at their zero defaults.
     */
    private Army(Parcel in) {
        roster = new Roster();
        orders = new ArrayList();
        reports = new ArrayList();
        history = new TreeMap();
    }

    public Roster getRoster() {
        return roster;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getStrength() {
        return strength;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Shows the roster's entry count passed through AppUtils.formatNumber, not any of the
        // numeric fields.
        return AppUtils.formatNumber(roster.getEntries().size());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Creator<Army> CREATOR = new Creator<Army>() {
        @Override
        public Army createFromParcel(Parcel source) {
            return new Army(source);
        }

        @Override
        public Army[] newArray(int i) {
            return new Army[i];
        }
    };
}
