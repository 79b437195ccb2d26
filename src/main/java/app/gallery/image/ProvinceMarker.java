/*
 * Carries a marker's three integer coordinates, its flags and a drawable, and lets Android pass
 * the integers through a Parcel. writeToParcel and the private Parcel constructor must use the
 * same order: x, y, z, flags. The drawable is not written, so a marker rebuilt from a parcel has a
 * null drawable.
 */
package app.gallery.image;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppUtils;

/**
 * A parcelable marker with three coordinates, flags and a drawable (the drawable is not parcelled).
 **/
public class ProvinceMarker implements Parcelable {

    /**
     * Android's Parcelable machinery looks up this static CREATOR to rebuild single markers and
     * arrays of them.
     */
    public static final Parcelable.Creator<ProvinceMarker> CREATOR =
            new Parcelable.Creator<ProvinceMarker>() {
                @Override
                public ProvinceMarker createFromParcel(Parcel paramParcel) {
                    return new ProvinceMarker(paramParcel);
                }

                @Override
                public ProvinceMarker[] newArray(int paramInt) {
                    return new ProvinceMarker[paramInt];
                }
            };
    public int x;
    public int y;
    public int z;
    public int flags;
    public Drawable drawable;

    public ProvinceMarker(int x, int y, int z, int flags, Drawable drawable) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.flags = flags;
        this.drawable = drawable;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that there are no file descriptors among the parcelled values.
        return 0;
    }

    @Override
    public String toString() {
        return AppUtils.intToString(this.x);
    }

    @Override
    public void writeToParcel(Parcel paramParcel, int paramInt) {
        paramParcel.writeInt(this.x);
        paramParcel.writeInt(this.y);
        paramParcel.writeInt(this.z);
        paramParcel.writeInt(this.flags);
    }

    private ProvinceMarker(Parcel paramParcel) {
        this.x = paramParcel.readInt();
        this.y = paramParcel.readInt();
        this.z = paramParcel.readInt();
        this.flags = paramParcel.readInt();
    }
}
