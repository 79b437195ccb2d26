/*
 * Records an amount together with the turn it belongs to, both fixed at construction. The parcel
 * form is the int amount followed by the long turn, and the parcel constructor reads them in that
 * order. toString shows only the formatted amount; the turn has no getter and travels only through
 * parcels.
 */
package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppUtils;

public class Stockpile implements Parcelable {
    private int amount;
    private long turn;

    public Stockpile(int amount, long turn) {
        this.amount = amount;
        this.turn = turn;
    }

    private Stockpile(Parcel in) {
        try {
            this.amount = in.readInt();
            this.turn = in.readLong();
        }
        catch (Exception ex) {}
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return  AppUtils.formatNumber(amount);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(amount);
        dest.writeLong(turn);
    }

    public static final Creator<Stockpile> CREATOR = new Creator<Stockpile>() {
        @Override
        public Stockpile createFromParcel(Parcel source) {
            return new Stockpile(source);
        }

        @Override
        public Stockpile[] newArray(int i) {
            return new Stockpile[i];
        }
    };
}
