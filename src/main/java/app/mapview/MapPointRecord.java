/*
 * Stores the geometry of one map point: start and end coordinates, a control point, a width and a
 * height, plus a flagged marker that starts false. The fields are package-private, so other
 * app.mapview classes read them directly; only startY and controlY have getters. writeToParcel and
 * the parcel constructor stream the flag and then the eight floats in the same order.
 */
package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

public class MapPointRecord implements Parcelable {
    boolean flagged = false;
    float startX, startY, endX, endY;
    float controlX, controlY;
    float width, height;

    /**
     * The flagged marker is not a parameter, so a newly constructed record starts unflagged.
     */
    public MapPointRecord(float startX, float startY, float endX, float endY,
                          float controlX, float controlY,
                          float width, float height) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.controlX = controlX;
        this.controlY = controlY;
        this.width = width;
        this.height = height;
    }

    private MapPointRecord(Parcel in) {
        // The flag travels as an int: writeToParcel sends 1 for true and 0 for false, and only 1
        // reads back as true.
        this.flagged = in.readInt() == 1;
        this.startX = in.readFloat();
        this.startY = in.readFloat();
        this.endX = in.readFloat();
        this.endY = in.readFloat();
        this.controlX = in.readFloat();
        this.controlY = in.readFloat();
        this.width = in.readFloat();
        this.height = in.readFloat();
    }

    public float getStartY() {
        return startY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getControlY() {
        return controlY;
    }

    @Override
    public String toString() {
        return "MapPointRecord";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(flagged ? 1 : 0);
        dest.writeFloat(startX);
        dest.writeFloat(startY);
        dest.writeFloat(endX);
        dest.writeFloat(endY);
        dest.writeFloat(controlX);
        dest.writeFloat(controlY);
        dest.writeFloat(width);
        dest.writeFloat(height);
    }

    public static final Parcelable.Creator<MapPointRecord> CREATOR = new Parcelable.Creator<MapPointRecord>() {
        @Override
        public MapPointRecord createFromParcel(Parcel source) {
            return new MapPointRecord(source);
        }

        @Override
        public MapPointRecord[] newArray(int i) {
            return new MapPointRecord[i];
        }
    };
}
