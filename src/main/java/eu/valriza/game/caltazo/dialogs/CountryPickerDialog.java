/*
 * Builds and shows a dialog for picking one CountryItem from a list, filtered by search text, a
 * category radio group and a type radio group. Each filter change runs filterList, which rebuilds
 * the shared filtered list from the full list, sorts it by name and reattaches the adapter. The
 * current filter values live in the radio groups' tags, and a null tag makes filterList return at
 * once. A row click posts the chosen item to the caller's handler with what 30 and closes the
 * dialog, while a toggle button shows or hides the extra filters and a scroll listener defers
 * image loading until scrolling stops.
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

import androidx.appcompat.app.AlertDialog;

import eu.valriza.game.caltazo.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public abstract class CountryPickerDialog {
    /**
     * When itemId is above zero, it is the id of the entry to select after each filtering pass.
     */
    public static void show(final Activity activity, final ArrayList items, final Handler handler, long itemId) {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater li = activity.getLayoutInflater();
        //inflate the dialog view
        final View view = li.inflate(R.layout.country_selector, null);
        //set the cancel button listener
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
        });
       
        final AlertDialog dialog;
        // Serves as the adapter's data, so the adapter sees every in-place rebuild; the full list
        // items is only read.
        final ArrayList filteredlist = new ArrayList();
        builder.setView(view);
        final ListView listView = (ListView) view.findViewById(R.id.lvCountries);
        final EditText search = (EditText) view.findViewById(R.id.etSearch);
        final Button toggleButton = (Button) view.findViewById(R.id.btnToggle);
        final LinearLayout toggleLayout = (LinearLayout) view.findViewById(R.id.llbottom);
        final CountrySelectorAdapter adapter =
        	new CountrySelectorAdapter(activity.getApplicationContext(), activity, R.layout.country_row, filteredlist);
        final RadioGroup categoryGroup = (RadioGroup) view.findViewById(R.id.rgCategory);
        final RadioButton categoryAll = (RadioButton) view.findViewById(R.id.rbAll);
        final RadioGroup typeGroup = (RadioGroup) view.findViewById(R.id.rgType);
        final RadioButton typeAll = (RadioButton) view.findViewById(R.id.rbAll2);
        //add change listener
        search.addTextChangedListener(new TextWatcher() {
        	
            // Refilters on every edit using the current tags; an exception is swallowed and the
            // list keeps whatever state the pass reached.
            public void afterTextChanged(Editable s) {
            	try {
            		filterList(listView, adapter, items, filteredlist,
            				search.getText().toString(), categoryGroup.getTag(), typeGroup.getTag(), itemId);
            	} catch (Exception e) {
            	}
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
       });
       
       //add a logic listener to the radio buttons
       //category button group
       categoryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
       		  public void onCheckedChanged(RadioGroup group, int checkedId) {
              	// Stores the checked button's category value in the group's tag. 0 means any
              	// category, and any other value must equal an item's getCategory() exactly; an
              	// unknown id keeps 0.
              	Integer newId = new Integer(0);
              	switch (checkedId) {
         			case R.id.rbAll:
         				newId = new Integer(0);
         				break;
         			case R.id.rbContinent2:
         				newId = 2;
         				break;
         			case R.id.rbContinent8:
         				newId = 8;
         				break;
         			case R.id.rbContinent32:
         				newId = 32;
         				break;
         			case R.id.rbContinent1:
         				newId = 1;
         				break;
         			case R.id.rbContinent4:
         				newId = 4;
         				break;
         			case R.id.rbContinent16:
         				newId = 16;
             			break;
              	}
       	        categoryGroup.setTag(newId);
       	        filterList(listView, adapter, items, filteredlist,
       	        		search.getText().toString(), categoryGroup.getTag(), typeGroup.getTag(), itemId);
       	  }	  	
       });
       //type button group
       typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
       		  public void onCheckedChanged(RadioGroup group, int checkedId) {
       			  //skip until the type tag has been initialized
   			      if (typeGroup.getTag() == null) return;        			  
              	// Stores the checked button's region value in the tag: 9 means any, while 1 or 0
              	// must equal an item's getRegion(). An unknown id gives 0.
              	Integer newId = new Integer(0);
         		switch (checkedId) {
         			case R.id.rbAll2:
         				newId = 9;
         				break;
         			case R.id.rbType1:
         				newId = 1;
         				break;
         			case R.id.rbType0:
         				newId = 0;
         				break;
         		}	
       	        typeGroup.setTag(newId);
       	        filterList(listView, adapter, items, filteredlist,
       	        	search.getText().toString(), categoryGroup.getTag(), typeGroup.getTag(), itemId);
       	  }	  	
       });    
       //end of add listeners
                           
       //enables the toggle button
       toggleButton.setOnClickListener(new View.OnClickListener() {	
    	   public void onClick(View v) {	
    		   // The tag holds the current mode, 0 (extra filters hidden) or 1 (shown). The next
    		   // mode is applied through updateToggle and then stored; any other value is passed
    		   // on unchanged.
    		   Integer newMode = (Integer) toggleButton.getTag();
    		   switch (newMode.intValue()) {
    			case 0:
    				newMode = 1;
    				break;
    			case 1:
    				newMode = 0;
    				break;
    			}
    		   updateToggle(activity, newMode, toggleLayout, toggleButton);
    		   toggleButton.setTag(newMode);
    	   }
       });    

       // Order matters here. If checking rbAll fires the category listener, its filterList call
       // returns early because the type tag is still null. The type tag is set next so the type
       // listener passes its guard when typeAll is checked, and, when that check fires it, stores
       // 9 and runs the first filter.
       categoryAll.setChecked(true);
       categoryGroup.setTag(new Integer(0));  //any category
       typeGroup.setTag(new Integer(0));
       typeAll.setChecked(true);
       Integer initMode = new Integer(0);     //toggle OFF    
       toggleButton.setTag(initMode);
       updateToggle(activity, initMode, toggleLayout, toggleButton);
       // Must be assigned before the item click listener is created, because that listener
       // captures and cancels this final local.
       dialog = builder.create();
       dialog.setTitle(activity.getResources().getString(R.string.text_countries));
       //post the clicked item in the handler and close the dialog
       listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView parent, View v, int position, long id){
        	   // If the position is outside filteredlist, the exception is swallowed and null is
        	   // posted as the result.
        	   CountryItem countryItem = null;  
        	   try { 
                   countryItem = (CountryItem) filteredlist.get(position);
        	   }
        	   catch (Exception e) {}
        	   postResult(handler, 30, countryItem);
               dialog.cancel();
           }  
       });
       
       //load the images of the visible rows when scrolling stops
       listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				try {
                    CountrySelectorAdapter listAdapter = (CountrySelectorAdapter) listView.getAdapter();
                    // Any state other than idle, a touch scroll or a fling, turns scrolling mode
                    // on.
                    if (state != SCROLL_STATE_IDLE) {
                            listAdapter.setScrolling(true);
                    }
                    else {
                    	// leave the scrolling mode so that getView() loads the images again
                            listAdapter.setScrolling(false);
                    		// reload the missing images of the visible rows through their holders
                            int start = 0;
                            // Walks only the currently attached child views, whose tags hold the
                            // row holders, and queues loads for rows whose entry lacks a flag or a
                            // thumbnail.
                            int end = view.getChildCount();
                            ImageView image = null;
                            CountrySelectorAdapter.ViewHolder holder = null;
                            for(int i=start;i<end;i++){
                                    holder = (CountrySelectorAdapter.ViewHolder)view.getChildAt(i).getTag();
                                    if (holder != null) {
                                		image = holder.getImageView();
                                	}
                                	if (holder.getCountry() != null) {
                                		if ((holder.getCountry().getFlag() == null)||
                                			(holder.getCountry().getThumbnail() == null)) {
                                                listAdapter.loadImage(i, image, holder.getCountry());
                                		}
                                	}
                            }
                            // Rebinds the visible rows so that getView, now outside scrolling
                            // mode, shows or loads their images.
                            listAdapter.notifyDataSetChanged();
                    }
				}
				catch (Exception e){
				}
			}
    	});
       
       dialog.show();    
    }
    
    /**
     * Takes a pooled Message from the handler, sets what to the result code with zeroed args and
     * the given object, and sends it to that handler's thread.
     */
    private static void postResult(Handler handler, int result, Object obj) {
    	Message m = handler.obtainMessage();
    	m.what = result;
    	m.arg1 = 0;
    	m.arg2 = 0;
    	m.obj = obj;
    	handler.sendMessage(m);
      }
    
    /**
     * Mode 0 hides the bottom layout and labels the button text_more plus text_continents. Mode 1
     * shows the layout and uses text_regions, and other values change nothing.
     */
    private static void updateToggle(Activity activity, int newMode, 
    		LinearLayout toggleLayout, Button toggleButton) {
       	switch (newMode) {
    		case 0:
    			toggleLayout.setVisibility(LinearLayout.GONE);
    			toggleButton.setText(
    					activity.getApplicationContext().getResources().getString(R.string.text_more)+
    					activity.getApplicationContext().getResources().getString(R.string.text_continents));
    			
    			break;
    		case 1:
    			toggleLayout.setVisibility(LinearLayout.VISIBLE);
    			toggleButton.setText(
    					activity.getApplicationContext().getResources().getString(R.string.text_more)+
    					activity.getApplicationContext().getResources().getString(R.string.text_regions));
    			break;
    		default:
    			break;
    	} 	
    }
    
    /*
       Filters the original list (items) into filteredlist (the actually shown items)
       by the text filter, the category filter and the type filter,
       sorts the result by name and selects the item with the given id, if any.
       params:
       adapter: adapter of the result list
       textfilter: the value of the search text field
       category: the value of the category radio group (0 = any)
       type: the value of the type radio group (9 = any)
    */
    
  private static void filterList(ListView listView, CountrySelectorAdapter adapter, ArrayList items, ArrayList filteredlist, 
    		String textfilter, Object category, Object type, long itemId) {
      //exit if parameters are not valid (can used for cancellation function)
      if ((category == null) || (type == null)) return;
      // The tags are boxed Integers set by the listeners. A category of 0 or below disables the
      // category check, and a type of 9 disables the region check.
      int categoryfilter = (Integer) category;
      int typefilter = (Integer) type;
  	  boolean textMatch, categoryMatch, typeMatch;
  	  //localize text filter to current language
      Locale l = Locale.getDefault();
  	  // The filter and the names are both uppercased with the default locale, which makes the
  	  // match a case-insensitive substring test; for example, "ger" becomes "GER" and matches
  	  // "ALGERIA". An empty filter passes every name.
  	  textfilter = textfilter.toUpperCase(l);
  	  //clear the filteredlist and add the matching items only
      filteredlist.clear();
  	  // Each pass rebuilds the list from scratch, so filters never stack on an earlier result.
  	  for (int i=0; i < items.size(); i++) { 
  		  CountryItem countryItem = (CountryItem) items.get(i);
  		  // (re)set matching flags
  		  textMatch = true; categoryMatch = true; typeMatch = true;
  		  // textfilter setting
  		  if (!textfilter.equals("")) {
  			  String countryNameUpperCase = countryItem.getName().toUpperCase(l);
  			  textMatch = (countryNameUpperCase.contains(textfilter));
  		  }
  		  // categoryfilter
  		  if (categoryfilter > 0) {
  			  categoryMatch = (categoryfilter == countryItem.getCategory());
  		  }
  		  // typefilter
  		  typeMatch = ((typefilter == 9) || (typefilter == countryItem.getRegion()));
  		  // add the item to the filtered list in case of possitive match
  		  if (textMatch && categoryMatch && typeMatch) filteredlist.add(countryItem);   	  
  	  }
  	  //Sort filtered result List
  	  Collections.sort(filteredlist, new NameComparator());
  	  // Set the adapter to the listview with the right item selected
  	  listView.setAdapter(adapter);
      adapter.notifyDataSetChanged();
      if (filteredlist.size() > 0) {
    	  int selectedIndex = 0;
    	  // A selection is made only for a positive itemId, and if no filtered entry has that id,
    	  // index 0 is selected. With itemId 0 or less, setSelection is not called.
    	  if (itemId > 0) {
    		  for (int i=0; i<filteredlist.size();i++) {
    			  CountryItem c = (CountryItem) filteredlist.get(i);
    			  if (c.getId() == itemId) {
    				  selectedIndex = i;
    				  break;
    			  }
    		  }
        	  listView.setSelection(selectedIndex);
    	  }
      }	   	  
  }
 
  //sorts country items by name ("01" ascending, "02" descending)
  private static class NameComparator implements Comparator {
   	    Locale l = null;
   	    /**
   	     * Fixed to "01", so sorting is always ascending. result keeps the last value and is
   	     * returned unchanged for any other order code.
   	     */
   	    String sortOrder = "01";
   	    int result = 0;
   	
       public int compareItems(CountryItem f1, CountryItem f2) {
          // The Collator compares by the locale's rules for letters and accents rather than raw
          // char codes; a new instance is fetched on each comparison.
          Collator c = Collator.getInstance(l);
          if (sortOrder.equals("01"))
              result = c.compare(f1.getName(), f2.getName());
          if (sortOrder.equals("02"))
              result = -c.compare(f1.getName(), f2.getName());
          return result;
       }
       
       public NameComparator(){
           l = Locale.getDefault();
       }
       
       /**
        * Casts both arguments to CountryItem, so the list being sorted must hold only CountryItem
        * entries.
        */
       public int compare(Object o1, Object o2){
           CountryItem f1 = (CountryItem)o1;
           CountryItem f2 = (CountryItem)o2;
           return compareItems(f1, f2);
       } 
    }
  

}
