/*
 * Holds an int index and a String label, and shows itself by its label. The static
 * Parcelable.Creator rebuilds an instance from a Parcel by reading the int and then the String.
 */
package eu.valriza.game.caltazo.dialogs;

import android.os.Parcel;
import android.os.Parcelable;

public class NamedItem
{

  private int index;
  private String label;
  
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
  {

    public NamedItem createFromParcel(Parcel in)
    {
      return new NamedItem(in);
    }

    public NamedItem[] newArray(int size)
    {
      return new NamedItem[size];
    }
  };

  public NamedItem(int index, String label)
  {
    this.index = index;
    this.label = label;
  }

  public int getIndex()
  {
    return index;
  }

  public String getLabel()
  {
    return label;
  }

  /**
   * Reads in the order int, then string. If reading throws, the exception is caught and the fields
   * keep their defaults of 0 and null.
   */
  private NamedItem(Parcel in)
  {
    try
    {
      index = in.readInt();
      label = in.readString();
    }
    catch (Exception ex)
    {
    }
  }

  public String toString()
  {
    return getLabel();
  }
}
