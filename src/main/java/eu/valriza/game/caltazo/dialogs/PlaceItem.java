/*
 * Record for one search entry: a row id, name, search text, region, code, kind, category,
 * description and type. It also carries icon and flag drawables that start out null and are filled
 * in later through setters. SearchDialogs.filterList matches typed text against getSearchText, the
 * type filter against getType and the chosen category against getCode. toString returns the search
 * text. The static Parcelable.Creator rebuilds entries from a Parcel without the drawables.
 */
package eu.valriza.game.caltazo.dialogs;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A list entry for the search dialog.
 */
public class PlaceItem
{
  private long rowId;
  private String name;
  private String searchText;
  private String region;
  private long code;
  private int kind;
  private int category;
  private String description;
  private int  type;
  /**
   * The drawables are not read from a Parcel, so a rebuilt entry has null icon and flag until set
   * again.
   */
  private Drawable icon;
  private Drawable flag;
  
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
  {

    public PlaceItem createFromParcel(Parcel in)
    {
      return new PlaceItem(in);
    }

    public PlaceItem[] newArray(int size)
    {
      return new PlaceItem[size];
    }
  };
  
  /**
   * Icon and flag start out null and are assigned only through setIcon and setFlag.
   */
  public PlaceItem(long rowId, String name, String searchText, String region, long code, int kind, int category, String description, int type)
  {
    this.rowId = rowId;
    this.name = name;
    this.searchText = searchText;
    this.region = region;
    this.code = code;
    this.kind = kind;
    this.category = category;
    this.description = description;
    this.type = type;
    this.icon = null;
    this.flag = null;
  }
  
  public String getName()
  {
    return name;
  }
  
  public int getType()
  {
    // The value the search type filter compares against.
    return type;
  }
  
  public String getRegion()
  {
    return region;
  }
  
  public long getCode()
  {
    // SearchDialogs.filterList compares this value with the selected category, so an entry stays
    // in the list when they are equal or when no category is chosen.
    return code;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public int getCategory()
  {
    return category;
  }
  
  public Drawable getIcon()
  {
    return icon;
  }

  public Drawable getFlag()
  {
    return flag;
  }
  
  public String getSearchText()
  {
    return searchText;
  }
  
  public long getRowId()
  {
    // The search dialog uses the row id to restore the selection.
    return rowId;
  }
  
  public int getKind()
  {
    return kind;
  }
  
  public void setIcon(Drawable icon)
  {
    this.icon = icon;
  }

  public void setFlag(Drawable flag)
  {
    this.flag = flag;
  }
  
  /**
   * Fields are read in constructor order, leaving out the drawables, so whatever writes the Parcel
   * must use the same order. Any exception is caught, which leaves the remaining fields at their
   * defaults.
   */
  private PlaceItem(Parcel in)
  {
    try
    {
      rowId = in.readLong();
      name = in.readString();
      searchText = in.readString();
      region = in.readString();
      code = in.readLong();
      kind = in.readInt();
      category = in.readInt();
      description = in.readString();
      type = in.readInt();
    }
    catch (Exception ex)
    {
    }
  }

  @Override
  public String toString()
  {
    // Components that call toString to render an entry show its search text.
    return getSearchText();
  }
}
