/*
 * Adapts a list of NamedItem entries to a list view, writing each label into a TextView from the
 * given row layout. getView reuses a recycled row only when the holder in its tag shows the same
 * label; otherwise it inflates a fresh row and tags it with a new ViewHolder. The list is held by
 * reference, so changes the caller makes show up after notifyDataSetChanged. SortedListDialog sets
 * the busy flag from its scroll listener.
 */
package eu.valriza.game.caltazo.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.valriza.game.caltazo.R;
import eu.valriza.game.caltazo.TMApplication;

import java.util.ArrayList;

public class PlaceAdapter extends BaseAdapter
{
  private ArrayList items;
  private TMApplication  app;
  private Context context;
  private Activity activity;
  private int layoutRes;
  private LayoutInflater inflater;
  private boolean busy = false;
  
  public void setBusy(boolean busy)
  {
    this.busy = busy;
  }
  
  public class ViewHolder
  {
    private TextView label;
    private NamedItem item;

    private ViewHolder(TextView label, NamedItem item)
    {
      this.label = label;
      this.item = item;
    }

    public NamedItem getItem()
    {
      return item;
    }

    public TextView getLabel()
    {
      return label;
    }
  }

  public PlaceAdapter(Context context, Activity activity, int layoutRes, ArrayList items)
  {
    this.context = context;
    this.activity = activity;
    this.items = items;
    this.layoutRes = layoutRes;

    // The inflater is fetched once here and reused for every inflated row.
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // The activity's application must be a TMApplication, or this cast throws ClassCastException.
    app = (TMApplication)activity.getApplication();
  }
  
  @Override
  public int getCount()
  {
    return items.size();
  }
  
  @Override
  public Object getItem(int position)
  {
    return null;
  }

  @Override
  public long getItemId(int position)
  {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    try
    {
      ViewHolder holder = null;

      if (convertView != null)
      {
        // A recycled row's tag is expected to be the ViewHolder set below.
        holder = (ViewHolder)v.getTag();
      }
      
      NamedItem item = (NamedItem)items.get(position);

      // Rebuilds the row when there is no holder or the recycled row showed another label. For
      // example, a row recycled from "Alpha" and asked for "Beta" is inflated afresh rather than
      // relabelled.
      if ((holder == null) || (! item.getLabel().equals(holder.getItem().getLabel())))
      {
        v = inflater.inflate(layoutRes, null);
        TextView label = (TextView)v.findViewById(R.id.COMMon_dialogs_text_Label);
        holder = this.new ViewHolder(label, item);
        v.setTag(holder);
      }

      if (item != null)
      {
        holder.getLabel().setText(item.getLabel());
        // The position is stored on the label's tag so code holding the view can find its row.
        holder.getLabel().setTag(Integer.valueOf(position));
      }
    }
    catch (Exception ex)
    {
      // On any error the stack trace is printed and whatever view was reached, possibly the
      // unfilled convertView, is returned.
      ex.printStackTrace();
    }
    
    return v;
  }
  
}
