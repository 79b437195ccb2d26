/*
 * Shows a dialog listing NamedItem entries sorted by label with a locale-aware Collator, and
 * reports the tapped entry to a Handler as message 45 before closing. The dialog is shown first.
 * Only then are the entries copied from allItems, sorted and bound through a PlaceAdapter, so the
 * list fills after the dialog appears. A scroll listener marks the adapter busy while the list
 * flings or is dragged, and refreshes it once scrolling stops.
 */
package eu.valriza.game.caltazo.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import eu.valriza.game.caltazo.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public abstract class SortedListDialog
{
  public static void show(final Activity activity, ArrayList allItems, final Handler handler, int sortMode)
  {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
    
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    final View textEntryView = layoutInflater.inflate(R.layout.dialog_country_chooser, null);
    
    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
        {
      @Override
      public void onClick(DialogInterface dialog, int whichButton)
      {
      }
        });
    
    // The adapter's backing list. The click listener indexes into it, so the sort must happen
    // before taps are handled.
    final ArrayList items = new ArrayList();  // to be filled
    
    alertDialog.setView(textEntryView);
    
    // find controls
    
    final ListView listView = (ListView)textEntryView.findViewById(R.id.COMMon_dialogs_list_Region);
    final PlaceAdapter placeAdapter = new PlaceAdapter(activity.getApplicationContext(), activity, R.layout.concept_object_item_other, items);
    
    // Created before the click listener because the listener calls cancel on it.
    final AlertDialog dialog = alertDialog.create();

    dialog.setTitle(activity.getResources().getString(R.string.text_travel_sorted_list_dialog));

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        NamedItem item = null;
        
        try
        {
          // position indexes the sorted items. If the lookup fails, a null item is still sent as
          // message 45.
          item = (NamedItem)items.get(position);
        }
        catch (Exception ex)
        {
        }
        
        postMessage(handler, 45, item);
        
        dialog.cancel();
      }
    };

    listView.setOnItemClickListener(listener);

    listView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener()
    {

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
      {
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState)
      {
        try
        {
          PlaceAdapter adapter = (PlaceAdapter)listView.getAdapter();

          switch (scrollState)
          {
          case SCROLL_STATE_FLING:
          case SCROLL_STATE_TOUCH_SCROLL:
            adapter.setBusy(true);
            break;

          default:
            // On idle the busy flag is cleared and the rows are redrawn.
            adapter.setBusy(false);
            adapter.notifyDataSetChanged();
            break;
          }

        }
        catch (Exception ex)
        {
        }
      }

    });

    dialog.show();
    
    for (int i=0; i<allItems.size(); i++)
    {
      NamedItem item = (NamedItem)allItems.get(i);
      // Copies references into items, so sorting does not reorder the caller's allItems.
      items.add(item);
    }
    
    // With the comparator's default order "01" this sorts ascending.
    Collections.sort(items, new CollatorComparator());

    // refresh adapter

    listView.setAdapter(placeAdapter);
    placeAdapter.notifyDataSetChanged();
  }
  
  private static void postMessage(Handler handler, int what, Object obj)
  {
    // Fills a message taken from the handler's pool with the code and object and zero arguments,
    // then queues it for the handler's thread.
    Message msg = handler.obtainMessage();
    
    msg.what = what;
    msg.arg1 = 0;
    msg.arg2 = 0;
    msg.obj = obj;
    
    handler.sendMessage(msg);    
  }
  
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static class CollatorComparator implements Comparator
  {
    
    // Set to the default locale in the constructor.
    Locale locale = null;
    // "01" means ascending and "02" means descending. Any other value keeps returning the previous
    // result.
    String sortOrder = "01";
    // Kept between calls, so with an unknown sortOrder each call returns the previous comparison's
    // result, starting at 0.
    int result = 0;

    public int compareItems(NamedItem o1, NamedItem o2)
    {
      // Builds a Collator for the stored locale on every comparison.
      Collator myCollator = Collator.getInstance(locale);
      
      if (sortOrder.equals("01"))
      {
        result = myCollator.compare(o1.getLabel(), o2.getLabel());
      }
      if (sortOrder.equals("02"))
      {
        // Negation reverses the order: a comparison of 1 becomes -1, so the larger label sorts
        // first.
        result = -myCollator.compare(o1.getLabel(), o2.getLabel());
      }
      
      return result;
    }

    public CollatorComparator()
    {
      this.locale = Locale.getDefault();
    }

    @Override
    public int compare(Object o1, Object o2)
    {
      // Every element must be a NamedItem, or this cast throws ClassCastException and the sort
      // fails.
      return compareItems((NamedItem)o1, (NamedItem)o2);
    }

  }
}
