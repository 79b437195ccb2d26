/*
 * Describes a span between a start turn and an end turn, with a DiplomacyState and a strength for
 * that span. The turns are fixed at construction, while state and strength can be changed through
 * setters. Parcelling writes the two turns, the state's integer code and the strength; the parcel
 * constructor reads them back in that order and converts the code with DiplomacyState.fromCode.
 */
package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.DateUtils;

public class TurnSpan implements Parcelable {
    private long startTurn;
    private long endTurn;
    private DiplomacyState state;
    private int strength;

    public TurnSpan(long startTurn, long endTurn, DiplomacyState state, int strength) {
        this.startTurn = startTurn;
        this.endTurn = endTurn;
        this.state = state;
        this.strength = strength;
    }

    private TurnSpan(Parcel in) {
        try {
            this.startTurn = in.readLong();
            this.endTurn = in.readLong();
            // An unrecognized code leaves state null; writeToParcel calls getCode on the state, so
            // it needs a non-null state.
            this.state = DiplomacyState.fromCode(in.readInt());
            this.strength = in.readInt();
        }
        catch (Exception ex) {}
    }

    public DiplomacyState getState() {
        return this.state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getStrength() {
        return this.strength;
    }

    public long getStartTurn() {
        return this.startTurn;
    }

    public long getEndTurn() {
        return this.endTurn;
    }

    public void setState(DiplomacyState state) {
        this.state = state;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    @Override
    public String toString() {
        // Both ends pass through DateUtils.formatTime and are joined by a hyphen.
        return DateUtils.formatTime(startTurn) + "-" + DateUtils.formatTime(endTurn);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTurn);
        dest.writeLong(endTurn);
        dest.writeInt(state.getCode());
        dest.writeInt(strength);
    }

    public static final Creator<TurnSpan> CREATOR = new Creator<TurnSpan>() {
        @Override
        public TurnSpan createFromParcel(Parcel source) {
            return new TurnSpan(source);
        }

        @Override
        public TurnSpan[] newArray(int i) {
            return new TurnSpan[i];
        }
    };
}
