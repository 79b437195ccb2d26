/*
 * Links to another Province with a strength, a duration and a DiplomacyState. Parcelling nests the
 * whole Province through writeParcelable, then writes strength, duration and the state's integer
 * code. Reading mirrors that order and turns the code back into a state with
 * DiplomacyState.fromCode.
 */
package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

public class Relation implements Parcelable {
    private Province province;
    private int strength;
    private int duration;
    private DiplomacyState status;

    public Relation(Province province, int strength, int duration, DiplomacyState status) {
        this.province = province;
        this.strength = strength;
        this.duration = duration;
        this.status = status;
    }

    private Relation(Parcel in) {
        try {
            this.province = (Province)in.readParcelable(Province.class.getClassLoader());
            this.strength = in.readInt();
            this.duration = in.readInt();
            // An unknown code yields a null status; writeToParcel calls getCode on the status, so
            // it needs a non-null status.
            this.status = DiplomacyState.fromCode(in.readInt());

        }
        catch (Exception ex) {}
    }

    public Province getProvince() {
        return province;
    }

    public int getStrength() {
        return strength;
    }

    public DiplomacyState getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Owner name, a caret, then the state's numeric code from DiplomacyState.toString; a
        // dsPeace relation to an owner named North gives North^5.
        return this.province.getOwner().getName() + "^" + this.status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(province, flags);
        dest.writeInt(strength);
        dest.writeInt(duration);
        dest.writeInt(status.getCode());
    }

    public static final Parcelable.Creator<Relation> CREATOR = new Parcelable.Creator<Relation>() {
        @Override
        public Relation createFromParcel(Parcel source) {
            return new Relation(source);
        }

        @Override
        public Relation[] newArray(int i) {
            return new Relation[i];
        }
    };
}
