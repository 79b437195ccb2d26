/*
 * Lists provinces from the database and lets the user narrow them with a text search on the name
 * and a country filter chosen in a picker dialog, and sort them by name or by label in either
 * direction. initViews builds the country list and calls setupListeners, which restores the saved
 * query, modes, list position and country id from Preferences, wires the controls and does the
 * first load. Most changes run loadItems and then refreshList: loadItems rebuilds and sorts
 * visibleItems, and refreshList attaches a new adapter and puts back the selection. A tap or
 * context-menu choice sends the chosen province on through sendMessage, and onPauseInternal writes
 * the state back to Preferences.
 */
package eu.valriza.game.caltazo;

import app.settings.Preferences;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.DatabaseQueries;
import app.util.ResourceUtils;
import app.gallery.ImageLoadingAdapter;
import caltazo.database.Country;
import caltazo.database.Province;
import eu.valriza.game.caltazo.dialogs.CountryItem;
import eu.valriza.game.caltazo.dialogs.CountryPickerDialog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Fields from searchQuery to groupId make up the state that onPauseInternal saves and restoreState
 * reads back.
 */
public class ProvinceListFragment extends BaseFragment {
    private TMApplication application;
	boolean reloadPending=false;
	private TextView titleView=null;
	private ListView listView  =null;
	private EditText searchField =null;
	private ImageButton clearSearchButton =null;
	private TextView countView = null;
	private Button sortByNameButton =null;
	private Button sortByValueButton =null; 
	private Button searchButton =null;
	private Button filterButton =null;
	private Button selectionButton =null;
	private Button clearFilterButton =null;
	private LinearLayout filterPanel =null;
	private String searchQuery ="";
	private int selectedPosition =-1;
	private int savedIndex = -1;
	private int savedIndex2 = -1;
	private long groupId = 0;
	/**
	 * "03" is the only search mode under which a non-empty query can match anything in loadItems.
	 */
	private String searchMode ="03";
	/**
	 * "01"/"02" sort by name and "07"/"08" by label; SortComparator leaves the order unchanged for
	 * any other value.
	 */
	private String sortMode ="01";
	/**
	 * Rows currently shown, in sorted order, and the same list the adapter is given; list
	 * positions index into it through itemAt.
	 */
	private ArrayList visibleItems = new ArrayList();
	/**
	 * Loaded once from the database on the first loadItems call and kept for the life of this
	 * instance.
	 */
	private List allItems = null;
	private ImageLoadingAdapter adapter =null;
	/**
	 * Country entries built in initViews; they feed the picker dialog and the name lookup in
	 * updateSelectionLabel.
	 */
	private ArrayList groups = new ArrayList();
	/**
	 * Receives the picker dialog's result on the thread whose looper this fragment is created on.
	 */
	Handler resultHandler = new Handler(new MessageCallback());
	
	public ProvinceListFragment() {
	}
	
