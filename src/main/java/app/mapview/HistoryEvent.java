/*
 * Records when an event happened and an integer kind. It can only be built from a Parcel through
 * CREATOR, which reads the time and then the kind, the order writeToParcel writes them. toString
 * renders the time through DateUtils.formatTime.
 */
package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.DateUtils;

public class HistoryEvent implements Parcelable {
    private long time;
    private int kind;

    private HistoryEvent(Parcel in) {
        // A read failure is swallowed, leaving whatever was not read at zero.
        try {
            this.time = in.readLong();
            this.kind = in.readInt();
        }
        catch (Exception ex) {}
    }

    public int getKind() {
        return kind;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return DateUtils.formatTime(time);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeInt(kind);
    }

    public static final Creator<HistoryEvent> CREATOR = new Creator<HistoryEvent>() {
        @Override
        public HistoryEvent createFromParcel(Parcel source) {
            return new HistoryEvent(source);
        }

        @Override
        public HistoryEvent[] newArray(int i) {
            return new HistoryEvent[i];
        }
    };
}
