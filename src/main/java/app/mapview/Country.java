/*
 * Carries a country's creation time, name, code, flag source and description, all fixed at
 * construction and exposed through getters. CREATOR rebuilds a country from a Parcel through the
 * private constructor. Province.addRelation treats two owners as the same country when their
 * createdAt values are equal.
 */
package app.mapview;

import android.os.Parcel;
import android.os.Parcelable;

public class Country implements Parcelable {
    private long createdAt;
    private String name;
    private String code;
    private String description;
    private int flagSource;

    public Country(long createdAt, String name, String code, int flagSource, String description) {
        this.createdAt = createdAt;
        this.name = name;
        this.code = code;
        this.flagSource = flagSource;
        this.description = description;
    }

    public int getFlagSource() {
        return flagSource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Returns the bare name; Province, Relation and Territory read the same value through
        // getName for their own strings.
        return name;
    }

    /**
     * Field order here (createdAt, name, code, flagSource, description) differs from the public
     * constructor's argument order but must match the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(createdAt);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeInt(flagSource);
        dest.writeString(description);
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel source) {
            return new Country(source);
        }

        @Override
        public Country[] newArray(int i) {
            return new Country[i];
        }
    };

    /**
     * Strings come back through readString, so a null name, code or description written by
     * writeString is restored as null.
     */
    private Country(Parcel source) {
        createdAt = source.readLong();
        name = source.readString();
        code = source.readString();
        flagSource = source.readInt();
        description = source.readString();
    }
}
