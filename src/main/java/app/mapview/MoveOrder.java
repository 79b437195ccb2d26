/*
 * Lets a move order pass through a Parcel though it holds no fields: nothing is written or read,
 * so CREATOR returns a fresh empty MoveOrder.
 */
package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable order that moves a province's units; it carries no data yet.
 */
public class MoveOrder implements Parcelable {

    private MoveOrder(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * CREATOR is the only way to make one, since the constructor is private.
     */
    public static final Creator<MoveOrder> CREATOR = new Creator<MoveOrder>() {
        @Override
        public MoveOrder createFromParcel(Parcel source) {
            return new MoveOrder(source);
        }

        @Override
        public MoveOrder[] newArray(int i) {
            return new MoveOrder[i];
        }
    };
}
