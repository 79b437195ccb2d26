/*
 * Shows a searchable, filterable and sortable list of countries read from the database, and hands
 * the user's actions on a row to sendMessage as numeric codes. initViews looks up the views and
 * calls setupListeners, which restores the saved state from Preferences, wires the listeners and
 * fills the list once. Every search, radio or sort change runs the same two steps: reloadItems
 * filters the cached full list into items and sorts it, then refreshAdapter binds items to a new
 * ImageLoadingAdapter. onPauseInternal writes the state back to Preferences and sets needsReload,
 * so the next setupListeners drops the cached data before reloading.
 */
package eu.valriza.game.caltazo;

import app.gallery.ImageLoadingAdapter;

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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import caltazo.database.Country;
import caltazo.database.Province;

import app.util.AppUtils;
import app.util.DatabaseQueries;
import app.util.ResourceUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryListFragment extends BaseFragment {
    /**
     * Set in initViews and passed to every DatabaseQueries call, so it must be assigned before
     * reloadItems first runs.
     */
    private TMApplication application;

    /**
     * Set by onPauseInternal and checked at the start of setupListeners, where it makes
     * onReloadRequested empty both lists so the database is read again.
     */
    boolean needsReload = false;

    private TextView titleView = null;
    private ListView listView = null;

    private EditText searchEdit = null;
    private ImageButton clearButton = null;
    private TextView countView = null;

    private LinearLayout filterPanel = null;
    private Button sortButton = null;
    private Button searchButton = null;
    private Button filterToggleButton = null;

    /**
     * Kept upper-cased in the default locale by the text watcher, so reloadItems only has to
     * upper-case each country label before matching; empty means no text filter.
     */
    private String searchText = "";
    /**
     * First visible row, saved on pause; refreshAdapter scrolls back to it when it is above 0, and
     * the sort button sets it to -1 so a new order starts at the top.
     */
    private int savedPositionA = -1;
    /**
     * Read from and written back to Preferences but not otherwise changed in this class; the same
     * holds for savedPositionC.
     */
    private int savedPositionB = -1;
    private int savedPositionC = -1;
    /**
     * Index of the checked child in sortRadioGroup; 0 means every continent, and reloadItems maps
     * 1 to 6 onto the continent values 1, 2, 4, 8, 16 and 32.
     */
    private int sortOption = 0;
    /**
     * Index of the checked child in categoryRadioGroup; 0 means no type filter, 1 keeps countries
     * of type 0 and 2 keeps type 1.
     */
    private int categoryOption = 0;
    /**
     * Only the value "03" lets a non-empty search text match anything in reloadItems; the search
     * button and the text watcher both set it.
     */
    private String searchMode = "03";
    /**
     * "01" makes TitleComparator sort labels in reverse collation order and "02" in collation
     * order; any other value leaves the order unchanged.
     */
    private String sortOrder = "01";

    /**
     * Filtered and sorted rows of Country shown by the adapter; the same list object is cleared
     * and refilled rather than replaced.
     */
    private ArrayList items = new ArrayList();
    /**
     * Cached result of the database query for all countries; null means the next rebuild in
     * reloadItems queries again.
     */
    private List allItems = null;
    private ImageLoadingAdapter adapter = null;

    private FloatingActionButton addButton = null;
    
    private RadioGroup sortRadioGroup = null;
    private RadioButton sortRadioButton = null;
    private RadioGroup categoryRadioGroup = null;
    private RadioButton categoryRadioButton = null;

    public CountryListFragment() {
        super();
    }

    public CountryListFragment(Context context, Handler handler) {
        super(context, R.layout.fragment_country_list, handler);
    }

    /**
     * Shows the sort label with an up arrow for "01", a down arrow for "02" and no arrow for any
     * other value. It also stores sortOrder under KEY_SORT_ORDER through helper, so the saved
     * order follows every refresh.
     */
    private void updateSortButton() {
        sortButton.setText(getResources().getString(R.string.text_sort_order));
        if (sortOrder.equals("01")) {
            sortButton.setText(getResources().getString(R.string.text_sort_order) + getResources().getString(R.string.text_up_arrow));
        }
        if (sortOrder.equals("02")) {
            sortButton.setText(getResources().getString(R.string.text_sort_order) + getResources().getString(R.string.text_down_arrow));
        }
        helper.putString(Preferences.KEY_SORT_ORDER, sortOrder);
    }

    /**
     * When no button is checked the id is -1, findViewById returns null and indexOfChild gives -1;
     * reloadItems treats that like 0 and restoreState clamps a stored -1 to 0.
     */
    private void readSortSelection() {
        // get selected radio button from radioGroup
        int selectedId = sortRadioGroup.getCheckedRadioButtonId();
        // get index of radio button from radioGroup
        View radioButton = sortRadioGroup.findViewById(selectedId);
        sortOption = sortRadioGroup.indexOfChild(radioButton);
    }

    private void readCategorySelection() {
        // get selected radio button from radioGroup
        int selectedId = categoryRadioGroup.getCheckedRadioButtonId();
        // get index of radio button from radioGroup
        View radioButton = categoryRadioGroup.findViewById(selectedId);
        categoryOption = categoryRadioGroup.indexOfChild(radioButton);
    }

    /**
     * Flips the panel between VISIBLE and GONE; setupListeners calls it once on each setup, so the
     * first state shown is the opposite of the layout's.
     */
    private void toggleFilterPanel() {
        if (filterPanel.getVisibility() != View.VISIBLE) {
            filterPanel.setVisibility(View.VISIBLE);
        }
        else {
            filterPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Counts the active filters, e.g. search text "FR" plus continent index 2 with category 0
     * gives "(2)". The count is formatted by AppUtils.formatNumber, and the arrow points up while
     * the panel is hidden and down while it is shown.
     */
    private void updateFilterLabel() {
        int selCount = 0;
        if (!searchText.equals("")) selCount++ ;
        if (sortOption != 0) selCount++ ;
        if (categoryOption != 0) selCount++ ;
        String suffix = "(" + AppUtils.formatNumber(selCount) + ")";
        if (filterPanel.getVisibility() != View.VISIBLE) {
            filterToggleButton.setText(getResources().getString(R.string.text_filter) + getResources().getString(R.string.text_up_arrow) + suffix);
        }
        else {
            filterToggleButton.setText(getResources().getString(R.string.text_filter) + getResources().getString(R.string.text_down_arrow) + suffix);
        }
    }

    /**
     * Rebuilds items only when it is empty or force is true; otherwise it just sorts the current
     * rows again. A country is kept only if it passes all three checks in turn: the search text,
     * then the continent, then the type. Each later check is skipped once an earlier one fails. An
     * exception on one country skips just that row, while an exception elsewhere leaves items as
     * filled so far.
     */
    private void reloadItems(boolean force) {
        try {
            if (items.size() == 0 || force) {
                // The full country list is loaded once and then reused, until onReloadRequested
                // sets allItems back to null when the list is shown again.
                if (allItems == null) {
                    allItems = DatabaseQueries.findItemsByType(application, 3);
                }
                items.clear();

                // 0 here means no continent filter. Any other value must equal getContinent
                // exactly, so e.g. sortOption 3 keeps only countries whose continent is 4.
                int sortContinent = 0;
                // 9 stands for no type filter because 0 and 1 are real type values that countries
                // are compared against.
                int sortType = 0;
                Locale locale = Locale.getDefault();
                // READ CONTINENT FILTER VALUE
                switch(sortOption) {
                    case 0:
                        sortContinent = 0;
                        break;
                    case 1:
                        sortContinent = 1;
                        break;
                    case 2:
                        sortContinent = 2;
                        break;
                    case 3:
                        sortContinent = 4;
                        break;
                    case 4:
                        sortContinent = 8;
                        break;
                    case 5:
                        sortContinent = 16;
                        break;
                    case 6:
                        sortContinent = 32;
                        break;
                }
                // READ COUNTRY FILTER VALUE (9 = no type filter)
                switch(categoryOption) {
                    case 0:
                        sortType = 9;
                        break;
                    case 1:
                        sortType = 0;
                        break;
                    case 2:
                        sortType = 1;
                        break;
                }
                // COLLECT ITEMS VALUES AFTER FILTERS
                for (int i = 0; i < allItems.size(); i++) {
                    try {
                        boolean addItem = true;
                        Country itemCountry = (Country)allItems.get(i);
                        boolean searchOk;
                        boolean continentOk;
                        boolean countryOk;
                        // TEXT FILTER
                        String titleCountry = ResourceUtils.pickLabel(getActivity(),
                            itemCountry.getType(), itemCountry.getResName(),
                            itemCountry.getCustomName(), itemCountry.getCode());
                        Province capitalProvinceObj = null;
                        String capitalTitle = itemCountry.getNameCapital();
                        // With no capital name stored, the capital is looked up under the country
                        // code followed by "01", e.g. code "ES" gives "ES01"; if no province is
                        // found, the raw capital name stays.
                        if (!itemCountry.getCapital().equals("")) {
                            capitalProvinceObj = DatabaseQueries.findByName(application, itemCountry.getCapital());
                        } else {
                            String capitalCode = itemCountry.getCode() + "01";
                            capitalProvinceObj = DatabaseQueries.findByName(application, capitalCode);
                        }
                        if (capitalProvinceObj != null) {
                            capitalTitle = ResourceUtils.chooseNonEmpty(capitalProvinceObj.getName(), capitalProvinceObj.getCustomName());
                        }
                        String provinceCentralTitle = itemCountry.getProvinceCentral();
                        Province provinceCentralObj = DatabaseQueries.findByName(application, itemCountry.getProvinceCentral());
                        if (provinceCentralObj != null) {
                            provinceCentralTitle = ResourceUtils.chooseNonEmpty(provinceCentralObj.getName(), provinceCentralObj.getCustomName());
                        }
                        // The match is a substring test on the upper-cased label, e.g. search "AN"
                        // keeps "FRANCE".
                        if (!searchText.equals("")) {
                            // only the name search mode matches items
                            searchOk = searchMode.equals("03") && titleCountry.toUpperCase(locale).contains(searchText);
                        } else {
                            searchOk = true;
                        }
                        // OTHER FILTERS
                        if (searchOk) {
                            if (sortContinent != 0) {
                                if (itemCountry.getContinent() == sortContinent) {
                                    continentOk = true;
                                } else {
                                    continentOk = false;
                                }
                            } else {
                                continentOk = true;
                            }
                        } else {
                            continentOk = false;
                        }
                        if (continentOk) {
                            if (sortType != 9) {
                                if (itemCountry.getType() == sortType) {
                                    countryOk = true;
                                } else {
                                    countryOk = false;
                                }
                            } else {
                                countryOk = true;
                            }
                        } else {
                            countryOk = false;
                        }
                        if (countryOk) {
                            addItem = true;
                        } else {
                            addItem = false;
                        }
                        // ADD ITEM TO FILTERED LIST
                        if (addItem) {
                            // The Country fields are reused as row text: the image name holds the
                            // country label, the display name the capital title and the short name
                            // the central province title.
                            itemCountry.setImageName(titleCountry);
                            itemCountry.setDisplayName(capitalTitle); // SPECIFIC FOR COUNTRY
                            itemCountry.setShortName(provinceCentralTitle); // SPECIFIC FOR COUNTRY
                            items.add(itemCountry);
                        }
                    } catch(Exception ee) {
                        // DO NOTHING HERE
                    }
                }
            }
            Locale locale = Locale.getDefault();
            // Sorting runs on every call, so a non-forced call still applies a changed sortOrder
            // to the existing rows.
            Collections.sort(items, new TitleComparator(locale, sortOrder));
        } catch(Exception e) {
            // DO NOTHING HERE
        }
    }

    /**
     * Returns null for a position outside items, since the index exception is swallowed; the
     * context menu handlers check for that null.
     */
    private Country getItemAt(int position) {
        Country country = null;
        try {
            country = (Country) items.get(position);
        } catch(Exception e) {
            // DO NOTHING HERE
        }
        return country;
    }

    /**
     * Builds a new adapter over the same items list on each call, and setupListView attaches the
     * scroll and click listeners to the list again. The scroll jump happens only when there are
     * rows and the saved row is above 0, because row 0 is already the top. savedPositionA is not
     * reset here, so later refreshes jump back to it again until the sort button sets it to -1.
     */
    private void refreshAdapter() {
        try {
            adapter = new ImageLoadingAdapter(getActivity().getApplicationContext(), getActivity(), R.layout.gallery_list_item, items);
            listView.setAdapter(adapter);
            setupListView(listView);

            // COUNTRIES TOTAL ITEMS COUNT
            countView.setText("" + AppUtils.formatNumber(items.size()));

            // SCROLL LIST TO NEW POSITION
            if (items.size() > 0) {
                if (savedPositionA > 0) {
                    listView.setSelection(savedPositionA);
                }
            }
            updateSortButton();
        } catch(Exception e) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Consumes every message by returning true without doing anything with it.
     */
    class IgnoreCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    }

    Handler ignoringHandler = new Handler(new IgnoreCallback());

    /**
     * Maps the menu ids added in onCreateContextMenu to message codes: 1 gives 21, 2 gives 22 and
     * 3 gives 20, the same code a plain row click sends. Other ids go to the superclass, and a
     * missing row returns false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        boolean handled = false;
        try {
            int menuId = aItem.getItemId();
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem
                    .getMenuInfo();
            Country menuItem = getItemAt(info.position);
            if (menuItem == null) {
                return false;
            }
            switch (menuId) {
                case 1:
                    sendMessage(21, menuItem);
                    break;
                case 2:
                    sendMessage(22, menuItem);
                    break;
                case 3:
                    sendMessage(20, menuItem);
                    break;
                default:
                    return super.onContextItemSelected(aItem);
            }
            handled = true;
        } catch(Exception e) {}
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The application must be fetched before setupListeners runs, because setupListeners reloads
     * the list through DatabaseQueries; registering the list enables the long-press menu built in
     * onCreateContextMenu.
     */
    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        try {
            // initialize View objects from your layout
            application = (TMApplication)getActivity().getApplication();
            titleView = (TextView)view.findViewById(R.id.countryListTitleView);
            listView = (ListView)view.findViewById(R.id.countryListView);
            searchEdit = (EditText)view.findViewById(R.id.searchEdit);
            searchButton = (Button)view.findViewById(R.id.searchButton);
            filterToggleButton = (Button)view.findViewById(R.id.filterToggleButton);
            clearButton = (ImageButton)view.findViewById(R.id.clearButton);
            countView = (TextView)view.findViewById(R.id.itemsCountView);
            sortButton = (Button)view.findViewById(R.id.sortButton);
            filterPanel = (LinearLayout)view.findViewById(R.id.filterPanel);
            addButton = (FloatingActionButton)view.findViewById(R.id.addButton);
            sortRadioGroup = (RadioGroup)view.findViewById(R.id.sortFilterRadioGroup);
            sortRadioButton = (RadioButton)view.findViewById(R.id.allRegionsRadio);
            categoryRadioGroup = (RadioGroup)view.findViewById(R.id.categoryRadioGroup);
            categoryRadioButton = (RadioButton)view.findViewById(R.id.allCountriesRadio);

            // setup listeners programmatically
            setupListeners();

            // register child list view items as subscribers for our context menu
            registerForContextMenu(listView);
        } catch(Exception e) {}
    }


    /**
     * Saves the first visible row as the scroll position. The radio groups are read again before
     * saving so the stored options match what is shown. The list is loaded again when it is shown
     * next, as the database may change meanwhile.
     */
    @Override
    protected void onPauseInternal() {
        needsReload = true;
        Preferences pref = new Preferences(getActivity().getApplicationContext());

        // SAVE SEARCH PREFERENCES STATE
        pref.putString(Preferences.KEY_SEARCH_TEXT, searchText);
        pref.putString(Preferences.KEY_SEARCH_MODE, searchMode);
        // The first visible row is stored instead of savedPositionA, so the current scroll
        // position wins over the one that was restored.
        pref.putInt(Preferences.KEY_SAVED_POSITION_A, listView.getFirstVisiblePosition());
        pref.putInt(Preferences.KEY_SAVED_POSITION_B, savedPositionB);
        pref.putInt(Preferences.KEY_SAVED_POSITION_C, savedPositionC);
        pref.putString(Preferences.KEY_SORT_ORDER, sortOrder);
        // SAVE SORT SELECTION
        readSortSelection();
        // SAVE CATEGORY SELECTION
        readCategorySelection();
        pref.putInt(Preferences.KEY_SORT_OPTION, sortOption);
        pref.putInt(Preferences.KEY_CATEGORY_OPTION, categoryOption);
    }

    /**
     * The order matters here. The cache is cleared first when needed, and then the saved values
     * are restored before any view shows them. The listeners are attached before the radio buttons
     * are checked, so checking a button other than the layout default fires a forced reload. The
     * final non-forced reload only re-sorts when that already filled items.
     */
    protected void setupListeners() {
        try {
            if (needsReload) {
                onReloadRequested();
            }
            restoreState();
            toggleFilterPanel();
            updateFilterLabel();

            // page title
            titleView.setText(getResources().getString(R.string.text_title_countries) + " " + getResources().getString(R.string.text_menu_gallery));

            // search preference values
            searchEdit.setText(searchText);

            // word in search text box
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit forces a full rebuild, including the province lookups for every
                    // country, and then rebuilds the adapter.
                    try {
                        String countryNameFilter = searchEdit.getText().toString();
                        searchMode = "03";
                        Locale locale = Locale.getDefault();
                        searchText = countryNameFilter;
                        searchText = searchText.toUpperCase(locale);
                        reloadItems(true);
                        refreshAdapter();
                        updateFilterLabel();
                    } catch (Exception e) {
                        // DO NOTHING HERE
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // DO NOTHING HERE
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // DO NOTHING HERE
                }
            });

            // word name OK button
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMode = "03";
                    reloadItems(true);
                    refreshAdapter();
                    updateFilterLabel();
                }
            });

            // filter toggle button
            filterToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFilterPanel();
                    updateFilterLabel();
                }
            });

            // word clear button
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Clearing the text fires the watcher, which reloads the list with no
                        // search filter.
                        searchEdit.setText("");
                    } catch(Exception e) {
                        // DO NOTHING HERE
                    }
                }
            });

            // sort title button
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips "01" and "02"; any other stored value, such as the empty default from
                    // restoreState, becomes "01".
                    savedPositionA = -1;
                    if (sortOrder.equals("01") || sortOrder.equals("02")) {
                        if (sortOrder.equals("01")) {
                            sortOrder = "02";
                        } else {
                            sortOrder = "01";
                        }
                    } else {
                        sortOrder = "01";
                    }
                    reloadItems(true);
                    refreshAdapter();
                }
            });

            // select sort radio group option
            sortRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    readSortSelection();
                    updateFilterLabel();
                    reloadItems(true);
                    refreshAdapter();
                }
            });
            ((RadioButton)sortRadioGroup.getChildAt(sortOption)).setChecked(true);
            
            // select category radio group option
            categoryRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    readCategorySelection();
                    updateFilterLabel();
                    reloadItems(true);
                    refreshAdapter();
                }
            });
            ((RadioButton)categoryRadioGroup.getChildAt(categoryOption)).setChecked(true);

            // Add new item button
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Code 23 asks for a new country, so no row object is passed.
                    sendMessage(23, null);
                }
            });

            // reload all before displays the list view
            reloadItems(false);
            refreshAdapter();

        } catch(Exception e) {}
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reads the values saved by onPauseInternal; a missing sort order or search mode comes back as
     * an empty string, and negative option indexes are clamped to 0 so they can select a radio
     * button.
     */
    protected void restoreState() {
        Preferences pref = new Preferences(getActivity().getApplicationContext());

        // RESTORE SEARCH PREFERENCES STATE
        searchText = pref.getString(Preferences.KEY_SEARCH_TEXT, "");
        searchMode = pref.getString(Preferences.KEY_SEARCH_MODE, "");
        savedPositionA = pref.getInt(Preferences.KEY_SAVED_POSITION_A);
        savedPositionB = pref.getInt(Preferences.KEY_SAVED_POSITION_B);
        savedPositionC = pref.getInt(Preferences.KEY_SAVED_POSITION_C);
        sortOrder = pref.getString(Preferences.KEY_SORT_ORDER, "");
        sortOption = pref.getInt(Preferences.KEY_SORT_OPTION);
        if (sortOption < 0) {
            sortOption = 0;
        }
        categoryOption = pref.getInt(Preferences.KEY_CATEGORY_OPTION);
        if (categoryOption < 0) {
            categoryOption = 0;
        }
    }

    /**
     * The header reads the sort label followed by the row's quoted country label. The province map
     * entry is offered only for countries of type 1, and nothing is added when the pressed row is
     * missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String headerPrefix = getResources().getString(R.string.text_sort_order);
            String titleStr = headerPrefix;
            Country menuItem = getItemAt(info.position);
            if (menuItem == null) {
                return;
            }
            titleStr = menuItem.getImageName();

            menu.add(0, 1, 0, getResources().getString(R.string.text_map_view_regions));
            if (menuItem.getType() == 1) {
                menu.add(0, 2, 0, getResources().getString(R.string.text_map_view_provinces));
            }
            menu.add(0, 3, 0, getResources().getString(R.string.text_open_folder));

            menu.setHeaderTitle(headerPrefix + " '" + titleStr + "'");
        } catch(Exception e) {}
    }

    /**
     * Dropping allItems and emptying items makes the next reloadItems call query the database
     * again, even when it is not forced.
     */
    public void onReloadRequested() {
        needsReload = false;
        allItems = null;
        items.clear();
    }

    /**
     * sortSign is kept as a field between calls and starts at 0, so with a key other than "01" or
     * "02" every pair compares equal and the stable sort keeps the current order.
     */
    public class TitleComparator implements Comparator {
        String sortOrderKey;
        Locale collationLocale;
        int sortSign = 0;

        public TitleComparator(Locale locale, String sortOrder) {
            collationLocale = locale;
            sortOrderKey = sortOrder;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareTitles((Country) o1, (Country) o2);
        }

        /**
         * Compares the labels stored as image names with a Collator for the given locale. For
         * example, if the collator ranks "ALPHA" before "BETA" with a negative result, key "01"
         * turns that into a positive value and puts "BETA" first, while "02" keeps "ALPHA" first.
         */
        public int compareTitles(Country o1, Country o2) {
            Collator collator = Collator.getInstance(collationLocale);
            if (sortOrderKey.equals("01")) {
                sortSign = -1;
                sortSign *= collator.compare(o1.getImageName(), o2.getImageName());
            }
            if (sortOrderKey.equals("02")) {
                sortSign = 1;
                sortSign *= collator.compare(o1.getImageName(), o2.getImageName());
            }
            return sortSign;
        }
    }

    /**
     * While the list scrolls, the add button is hidden and the adapter's scrolling flag is set.
     * When scrolling stops, the button is shown, the flag is cleared and a flag image load starts
     * for each visible row whose country lacks either drawable. The child index i is passed as the
     * position.
     */
    public void setupListView(ListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                try {
                    ImageLoadingAdapter adapter = (ImageLoadingAdapter)listView.getAdapter();
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            addButton.show();
                            adapter.scrolling = false;
                            ImageView flagImage = null;
                            int count = view.getChildCount();
                            for (int i = 0; i < count; i++) {
                                ImageLoadingAdapter.CountryHolder holder = (ImageLoadingAdapter.CountryHolder) view
                                        .getChildAt(i).getTag();
                                if (holder != null) {
                                    flagImage = holder.imageView;
                                }
                                if (holder.country != null) {
                                    if (holder.country.getFlagDrawable() == null
                                            || holder.country.getFlagDrawableAlt() == null) {
                                        adapter.loadImageAsync(i, flagImage, holder.country);
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                            break;
                        default:
                            if (addButton.isShown()) {
                                addButton.hide();
                            }
                            adapter.scrolling = true;
                            break;
                    }
                } catch(Exception e) {}
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    // Get Item (country) here ...
                    onListItemClicked(parent, view, position, id);
                } catch(Exception e) {}
            }
        });
    }

    /**
     * Sends code 20 with the row's country, which is null when the position lies outside items.
     */
    private void onListItemClicked(AdapterView parent, View view, int position, long id) {
        try {
            // Get Item (country) here ...
            Country country = getItemAt(position);
            sendMessage(20, country);
        } catch(Exception e) {}
    }
}
