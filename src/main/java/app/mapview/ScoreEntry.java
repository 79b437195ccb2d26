/*
 * Holds one score line: a label, a title and a note, the score earned and a maximum score. The
 * public constructor starts maxScore at 0, so callers set it afterwards with setMaxScore, and
 * setScore can change the score later. writeToParcel and the parcel constructor carry the five
 * fields in the order label, title, note, score, maxScore.
 */
package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppUtils;

public class ScoreEntry implements Parcelable {
    private String label;
    private String title;
    private String note;
    private int score;
    private int maxScore;

    public ScoreEntry(String label, String title, String note, int score) {
        this.label = label;
        this.title = title;
        this.note = note;
        this.score = score;
        this.maxScore = 0;
    }

    private ScoreEntry(Parcel in) {
        // A read failure is swallowed, leaving the unread fields null or zero.
        try {
            this.label = in.readString();
            this.title = in.readString();
            this.note = in.readString();
            this.score = in.readInt();
            this.maxScore = in.readInt();
        }
        catch (Exception ex) {}
    }

    public int getMaxScore() {
        return maxScore;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getScore() {
        return score;
    }

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }

    public String getLabel() {
        return label;
    }

    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
    }

    public void setScore(int score) {
        this.score = score;
    }

    @Override
    public String toString() {
        // Builds the title, " = ", the score, "/" and the maximum, with each number passed through
        // AppUtils.formatNumber; before setMaxScore is called the maximum shows as 0.
        return  title + " = " + AppUtils.formatNumber(this.score) + "/" + AppUtils.formatNumber(this.maxScore);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(title);
        dest.writeString(note);
        dest.writeInt(score);
        dest.writeInt(maxScore);
    }

    public static final Creator<ScoreEntry> CREATOR = new Creator<ScoreEntry>() {
        @Override
        public ScoreEntry createFromParcel(Parcel source) {
            return new ScoreEntry(source);
        }

        @Override
        public ScoreEntry[] newArray(int i) {
            return new ScoreEntry[i];
        }
    };
}
