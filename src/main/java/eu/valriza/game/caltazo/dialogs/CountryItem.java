/*
 * Holds one selectable country entry. Its identity and filter values are set at construction, and
 * its flag and thumbnail drawables start null and change only through their setters. The picker
 * dialog filters these entries by name, category and region and reports the chosen one, and
 * toString returns the name.
 */
package eu.valriza.game.caltazo.dialogs;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class CountryItem {
    private long id;
    private String code;
    private String name;
    private int region;
    private Drawable flag, thumbnail;
    private int category;
    private String alternateName;
    private int index;
    
    public CountryItem(long id, String code, String name, int region, int index, String alternateName, int category) {
    	super();
    	this.id = id;
    	this.code = code;
    	this.name = name;
    	this.region = region;
    	this.index = index;
    	this.alternateName = alternateName;
    	this.category = category;
        this.flag = null;
        this.thumbnail = null;
    }
    
    /**
     * Rebuilds entries through the private Parcel constructor; newArray returns an array whose
     * slots are all null.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CountryItem createFromParcel(Parcel in) {
        return new CountryItem(in);
       }
        public CountryItem[] newArray(int size) {
        return new CountryItem[size];
       }
    };

   public String getCode() {
      return code;
   }
   
   public int getCategory() {
      return category;
   }
   
   public String getAlternateName() {
      return alternateName;
   }
   
   public int getIndex() {
      return index;
   }
   
   public Drawable getFlag() {
      return flag;
   }
   
   public Drawable getThumbnail() {
      return thumbnail;
   }
   
   public long getId() {
      return id;
   }
   
   public String getName() {
      return name;
   }
   
   public int getRegion() {
       return region;
   }
   
   public void setFlag(Drawable flag) {
      this.flag = flag;
   }
   
   public void setThumbnail(Drawable thumbnail) {
      this.thumbnail = thumbnail;
   } 

    @Override
    public String toString(){
        return this.getName();
    }

    /**
     * Reads the fields in the fixed order id, code, name, region, index, alternateName, category,
     * so a parcel must have been written in that same order. If any read throws, the remaining
     * fields keep their defaults (0 or null). Flag and thumbnail are never read and stay null.
     */
    private CountryItem(Parcel in){
       try {
    	 this.id = in.readLong(); 
    	 this.code = in.readString();
         this.name = in.readString();
    	 this.region = in.readInt();
         this.index = in.readInt();
         this.alternateName = in.readString();
    	 this.category = in.readInt();
       } catch (Exception e){
       }
    }
}
