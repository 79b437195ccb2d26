/*
 * Shows game records from the database in a list with a header row, filtered by a name search and
 * renumbered after sorting, and turns clicks and context-menu choices into numbered messages
 * through BaseFragment's sendMessage. setupViews restores filter, sort and scroll state from
 * Preferences, wires the buttons and search box, then calls loadEntries to build the entries list
 * and refreshList to bind it to a new adapter. Every reload goes through that
 * loadEntries-then-refreshList pair. onPauseInternal writes back the same keys that loadState
 * reads.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.gallery.RecordListAdapter;
import app.util.AppUtils;
import app.util.DatabaseQueries;

import caltazo.database.GameRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Fragment listing game entries
 */
public class EntryListFragment extends BaseFragment {
    /** Access to global info */
    private TMApplication app;
    /** List state */
    private ArrayList entries = new ArrayList();
    /**
     * Upper-cased search text; an empty string means no filtering. It is restored by loadState and
     * written back in onPauseInternal.
     */
    private String filter = "";
    /**
     * List-view position that refreshList re-applies when it is above 0; -1 skips the restore.
     */
    private int savedPosition = -1;
    /**
     * Sort settings persisted with the rest of the list state; sortOrder is handed to each
     * EntryComparator that loadEntries builds.
     */
    private String sortMode = "02";
    private String sortOrder = "01";
    /** Data Components */
    private ListView listView = null;
    private EditText searchBox = null;
    private ImageButton clearButton = null;
    private TextView countView = null;
    private Button sortButton = null;
    private FloatingActionButton scrollTopButton = null;
    private Button filterButton = null;
    private LinearLayout filterPanel = null;
    private Button resetButton = null;
    private Button reloadButton = null;
    private LinearLayout footerLayout = null;
    private RecordListAdapter adapter = null;
    /** Storage */
    Preferences prefs = null;
    /** Message handler */
    Handler uiHandler = new Handler(new IgnoreMessageCallback());
    /**
     * Callback that consumes messages without further action
     */
    class IgnoreMessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Returning true marks the message as handled, so the Handler does no further dispatch
            // for anything sent to uiHandler.
            return true;
        }
    }
    //------------------------------------- ctor ------------------------------------------
    public EntryListFragment() {
    }
    // ------------------------------------ classes -----------------------------------------
    /**
     * Entry comparator
     */
    public class EntryComparator implements Comparator {
        /** Temp */
        int result = 0;
        /**
         * Filled at construction from the default locale and the sortOrder that loadEntries passes
         * in.
         */
        Locale locale;
        String sortOrder;
        /**
         * Compares two entries; returns the stored result
         * @param o1 Entry 1
         * @param o2 Entry 2
         * @return Comparison
         */
        public int compareEntries(GameRecord o1, GameRecord o2)
        {
            // Returns the result field, which is 0 unless it is changed; Collections.sort is
            // stable, so records ranked equal keep their relative order in the list.
            return result;
        }
        // Ctor
        public EntryComparator(Locale l, String order) {
            this.locale = l;
            this.sortOrder = order;
        }
        /**
         * Compare entries
         * @param o1 Entry 1
         * @param o2 Entry 2
         * @return Int comparison
         */
        @Override
        public int compare(Object o1, Object o2)
        {
            // Both sides are cast to GameRecord, so the sorted list must hold only GameRecord
            // instances or a ClassCastException is thrown.
            return this.compareEntries((GameRecord)o1, (GameRecord)o2);
        }
    }
    /// ------------------------------------ methods -------------------------------------------
    private void toggleFilterPanel() {
        // Flips the panel between VISIBLE and GONE; any other state, including INVISIBLE, becomes
        // VISIBLE.
        if (this.filterPanel.getVisibility() != View.VISIBLE) {
            this.filterPanel.setVisibility(View.VISIBLE);
        } else {
            this.filterPanel.setVisibility(View.GONE);
        }
    }
    private void updateFilterLabel() {
        // The count is 1 when a filter is set and 0 otherwise, so filter "AB" gives a count of 1.
        // The show or hide word follows the panel's current visibility, so this must run after
        // toggleFilterPanel.
        String arg = "(" + AppUtils.formatNumber(! filter.equals("") ? 1 : 0) + ")";
        if (this.filterPanel.getVisibility() != View.VISIBLE) {
            this.filterButton.setText(getResources().getString(R.string.filter) + getResources().getString(R.string.show) + arg);
        } else {
            this.filterButton.setText(getResources().getString(R.string.filter) + getResources().getString(R.string.hide) + arg);
        }
    }
    /**
     * Load entries
     * @param clearList true to rebuild the list even if it already has entries
     */
    private void loadEntries(boolean clearList) {
        try {
            // findListByCode is queried with code 0; on a null result the method returns early and
            // leaves entries unchanged and unsorted.
            List result = DatabaseQueries.findListByCode(app, 0);
            if (result == null) {
                return;
            }
            // Without clearList an already filled list is kept and only re-sorted and renumbered
            // below, so callers that changed the filter must pass true.
            if (entries.size() == 0 || clearList) {
                entries.clear();
                GameRecord entry = null;
                String name = "";
                int i = 0;
                Locale locale = Locale.getDefault();
                while (i < result.size()) {
                    try {
                        name = ((GameRecord) result.get(i)).getName();
                        if (! filter.equals("")) {
                            // Names are upper-cased in the default locale to match the upper-cased
                            // filter, so matching ignores case: filter "AB" matches the name
                            // "cabin" because "CABIN" contains "AB".
                            if (name.toUpperCase(locale).contains(filter)) {
                                // Each kept record is rebuilt as a new GameRecord with the seventh
                                // and ninth constructor arguments set to 0, so entries holds new
                                // objects rather than the query's own.
                                entry = new GameRecord(
                                        ((GameRecord) result.get(i)).getId(),
                                        ((GameRecord) result.get(i)).getName(),
                                        ((GameRecord) result.get(i)).getType(),
                                        ((GameRecord) result.get(i)).getTime(),
                                        ((GameRecord) result.get(i)).getPosition(),
                                        ((GameRecord) result.get(i)).getLevel(),
                                        0,
                                        ((GameRecord) result.get(i)).getState(),
                                        0);
                            } else {
                                entry = null;
                            }
                        } else {
                            entry = new GameRecord(
                                    ((GameRecord) result.get(i)).getId(),
                                    ((GameRecord) result.get(i)).getName(),
                                    ((GameRecord) result.get(i)).getType(),
                                    ((GameRecord) result.get(i)).getTime(),
                                    ((GameRecord) result.get(i)).getPosition(),
                                    ((GameRecord) result.get(i)).getLevel(),
                                    0,
                                    ((GameRecord) result.get(i)).getState(),
                                    0);
                        }
                        if (entry != null) {
                            entries.add(entry);
                        }
                    } catch (Exception ign) {
                        ;
                    } finally {
                        // Incrementing in finally keeps the loop moving when one record throws;
                        // that record is simply left out of entries.
                        i += 1;
                    }
                }
            }
            // Sorting runs on every call, including when the existing list was kept as it was.
            EntryComparator c = new EntryComparator(Locale.getDefault(), sortOrder);
            Collections.sort(entries, c);
            // Positions are rewritten as 1..n in sorted order, so the first entry gets 1 and the
            // third gets 3.
            for (int j = 0; j < entries.size(); j++) {
                ((GameRecord) entries.get(j)).setPosition(j + 1);
            }
        } catch (Exception ign) {
            ;
        }
    }
    /**
     * Show entries
     */
    private void refreshList() {
        try {
            // A new adapter is built over the same entries list on each refresh.
            adapter = new RecordListAdapter(
                    getActivity().getApplicationContext(), R.layout.entry_item, this.entries);
            // The listeners attached next replace earlier ones, because each of these list-view
            // setters keeps a single listener.
            listView.setAdapter(adapter);
            // attach listeners
            attachListeners(listView);
            // update count
            countView.setText("" + AppUtils.formatNumber(entries.size()));
            // restore saved position
            if (entries.size() > 0 && savedPosition > 0) {
                // savedPosition was taken from getFirstVisiblePosition, so it uses the list view's
                // numbering, which counts the header row.
                listView.setSelection(savedPosition);
            }
            // post-refresh hook
            afterRefresh();
        } catch (Exception ign) {
            ;
        }
    }
    /**
     * Register listeners for UI events
     * @param list List view
     */
    private void attachListeners(ListView list) {
        // scroll listener
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The scroll-to-top button shows only while the list is idle and hides as soon as
                // scrolling starts.
                FloatingActionButton fab = scrollTopButton;
                if (scrollState == SCROLL_STATE_IDLE) {
                    fab.show();
                } else if (fab.isShown()){
                    fab.hide();
                }
            }
        });
        // select event
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView arg0, View arg1, int position, long id) {
                try {
                    // position counts the header row; onEntryClicked resolves it through entryAt.
                    onEntryClicked(arg0, arg1, position, id);
                } catch (Exception ign) {
                    ;
                }
            }
        });
    }
    private void onEntryClicked(AdapterView arg0, View arg1, int position, long id) {
        try {
            // entryAt may return null, and that null is then sent as the message object.
            GameRecord rec = entryAt(position);
            sendMessage(10, rec);
        } catch (Exception ign) {
            ;
        }
    }
    /** Hook called after the list is refreshed */
    private void afterRefresh() {
    }
    // events
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Menu item ids 1, 2, 3, 5 and 6 come from onCreateContextMenu and map to messages 11,
            // 12, 15, 17 and 18, each carrying the chosen record; any other id is passed to the
            // superclass.
            GameRecord it = entryAt(info.position);
            switch (item.getItemId()) {
                case 1:
                    sendMessage(11, it);
                    break;
                case 2:
                    sendMessage(12, it);
                    break;
                case 3:
                    sendMessage(15, it);
                    break;
                case 5:
                    sendMessage(17, it);
                    break;
                case 6:
                    sendMessage(18, it);
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } catch (Exception ign) {
            // Any failure, such as menu info that is not an AdapterContextMenuInfo, reports the
            // item as not handled.
            result = false;
        }
        return result;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation is left to BaseFragment.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    public void onPause() {
        super.onPause();
        // The list state is written by onPauseInternal each time the fragment pauses.
        onPauseInternal();
    }
    /**
     * Binds views
     * @param view Current frag view
     */
    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        try {
            // globals
            this.app = (TMApplication)getActivity().getApplication();
            this.prefs = new Preferences(getActivity().getApplicationContext());
            // bind data operation views
            this.listView = (ListView) view.findViewById(R.id.home_list);
            this.searchBox = (EditText) view.findViewById(R.id.search_field);
            this.countView = (TextView) view.findViewById(R.id.count_field);
            this.sortButton = (Button) view.findViewById(R.id.sort_button);
            // add list view header
            View listViewHeader = View.inflate(getActivity(), R.layout.entry_item_header, null);
            // The header row is not selectable and shifts every adapter position by one, which
            // entryAt undoes.
            this.listView.addHeaderView(listViewHeader, null, false);
            // bind filter views
            this.filterPanel = (LinearLayout) view.findViewById(R.id.filter_panel);
            this.filterButton = (Button) view.findViewById(R.id.toggle_filter_button);
            this.clearButton = (ImageButton) view.findViewById(R.id.clear_filter_button);
            this.resetButton = (Button) view.findViewById(R.id.reset_button);
            this.reloadButton = (Button) view.findViewById(R.id.reload_button);
            // other buttons
            this.scrollTopButton = (FloatingActionButton) view.findViewById(R.id.scroll_top_button);
            this.footerLayout = (LinearLayout) view.findViewById(R.id.footer_layout);
            // init views and navigation
            this.setupViews();
            registerForContextMenu(this.listView);
        } catch (Exception ign) {
            // A failure while binding leaves the remaining views unset and skips setupViews.
            ;
        }
    }
    @Override
    protected void onPauseInternal() {
        // persist list state
        Preferences prefs = new Preferences(getActivity().getApplicationContext());
        prefs.putString(Preferences.KEY_FILTER, this.filter);
        prefs.putString(Preferences.KEY_SORT_MODE, this.sortMode);
        // The first visible position includes the header row; loadState reads it back as
        // savedPosition.
        prefs.putInt(Preferences.KEY_SCROLL_POSITION, this.listView.getFirstVisiblePosition());
        prefs.putString(Preferences.KEY_SORT_ORDER, this.sortOrder);
    }
    /**
     * Set views
     */
    protected void setupViews() {
        // loadState runs first, so the saved filter, sort and position are in place before
        // anything reads them. The search box gets its text before the watcher is attached, so
        // restoring the text triggers no reload; the first load is the loadEntries(false) call at
        // the end.
        try {
            // load saved state
            loadState();
            // adjust filter panel visibility
            toggleFilterPanel();
            // update filter button text to show number of filters selected
            updateFilterLabel();
            // set up initial values
            searchBox.setText(filter);
            // reload entries when the search text changes
            this.searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    ;
                }
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    ;
                }
                @Override
                public void afterTextChanged(Editable arg0) {
                    // update filter and reload entries
                    try {
                        String text = searchBox.getText().toString();
                        Locale locale = Locale.getDefault();
                        filter = text;
                        // Only the upper-cased text is kept, to match the upper-casing of names in
                        // loadEntries.
                        filter = text.toUpperCase(locale);
                        // true forces a rebuild, so the new filter applies even when entries is
                        // already filled.
                        loadEntries(true);
                        refreshList();
                        updateFilterLabel();
                    } catch (Exception ign) {
                        // ignore
                    }
                }
            });
            // add listener to sort button
            this.sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The sort button always sets mode "02" and rebuilds the list; sortOrder is
                    // left unchanged.
                    sortMode = "02";
                    loadEntries(true);
                    refreshList();
                    updateFilterLabel();
                }
            });
            // add listener to toggle filter button
            this.filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    toggleFilterPanel();
                    updateFilterLabel();
                }
            });
            // add listener to clear button
            this.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Clearing the text fires the search watcher, which empties the filter and
                    // reloads the list.
                    searchBox.setText("");
                }
            });
            // add listener to reset button
            this.resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Both reset and reload clear savedPosition, so refreshList does not scroll
                    // back to the stored row.
                    savedPosition = -1;
                    loadEntries(true);
                    refreshList();
                }
            });
            // add listener to reload button
            this.reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    savedPosition = -1;
                    loadEntries(true);
                    refreshList();
                }
            });
            // add listener to scroll button
            this.scrollTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // notify the activity
                    sendMessage(13, null);
                }
            });
            // register ui events
            attachListeners(listView);
            // Orphaned records are removed before the first load, so the list is built after that
            // cleanup.
            DatabaseQueries.removeOrphanAnswers(app);
            DatabaseQueries.removeOrphanMarkers(app);
            DatabaseQueries.removeOrphanPages(app);
            // load entries from db
            loadEntries(false);
            // loadEntries(false) above keeps any entries the fragment already holds and only
            // re-sorts them before display.
            refreshList();
        } catch (Exception ign) {
            ;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    public GameRecord entryAt(int position) {
        GameRecord it = null;
        try
        {
            // Subtracting 1 skips the header row, so adapter position 1 is entries index 0.
            // Position 0 or a position past the end throws, is caught, and the method returns
            // null.
            it = (GameRecord) entries.get(position - 1);
        } catch (Exception ign)
        {
            ;
        }
        return it;
    }
    protected void loadState() {
        Preferences prefs = new Preferences(getActivity().getApplicationContext());
        // String keys default to an empty string, and an empty sortMode or sortOrder is kept as it
        // is.
        filter = prefs.getString(Preferences.KEY_FILTER, "");
        sortMode = prefs.getString(Preferences.KEY_SORT_MODE, "");
        savedPosition = prefs.getInt(Preferences.KEY_SCROLL_POSITION);
        sortOrder = prefs.getString(Preferences.KEY_SORT_ORDER, "");
    }
    //----------------------------------- ctor ------------------------------------------------
    public EntryListFragment(Context context, Handler handler) {
        // BaseFragment receives the layout fragment_home_list along with the context and the
        // handler.
        super(context, R.layout.fragment_home_list, handler);
    }
    // Builds the context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String headerMsg = getResources().getString(R.string.ctx_entry_header);
            // When entryAt returns null, as for the header row, getName throws before any item is
            // added, so the menu stays empty.
            String recordName = entryAt(info.position).getName();
            // These item ids must match the switch in onContextItemSelected; id 4 is not used.
            menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.ctx_entry_edit));
            menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.ctx_entry_display));
            menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.ctx_entry_delete));
            menu.add(Menu.NONE, 5, Menu.NONE, getResources().getString(R.string.ctx_entry_play_game));
            menu.add(Menu.NONE, 6, Menu.NONE, getResources().getString(R.string.ctx_entry_clear_game));
            menu.setHeaderTitle(headerMsg + " '" + recordName + "'");
        } catch (Exception ign) {
            ;
        }
    }
}
