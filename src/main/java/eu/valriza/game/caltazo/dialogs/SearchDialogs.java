/*
 * Builds and shows a searchable list dialog over a list of PlaceItem entries. show wires up a text
 * field, a radio group of type filters and a category button. Each change calls filterList, which
 * rebuilds the shared filtered list from all items and scrolls back to the current row. Filter
 * state lives in view tags: the radio group's tag holds an Integer type and the category button's
 * tag holds a Long category, so both must be set for filtering to run. Choices go back through the
 * Handler as messages, what 26 with the tapped PlaceItem or 27 with the category, and the dialog
 * then closes.
 */
package eu.valriza.game.caltazo.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import caltazo.database.Country;
import app.util.DatabaseQueries;
import app.util.ResourceUtils;

import eu.valriza.game.caltazo.R;
import eu.valriza.game.caltazo.TMApplication;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Declared abstract and holding only static members, so it is used without creating instances.
 */
public abstract class SearchDialogs
{
  /**
   * Clears items and refills it from allItems with the entries that pass the text, type and
   * category filters. It then reattaches the adapter and selects the entry whose row id equals
   * current. selectedType must be an Integer and selectedCategory a Long, or the casts below
   * throw.
   */
  private static void filterList(ListView listView, 
                                 CountryListAdapter countryListAdapter, ArrayList allItems, ArrayList items, String text, 
                                 Object selectedType, Object selectedCategory, long current)
  {
    // Returns before items is touched, so the list keeps its previous contents.
    if (selectedType == null)
    {
      return;
    }
    
      int type = (Integer)selectedType;
      // Unboxing a null category tag would throw NullPointerException, so show sets this tag
      // before any filtering can run.
      long category = (Long)selectedCategory;
      
      // filter list
      
      Locale locale = Locale.getDefault();
      // Both sides are upper-cased with the same locale, so the match ignores case. For example,
      // typing "par" matches search text "Paris".
      String searchItem = text.toUpperCase(locale); 
      
      items.clear();

      for (int i=0; i<allItems.size(); i++)
      {
        PlaceItem item = (PlaceItem)allItems.get(i);
        
        // Empty text matches every entry. Otherwise the upper-cased search text must contain the
        // typed text as a substring.
        boolean textMatches = (searchItem.equals("") || item.getSearchText().toUpperCase(locale).contains(searchItem));
        // A type of 0 or less means no type filter.
        boolean typeMatches = type <= 0 || (type == item.getType()); 
        // A category of 0 or less keeps every code. For example, after the clear button sets the
        // tag to 0, no entry is dropped by category.
        boolean categoryMatches = category <= 0 || (category == item.getCode()); 

        if (textMatches && typeMatches && categoryMatches)
        {
          items.add(item);
        }
      }
      
      // refresh adapter
      
      listView.setAdapter(countryListAdapter);
      // Called after reattaching the adapter so the list view redraws from the refilled items.
      countryListAdapter.notifyDataSetChanged();
      
      if (items.size() > 0)
      {
        // A current id of 0 or less means no selection to restore, and the list keeps the position
        // the reattached adapter gives it.
        if (current > 0)
        {
          // If no entry has the current row id, index stays 0 and the list goes to the top.
          int index = 0;
          for (int i=0; i<items.size(); i++)
          {
            PlaceItem item = (PlaceItem)items.get(i);
            if (item.getRowId() == current)
            {
              index = i;
              break;
            }
          }
          listView.setSelection(index);
        }
      }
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
  
  /**
   * State 0 hides the extra options and labels the button title plus "more". State 1 shows them
   * and uses title plus "less". Any other state changes nothing.
   */
  private static void updateToggleLabel(Activity activity, int state, LinearLayout layoutMore, Button buttonMore)
  {
    switch (state)
    {
    case 0:
      layoutMore.setVisibility(View.GONE);
      // The two strings are joined with no separator, so any spacing must come from the resources
      // themselves.
      buttonMore.setText(activity.getApplicationContext().getResources().getString(R.string.text_cmd_title) + 
                         activity.getApplicationContext().getResources().getString(R.string.text_cmd_more));
      break;

    case 1:
      layoutMore.setVisibility(android.view.View.VISIBLE);
      buttonMore.setText(activity.getApplicationContext().getResources().getString(R.string.text_cmd_title) + 
                         activity.getApplicationContext().getResources().getString(R.string.text_cmd_less));
      break;    
    }
  }

  /**
   * selectedItem is the row id reselected after every filter. selectedCategory seeds the category
   * tag. A positive pageCode hides the category controls when that page is found. allItems is kept
   * by reference and read again on every filter.
   */
  public static void show(final Activity activity, ArrayList allItems, final Handler handler, final long selectedItem, 
                          long selectedCategory, long pageCode)
  {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
    
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    final View textEntryView = layoutInflater.inflate(R.layout.dialog_search_list, null);
    
    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
    {
      @Override
      public void onClick(DialogInterface dialog, int whichButton)
      {
      }
    });
    
    // The adapter's backing list. filterList clears and refills it in place, so the adapter, the
    // item click listener and filterList all work on this one list.
    final ArrayList items = new ArrayList();  // to be filled
    
    alertDialog.setView(textEntryView);
    
    // find controls
    
    final ListView listView = (ListView)textEntryView.findViewById(R.id.COMMon_dialogs_listView);
    final EditText editSearch = (EditText)textEntryView.findViewById(R.id.COMMon_dialogs_editSearch);
    final Button buttonMore = (Button)textEntryView.findViewById(R.id.COMMon_dialogs_cmdMore);
    final LinearLayout layoutMore = (LinearLayout)textEntryView.findViewById(R.id.COMMon_dialogs_layoutMore);
    // The adapter is built on items, the same list filterList mutates.
    final CountryListAdapter countryListAdapter = new CountryListAdapter(activity.getApplicationContext(), activity, R.layout.country_chooser_item, items);
    final RadioGroup radioGroupFilter = (RadioGroup)textEntryView.findViewById(R.id.COMMon_dialogs_radioGroupFilter);
    final RadioButton radioFilterNone = (RadioButton)textEntryView.findViewById(R.id.COMMon_dialogs_radioFilterNone);
    final Button buttonSearchCategory = (Button)textEntryView.findViewById(R.id.COMMon_dialogs_cmdSearchCategory);
    final Button buttonClearCategory = (Button)textEntryView.findViewById(R.id.COMMon_dialogs_cmdClearCategory);
    final TextView labelCategory = (TextView)textEntryView.findViewById(R.id.COMMon_dialogs_labelCategory);
    // These final aliases let the anonymous listeners below capture the lists.
    final ArrayList localItems = allItems;
    final TMApplication application = (TMApplication)activity.getApplication();
    final ArrayList filteredItems = items;
    
    // build category button
    
    buttonSearchCategory.setTag(new Long(selectedCategory));
    // The tag set just above already holds the category. The lookup only changes the button text,
    // which stays as the layout defines it when no category is found.
    if (selectedCategory > 0)
    {
      Country country = DatabaseQueries.findCategoryById(application, selectedCategory);
      if (country != null)
      {
        // The label is picked from the category's type, resource name, custom name and code.
        String categoryLabel = ResourceUtils.pickLabel(activity, country.getType(), country.getResName(), country.getCustomName(), country.getCode());
        buttonSearchCategory.setText(categoryLabel);
      }
    }
    
    // hide category controls when the page exists
    
    if (pageCode > 0)
    {
      // The controls are hidden only when the page lookup returns a result; an unknown page code
      // leaves them visible.
      if (DatabaseQueries.findPageById(application, pageCode) != null)
      {
        buttonClearCategory.setVisibility(View.GONE);
        labelCategory.setVisibility(View.GONE);
        buttonSearchCategory.setVisibility(View.GONE);
      }
    }
    
    // content listener
    
    editSearch.addTextChangedListener(new TextWatcher()
                                      {

                                        @Override
                                        public void afterTextChanged(Editable s)
                                        {
                                          try
                                          {                                            
                                            // Refilters on every edit using the current tags.
                                            // Exceptions are caught so a failing filter does not
                                            // interrupt typing.
                                            filterList(listView, countryListAdapter, localItems, filteredItems, editSearch.getText().toString(), radioGroupFilter.getTag(),
                                                       buttonSearchCategory.getTag(), selectedItem);
                                          }
                                          catch (Exception ex)
                                          {
                                          }
                                        }

                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                        {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count)
                                        {
                                        }
                                        
                                      });
    
    radioGroupFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId)
          {
            // Maps each radio id to a type value, and filterList keeps only entries whose type
            // equals it. For example, the period button gives 4. The none button, or any id not
            // listed, gives 0 and turns the type filter off.
            Integer selected = 0;
            
            switch (checkedId)
            {
            case R.id.COMMon_dialogs_radioFilterNone:
              selected = 0;
              break;                
            case R.id.COMMon_dialogs_radioFilterRegion:
              selected = 1;
              break;
            case R.id.COMMon_dialogs_radioFilterCategory:
              selected = 2;
              break;
            case R.id.COMMon_dialogs_radioFilterPeriod:
              selected = 4;
              break;
            case R.id.COMMon_dialogs_radioFilterResidence:
              selected = 8;
              break;
            case R.id.COMMon_dialogs_radioFilterIcon:
              selected = 16;
              break;
            case R.id.COMMon_dialogs_radioFilterImage:
              selected = 32;
              break;
            }
            
            // The tag is stored before filtering because filterList reads the type from this tag.
            radioGroupFilter.setTag(selected);
            
            // filter list
            
            filterList(listView, countryListAdapter, localItems, filteredItems, editSearch.getText().toString(), radioGroupFilter.getTag(),
                                    buttonSearchCategory.getTag(), selectedItem);
          }
        });

    buttonMore.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // The tag must already be an Integer before the first click, which the setup below
            // ensures.
            Integer selected = (Integer)buttonMore.getTag();
            
            // Flips the state between 0 and 1. Any other value is kept unchanged.
            switch (selected)
            {
            case 0:
              selected = 1;
              break;

            case 1:
              selected = 0;
              break;    
            }
            
            buttonMore.setTag(selected);
            
            updateToggleLabel(activity, selected, layoutMore, buttonMore);
          }
        });

    // Checking the radio button may fire the listener before the tag is set; filterList then
    // returns early on the null tag. The setTag call after it sets the tag either way.
    radioFilterNone.setChecked(true);
    // From here on the type tag is never null, so typing always filters.
    radioGroupFilter.setTag(new Integer(0));
    
    Integer selected = new Integer(0);
    // The toggle starts at state 0, with the extra options hidden.
    buttonMore.setTag(selected);
    
    updateToggleLabel(activity, selected, layoutMore, buttonMore);
    
    // The dialog is created before the category and item listeners because they call cancel on it.
    final AlertDialog dialog = alertDialog.create();
    
    dialog.setTitle(activity.getResources().getString(R.string.text_travel_goto_title));
    
    buttonSearchCategory.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Sends what 27 carrying the selectedCategory passed to show, not the button's current
        // tag, then closes the dialog.
        postMessage(handler, 27, new Long(selectedCategory));
        dialog.cancel();
      }
    });
    
    buttonClearCategory.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Resetting the tag to 0 turns the category filter off; the refilter then shows all
        // entries that match the text and type.
        buttonSearchCategory.setTag(new Long(0));
        buttonSearchCategory.setText(activity.getResources().getString(R.string.text_cmd_select_category)); 
        filterList(listView, countryListAdapter, localItems, filteredItems, editSearch.getText().toString(), radioGroupFilter.getTag(),
                                        buttonSearchCategory.getTag(), selectedItem);
      }
    });
    
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        PlaceItem item = null;
        
        try
        {
          // position indexes filteredItems, the list behind the adapter. If the lookup fails, item
          // stays null and the message is still sent with a null object.
          item = (PlaceItem)filteredItems.get(position);
        }
        catch (Exception ex)
        {
        }
           
        postMessage(handler, 26, item);
        
        dialog.cancel();
      }
    };
    
    final ListView listViewCopy = listView;
    listViewCopy.setOnItemClickListener(listener);
    
    // While the list flings or is dragged, the adapter is marked as scrolling. Once it settles,
    // each visible row whose entry lacks an icon or a flag gets an image load request, and the
    // adapter is refreshed.
    listViewCopy.setOnScrollListener(new android.widget.AbsListView.OnScrollListener()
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
          CountryListAdapter cla = (CountryListAdapter)listViewCopy.getAdapter();
          
          switch (scrollState)
          {
          case SCROLL_STATE_FLING:
          case SCROLL_STATE_TOUCH_SCROLL:
            cla.setScrolling(true);
            break;
            
          default:
            cla.setScrolling(false);
            int count = view.getChildCount();
            CountryListAdapter.ViewHolder holder = null;
            ImageView icon = null;
            for (int i=0; i<count; i++)
            {
              View child = view.getChildAt(i);
              holder = (CountryListAdapter.ViewHolder)child.getTag();
              if (holder != null)
              {
                icon = holder.getImageView();
              }
              if (holder.getCountry() != null)
              {
                if ((holder.getCountry().getIcon() == null) || (holder.getCountry().getFlag() == null))
                {
                  // Passes the child index i within the visible rows, not the list position.
                  cla.loadImage(i, icon, holder.getCountry());
                }
              }
            }
            
            cla.notifyDataSetChanged();
            break;
          }
          
        }
        catch (Exception ex)
        {
        }
      }
      
    });
    
    // Shown only after every listener is attached.
    dialog.show();
  }
  
}