	public ProvinceListFragment(Context context, Handler handler) {
		super(context, R.layout.fragment_continent, handler);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void initViews(View view, Bundle savedInstanceState) {
		try {
			application = (TMApplication) getActivity().getApplication();
			titleView = (TextView) view.findViewById(R.id.FragmentContinentTitle);
			listView = (ListView) view.findViewById(R.id.continentListView);
			searchField = (EditText) view.findViewById(R.id.FragmentContinentSearchField);
			searchButton = (Button) view.findViewById(R.id.FragmentContinentSearchButton);
			filterPanel = (LinearLayout) view.findViewById(R.id.FragmentContinentFilterPanel);
			filterButton = (Button) view.findViewById(R.id.FragmentContinentFilterButton);
			selectionButton = (Button) view.findViewById(R.id.FragmentContinentSelectionButton);
			clearFilterButton = (Button) view.findViewById(R.id.FragmentContinentClearFilterButton);
			clearSearchButton = (ImageButton) view.findViewById(R.id.FragmentContinentClearButton);
			countView = (TextView) view.findViewById(R.id.FragmentContinentCount);
			sortByNameButton = (Button) view.findViewById(R.id.FragmentContinentSortByNameButton);
			sortByValueButton = (Button) view.findViewById(R.id.FragmentContinentSortByValueButton);
			
			// One CountryItem per country, keeping the database order, with a label and a flag
			// drawable id resolved now.
			List countries = DatabaseQueries.listAllItemsOfKind(application);

			for (int i=0; i < countries.size(); i++) {
				Country c = (Country)countries.get(i);
				String fullName = ResourceUtils.pickLabel(getActivity(), c.getType(), c.getResName(), c.getCustomName(), c.getCode());
				int resId = AppUtils.getDrawableId(getActivity().getApplicationContext(), 
						c.getResDrawFlagName());
				groups.add(new CountryItem(c.getId(), c.getCode(), 
						fullName, c.getType(), resId, c.getCustomColor(),
						c.getContinent() 
					));
			}
			// setupListeners restores saved state and does the first load, so the country list
			// above has to be complete before it runs.
			setupListeners();

			registerForContextMenu(this.listView);
		} catch (Exception e) {
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	protected void onPauseInternal() {
		Preferences p = new Preferences(getActivity().getApplicationContext());
		p.putString(Preferences.PROVINCE_SEARCH_QUERY,searchQuery);
		p.putString(Preferences.PROVINCE_SEARCH_MODE,searchMode);
		// The first visible row is saved and later restored as selectedPosition, so the list comes
		// back scrolled to the same place.
		p.putInt(Preferences.PROVINCE_LIST_POSITION,listView.getFirstVisiblePosition());
		p.putInt(Preferences.PROVINCE_INDEX,savedIndex);
		p.putInt(Preferences.PROVINCE_INDEX2,savedIndex2);
		p.putString(Preferences.PROVINCE_SORT_MODE,sortMode);
		p.putLong(Preferences.PROVINCE_GROUP_ID,groupId);
	}
	


	protected void restoreState() {
		Preferences p = new Preferences(getActivity().getApplicationContext());
		searchQuery = p.getString(Preferences.PROVINCE_SEARCH_QUERY,"");
		// The default here is "", not "03", so if a non-empty query is restored, loadItems drops
		// every row until the search text changes or the search button sets the mode.
		searchMode = p.getString(Preferences.PROVINCE_SEARCH_MODE,"");
		// These getInt and getLong calls take no default, so the value for a missing key comes
		// from Preferences.
		selectedPosition  = p.getInt(Preferences.PROVINCE_LIST_POSITION);
		savedIndex = p.getInt(Preferences.PROVINCE_INDEX);
		savedIndex2 = p.getInt(Preferences.PROVINCE_INDEX2);
		sortMode = p.getString(Preferences.PROVINCE_SORT_MODE,"");
		groupId = p.getLong(Preferences.PROVINCE_GROUP_ID);

	}
	
	protected void setupListeners() {
		try {
			if (reloadPending) {
				onReloadRequested();
			}
			// Runs before the widgets are filled, so the field text, labels and first load below
			// all use the saved values.
			restoreState();

			// Flips the filter panel from its layout state.
			toggleFilterPanel();
			updateFilterButton();
			updateSelectionLabel();

			titleView.setText(getResources().getString(R.string.action_title)+" "+getResources().getString(R.string.diff_countries));
			// The saved query goes in before the watcher is added, so restoring it does not set
			// the mode to "03" or start a reload.
			searchField.setText(searchQuery);
			searchField.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable edt) {
					try {
						String text = searchField.getText().toString();

						// Editing the text always switches to the name search mode.
						searchMode="03";
						// Store the filter value, convert to uppercase for case-insensitive search.
						Locale locale = Locale.getDefault();
						searchQuery=text;
						// The query is kept upper-cased, and loadItems upper-cases each name with
						// the same default locale, so matching ignores case; e.g. "ro" becomes
						// "RO" and matches "Roma".
						searchQuery=searchQuery.toUpperCase(locale);
						loadItems(true);
						refreshList();
						updateFilterButton();
					} catch (Exception e) {

					}
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					searchMode="03";
					loadItems(true);
					refreshList();
				}
			});
			filterButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleFilterPanel();
					updateFilterButton();
					updateSelectionLabel();
				}
			});
			selectionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The result comes back as message 30 on resultHandler and is handled by
					// MessageCallback.
					CountryPickerDialog.show(getActivity(), groups, resultHandler, 0L);
				}
			});
			clearFilterButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 0 means no country filter, since loadItems and both label methods check only
					// for groupId > 0.
					groupId=0;
					loadItems(true);
					refreshList();
					updateFilterButton();
					updateSelectionLabel();
				}
			});
			clearSearchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						searchField.setText("");
					} catch (Exception e) {
					}
				}
			});
			
			
			sortByNameButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Resetting the position keeps refreshList from scrolling the new order to the
					// old row.
					selectedPosition=-1;
					// The first press after a label sort picks "01"; later presses switch between
					// "01" and "02".
					if (sortMode.equals("01") || sortMode.equals("02")) {
						// Toggle by name
						if (sortMode.equals("01")) sortMode="02"; else sortMode="01";
					} else {
						// by name
						sortMode="01";
					}
					loadItems(true);
					refreshList();
				}
			});
			sortByValueButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectedPosition=-1;
					if (sortMode.equals("07") || sortMode.equals("08")) {
						// Toggle by value
						if (sortMode.equals("07")) sortMode="08"; else sortMode="07";
					} else {
						// by value
						sortMode="07";
					}
					loadItems(true);
					refreshList();
				}
			});
			
			// Not forced, so visibleItems is rebuilt only if it is empty, but it is sorted either
			// way.
			loadItems(false);
			refreshList();
		} catch (Exception e) {
		}
	}

   	public void onReloadRequested() {
	}
	/**
	 * Flips between VISIBLE and GONE, so the filter button opens and closes the panel in turn.
	 */
	private void toggleFilterPanel() {
		if (filterPanel.getVisibility()!= View.VISIBLE) {
			filterPanel.setVisibility(View.VISIBLE);
		} else {
			filterPanel.setVisibility(View.GONE);
		}
	}

	private void updateFilterButton() {
		// Counts active filters, at most 2; e.g. query "RO" with groupId 5 gives "(2)", and no
		// query with groupId 0 gives "(0)".
		int cnt=0;
		if (!searchQuery.equals("")) cnt++;
		if (groupId > 0) cnt++;
		String s = "(" + AppUtils.formatNumber(cnt) + ")";
		
		if (filterPanel.getVisibility()!= View.VISIBLE) {
			filterButton.setText(getResources().getString(R.string.filter) + getResources().getString(R.string.expand) + s);
		} else {
			filterButton.setText(getResources().getString(R.string.filter) + getResources().getString(R.string.compress) + s);
		}
	}
	private void updateSelectionLabel() {
		String s="";
		// Finds the chosen country by id in a linear scan; if groupId is 0, no id matches, or the
		// matched name is empty, the button shows the all-countries text.
		if (groupId > 0 && groups.size() > 0) {
			for (Iterator itemIterator = groups.iterator(); itemIterator.hasNext();) {
			 	CountryItem item = (CountryItem)itemIterator.next();
		 		if (item.getId() == groupId) {
		 			s = item.getName();
		 			break;
		 		}
		 	}
		}
		if (s.equals("")) {
			selectionButton.setText(getResources().getString(R.string.all_countries));
		} else {
			selectionButton.setText(s);
		}
	}

    // Read data from database
    private void loadItems(boolean forceReload) {
    	Locale locale = null;
    	try {
    		// Rebuilds the visible rows on a forced call or when none are visible yet; otherwise
    		// it only sorts them again.
    		if (visibleItems.size() == 0 || forceReload == true) {
    			if (allItems == null) {
    				allItems= DatabaseQueries.loadAll(application, 1);
        			for (int i=0; i < allItems.size(); i++) {
        				Province province = (Province)allItems.get(i);
        				Country category = DatabaseQueries.findCategoryById(application, province.getCountryId());
        				// Each province's sort order is set to the drawable id of its country's
        				// flag, looked up once while allItems is first loaded.
        				province.setSortOrder(AppUtils.getDrawableId(getActivity().getApplicationContext(),
        						category.getResDrawFlagName()));
        			}
    			}
				visibleItems.clear();
				locale = Locale.getDefault();
				for (int i=0; i < allItems.size(); i++) {
					try {
        				Province province = (Province)allItems.get(i);
        				String name = ResourceUtils.chooseNonEmpty(province.getName(), province.getCustomName());
        				String label = ResourceUtils.pickLabel(getActivity(),
        						province.getLevel(), province.getCustomColor(), province.getCentral(), province.getCustomFlag());
        				int keep=1;
						if (!searchQuery.equals("")) {
							// With a query set, a row is kept only when the mode is "03" and its
							// upper-cased name contains the query.
							if (!searchMode.equals("03") || !name.toUpperCase(locale).contains(searchQuery)) keep=0;
						}
						// Skip other countries when filtering by category
						if (groupId > 0 && province.getCountryId() != groupId) keep=0;
						if (keep==1) {
							// Only kept rows get fullName set to the label, and the label sort in
							// SortComparator compares that field.
							province.setFullName(label);
							visibleItems.add(province);
						}
					} catch (Exception e) {
					}
				}
			}
			locale = Locale.getDefault();
			// A new comparator is built on each call, so it uses the sortMode in effect at that
			// moment.
			Collections.sort(visibleItems, new SortComparator(locale, sortMode));
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null for an index outside visibleItems instead of throwing, and callers check for
	 * null.
	 */
	private Province itemAt(int index) {
		Province result=null;
		try {
			result = (Province)visibleItems.get(index);
		} catch (Exception e) {

		}
		return result;
	}

   
	public class SortComparator implements Comparator {
		Locale locale;
		String sortMode;
		int result=0;
		public SortComparator(Locale lctl,	String sort_mode) {
			locale = lctl;
			sortMode= sort_mode;
		}
		@Override
		public int compare(Object arg1, Object arg2) {
			return compareItems((Province)arg1, (Province)arg2);
		}
		public int compareItems (Province a, Province b) {
			
			// Compares with the locale's Collator, so accents and case are ordered by that locale,
			// not by raw character codes.
			Collator collator = Collator.getInstance(locale);
			String s1, s2;
			
			s1 = ResourceUtils.chooseNonEmpty(a.getName(), a.getCustomName());
			s2 = ResourceUtils.chooseNonEmpty(b.getName(), b.getCustomName());

			// "01" negates the collator result, so name sort "01" is descending and "02"
			// ascending; "07" and "08" do the same with fullName.
			if (sortMode.equals("01")) result= -collator.compare(s1, s2);
			if (sortMode.equals("02")) result= collator.compare(s1, s2);
			 
			s1= a.getFullName();
			s2= b.getFullName();
			
			if (sortMode.equals("07")) result= -collator.compare(s1, s2);
			if (sortMode.equals("08")) result= collator.compare(s1, s2);

			// For a mode outside the four handled ones, result is never assigned and keeps 0 on
			// this fresh comparator, so the stable sort leaves the load order as it is.
			return result;
		}
	}

	private void refreshList() {
		try {
			
			// A new adapter is built over visibleItems on every refresh instead of notifying the
			// old one.
			adapter = new ImageLoadingAdapter(getActivity().getApplicationContext(), 
					getActivity(), R.layout.listview_row_continent, visibleItems);
			listView.setAdapter(adapter);
			// To optimize the processor work
			setupScrolling(listView);
			
			countView.setText(""+AppUtils.formatNumber(visibleItems.size()) );
			if (visibleItems.size()>0) {
				// Position 0 is skipped, since a new adapter already starts at the top, and -1
				// means no position to restore.
				if (selectedPosition>0) {
					listView.setSelection(selectedPosition);
				}
			}		
			updateSortButtons();
		} catch (Exception e) {
		}
	}
	
	
	public void setupScrolling(ListView list) {
		// Pause image loading while the list is scrolling
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}
			public void onScrollStateChanged(AbsListView v, int scrollState) {
				try {
					ImageLoadingAdapter adapter = (ImageLoadingAdapter)list.getAdapter();
					// While the list moves, the adapter's scrolling flag is set; once it is idle,
					// the on-screen rows that lack either flag drawable get an async load started.
					if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						adapter.scrolling = true;
					} else {
		        		adapter.scrolling = false;
		        		int childCount = v.getChildCount();
		        		ImageView flagImageView=null;
		        		for (int i=0; i < childCount; i++) {
		        			// Reload only the rows that still lack the normal or alternate flag image
		        	        View listviewView = v.getChildAt(i);
		               	 	ImageLoadingAdapter.CountryHolder viewHolder = (ImageLoadingAdapter.CountryHolder)listviewView.getTag();
		               	 	if (viewHolder != null) flagImageView = viewHolder.imageView;
		               	 	Country country = viewHolder.country;
		               	 	if (country != null) {
		               	 		if (country .getFlagDrawable()==null || country .getFlagDrawableAlt()==null) {
			               	 		// Passes the child index i within the visible rows, not the
			               	 		// adapter position.
			               	 		adapter.loadImageAsync(i, flagImageView, country);
		               	 		}
		               	 	}
		        		}
		        		// Redraws the rows after the loads have been queued.
		        		adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView parent, View  itemView, int position, long id) {
				try {
					onListItemClicked(parent,  itemView, position, id);
				} catch (Exception e) {
				}
			}
		});
	}
	
	
	
	private void onListItemClicked(AdapterView parent, View  itemView, int position, long id) {
		try {
			Province province = itemAt(position);
			// The message carries null when the position is outside visibleItems.
			sendMessage(40, province);
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	public class MessageCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message message) {
			// Only message 30 from the picker is handled; if its obj is not a CountryItem, groupId
			// is left as it was but the list and labels still reload.
			if (message.what == 30) {
				CountryItem p=null;
				Object o = message.obj;
				if (o != null && o instanceof CountryItem) {
					p = (CountryItem)o;
					groupId= p.getId();
				}
				loadItems(true);
				refreshList();
				updateFilterButton();
		        updateSelectionLabel();
			}			
			// Returning false tells Handler to pass the message on to its own handleMessage as
			// well.
			return false;
		}
	}

	
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View view,ContextMenu.ContextMenuInfo objMenuInfo) {
		super.onCreateContextMenu(menu, view, objMenuInfo);
		try {
			AdapterView.AdapterContextMenuInfo itemInfo= (AdapterView.AdapterContextMenuInfo) objMenuInfo;
			
			String entryName = getResources().getString(R.string.country);
			Province province = itemAt(itemInfo.position);
			// No menu entries are added when the long-pressed row is not in visibleItems.
			if (province == null) return;
			
			String s = ResourceUtils.chooseNonEmpty(province.getName(), province.getCustomName());
			menu.add(0, 1, 0, getResources().getString(R.string.set_name));
			menu.add(0, 3, 0,  getResources().getString(R.string.list_regions));
			menu.setHeaderTitle(entryName+" '"+s+"'");
		} catch (Exception e) {
		}
	  }

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int index = info.position;
			Province province = itemAt(index);
			if (province == null) return false;
			
			switch (item.getItemId()) {
			// Id 1 sends message 41, and id 3 sends message 40, the same one a plain tap sends.
			case 1: sendMessage(41, province); break;
			case 3: sendMessage(40, province); break;
			default: return super.onContextItemSelected(item);
			}
			
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	private void updateSortButtons() {
		sortByNameButton.setText(getResources().getString(R.string.country));
		sortByValueButton.setText(getResources().getString(R.string.value));
		// Both labels are reset first, so only the button of the active mode carries the expand or
		// compress suffix; "01" and "07" get expand.
		if (sortMode.equals("01")) sortByNameButton.setText(getResources().getString(R.string.country)+getResources().getString(R.string.expand));
		if (sortMode.equals("02")) sortByNameButton.setText(getResources().getString(R.string.country)+getResources().getString(R.string.compress));
		if (sortMode.equals("07")) sortByValueButton.setText(getResources().getString(R.string.value)+getResources().getString(R.string.expand));
		if (sortMode.equals("08")) sortByValueButton.setText(getResources().getString(R.string.value)+getResources().getString(R.string.compress));
		// Stores sortMode under the same key onPauseInternal writes, each time the list is
		// refreshed.
		helper.putString(Preferences.PROVINCE_SORT_MODE,sortMode);
	}
	
}
