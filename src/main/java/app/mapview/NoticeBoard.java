/*
 * Groups a header Notice with an ordered list of further notices that addNotice appends to.
 * Parcelling writes the header with writeParcelable and then the list with writeTypedList. The
 * parcel constructor reads them back in that order, using Notice's class loader and
 * Notice.CREATOR.
 */
package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NoticeBoard implements Parcelable {
    private ArrayList notices;
    private Notice header;

    public NoticeBoard(Notice header) {
        notices = new ArrayList();
        this.header = header;
    }

    private NoticeBoard(Parcel in) {
        notices = new ArrayList();
        // A read failure is swallowed, leaving the header null and the list empty or partly
        // filled.
        try {
            this.header = (Notice)in.readParcelable(Notice.class.getClassLoader());
            in.readTypedList(notices, Notice.CREATOR);
        }
        catch (Exception ex) {}
    }

    public void addNotice(Notice notice) {
        notices.add(notice);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list, so changes the caller makes show up in later parcels.
     */
    public ArrayList getNotices() {
        return notices;
    }

    public Notice getHeader() {
        return header;
    }

    @Override
    public String toString() {
        return this.header.getTitle();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(header, flags);
        dest.writeTypedList(notices);
    }

    public static final Creator<NoticeBoard> CREATOR = new Creator<NoticeBoard>() {
        @Override
        public NoticeBoard createFromParcel(Parcel source) {
            return new NoticeBoard(source);
        }

        @Override
        public NoticeBoard[] newArray(int i) {
            return new NoticeBoard[i];
        }
    };
}
