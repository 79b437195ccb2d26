/*
 * Shows a game's territory map in a MapView and turns the view's clicks into database changes to
 * territory ownership and game level. onCreateView writes the requested country and province ids
 * to Preferences, then reads back the saved viewport and selection through loadPreferences. It
 * builds the sorted country-picker list from the game's markers and calls createMapView, which
 * picks a start territory, counts scores, levels and provinces through TerritoryDb, and configures
 * the view. Callbacks arrive through onItemClick and onMapEvent. handleAction dispatches on the
 * click code to zooming, mode cycling, level changes, tutorial steps or owner changes inside
 * SQLite transactions, and reloadItems then rebuilds the score entries. savePreferences writes the
 * viewport back on pause and on one special click code, and errors go to the constructor's Handler
 * as message 102.
 */
package eu.valriza.game.caltazo;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.gallery.image.NamePair;
import app.gallery.image.ProvinceData;
import app.gallery.image.TutorialManager;

import caltazo.database.Answer;
import caltazo.database.Country;
import caltazo.database.CountryRecord;
import caltazo.database.GameRecord;
import caltazo.database.PlayerRecord;
import caltazo.database.PolygonSet;
import caltazo.database.Province;

import eu.valriza.game.caltazo.engine.TerritoryDb;

import eu.valriza.game.caltazo.dialogs.CountryItem;
import eu.valriza.game.caltazo.dialogs.CountryPickerDialog;

import app.mapview.DiplomacyState;
import app.mapview.OnItemClickListener;
import app.mapview.MapEventListener;
import app.mapview.MapView;
import app.mapview.ScoreEntry;
import app.mapview.Territory;
import app.mapview.TerritoryShape;
import app.mapview.TerritoryState;

import app.settings.Preferences;

import app.util.AppUtils;
import app.util.DatabaseQueries;
import app.util.ResourceUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Map screen fragment that listens to its own MapView for clicks and map events. Use the argument
 * constructor: the no-argument one leaves messageHandler and gameState null. In that case
 * onCreateView returns no view unless onCreate found "game_state" in the saved bundle.
 */
public class MapFragment extends Fragment
implements MapEventListener, OnItemClickListener
{
	/**
	 * Set inside onCreateView while the markers are listed. Every DatabaseQueries and TerritoryDb
	 * call in this class passes it.
	 */
	public TMApplication app;
	/**
	 * Constructor value read in three places. 0 resets the stored selection and viewport in
	 * onCreateView, 10 forces the whole-map start by setting initState to -1, and 2 makes
	 * createMapView give major provinces the owner of the L_LX territory.
	 */
	private int mode;
	/**
	 * Shared with GameLoadTask: its background thread calls prepare, attachTask and saveState on
	 * this field, not on the task's own copy.
	 */
	private MapShape gameState;
	private MapView mapView = null;
	private LinearLayout mapContainer = null;
	/**
	 * -1 sends createMapView down the whole-map start path with a computed zoom. It becomes 1 and
	 * is persisted once a view has been built.
	 */
	private int initState = -1;
	/**
	 * countryId and provinceId come from the constructor. onCreateView writes them to Preferences
	 * just before loadPreferences reads them back, so the constructor values win over stored ones.
	 */
	private long countryId = -1;
	private long provinceId = -1;
	private String startCountryCode = "";
	/**
	 * A selectionType of -1 means "take it from the game phase" in createMapView. statusMap and
	 * polygonStatus are passed unchanged to setViewAction.
	 */
	private int selectionType = -1, statusMap = 0, polygonStatus = 0;
	/**
	 * Set in createMapView to 1 when the game record's type is 3 and to 0 otherwise, and exposed
	 * through getSideMode. handleAction's parameter of the same name shadows it.
	 */
	private int sideMode = 0;
	private String selectedCode = "";
	/**
	 * Passed with selectedCode to selectCountry. It is persisted under KEY_POLYGON_STATUS, not
	 * under a key of its own name.
	 */
	private int hasSelection = 0;
	/**
	 * Viewport restored from Preferences. savePreferences stores the view's translateX/Y into the
	 * offset keys and the view's offsetX/Y into the rotation keys, and this pairing is read back
	 * here in the same positions.
	 */
	private float offsetX = 0, offsetY = 0, zoom = 1, rotationX = 0, rotationY = 0;
	private long gameId = 0;
	/**
	 * Parsed from a string preference that defaults to "0". It goes with gameId into every
	 * TerritoryDb this class creates.
	 */
	private int turnId = 0;
	/**
	 * Both display modes are replaced by these defaults when Preferences hold -1.
	 */
	private int mapModeShow = ProvinceData.MAP_MODE_DEFAULT;
	private int flagModeShow = ProvinceData.FLAG_MODE_DEFAULT;
	/**
	 * When false, game loading, country selection, set-type cycling and conquering are all ignored
	 * in handleAction.
	 */
	private boolean interactive = true;
	/**
	 * Receives every postMessage call: 102 with a NamePair of location and error text, and 120
	 * with no object when the view sends click code 1000001.
	 */
	private Handler messageHandler;
	/**
	 * Rebuilt in each onCreateView from the game's markers and handed to CountryPickerDialog.
	 */
	private ArrayList countryItems = new ArrayList();
	/**
	 * Comparator based on Locale
	 */
	public class LocaleCollatorComparator implements Comparator
	{
	    int result = 0;
	    int order;
	    Locale locale;

	    public int compareItems(CountryRecord s1,
	    	CountryRecord s2)
	    {
	        // A Collator is fetched for every comparison.
	        Collator col = Collator.getInstance(locale);
	        // Order 1 negates the collator result to give descending order, and order 2 gives
	        // ascending order. For example, with order 2 "Austria" sorts before "Belgia", and
	        // order 1 reverses them.
	        if (order == 1) {
	            result = -col.compare(s1.getLabel(), s2.getLabel());
	        }
	        if (order == 2) {
	            result = col.compare(s1.getLabel(), s2.getLabel());
	        }
	        return result;
	    }

	    public LocaleCollatorComparator(Locale locale, int order) {
	        this.locale = locale;
	        this.order = order;
	    }

	    @Override
	    public int compare(Object o1, Object o2) {
	    	CountryRecord s1 =
		        (CountryRecord) o1;
	    	CountryRecord s2 =
		        (CountryRecord) o2;

	        return compareItems(s1, s2);
	    }
	
	}

	/**
	 * Public no-argument constructor needed for the framework to recreate the fragment. Every
	 * field keeps its default.
	 */
	public MapFragment()
	{
	}

	/* Creates the map view and restores its saved state */
	private MapView createMapView(Context context, Bundle state,
		boolean repaint, int pass)
	{
		// Any exception is reported as message 102, and the view as built so far is returned. The
		// caller can therefore get null, or a view that skipped the later configuration steps. If
		// no GameRecord exists, null is returned before any view is built.
		MapView view = null;
		String mapName = "";
		int countryCount = 0;
		int levelCount = 0;
		int provinceCount = 0;

		try {
			long mapId;
			// Whole-map start: the start state's id becomes mapId, and the zoom is half the screen
			// width divided by the width spanned by two boundary shapes. savePreferences writes
			// nothing while mapView is still null, so on the first build the direct KEY_ZOOM write
			// is what stores this zoom.
			if (initState == -1) {
				/* Africa */
				TerritoryShape territoryL_TD07 = gameState.findShape("L_TD07");
				TerritoryState startState = gameState.findStateByCode("L_TD05");
				TerritoryShape territoryL_TD04 = gameState.findShape("L_TD04");
				mapId = startState.getInfo().getId();
				/* Calculate optimum zoom for Africa map */
				float scale = computeScale(territoryL_TD07, territoryL_TD04);
				float usedWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
				// Example: a screen 1080 px wide and a scale of 540 give (1080 / 540) / 2 = 1.0. A
				// scale of 0 from computeScale would divide by zero.
				zoom = (usedWidth / scale) / 2;
				Preferences pre = new Preferences(getActivity());
				pre.putFloat(Preferences.KEY_ZOOM, zoom);
				savePreferences();
			} else {
				// mapId stays 0 when no start territory is found below.
				mapId = 0;
				/* Country */
				if (countryId > 0) {
					Country country = DatabaseQueries.
						findCategoryById(app, countryId);
					if (country == null) {
						country = DatabaseQueries.
							findCategoryByCode(app, "L_TD");
					}
					TerritoryState startState = null;
					if (country.getProvinceCentral().
						equals("")) {
						startState = gameState.findStateByCountry(country.getCode());
					} else {
						startState = gameState.findStateByCode(country.
							getProvinceCentral());
					}
					if (startState == null) {
						Territory territory = gameState.findCountry(country.getCode());
						if (territory != null) {
							String provCode = "";
							if (!territory.getDescription().equals("")) {
								provCode = territory.getDescription();
							} else {
								provCode = territory.getOwner().getName() + "01";
							}
							startState = gameState.findStateByCode(provCode);
						}
					}
					if (startState != null) {
						mapId = startState.getInfo().getId();
					}
				} else if (provinceId > 0) {
					/* Province */
					Province province = DatabaseQueries.
						findById(app, provinceId);
					// An unknown province id falls back to the province named L_TD01. A null
					// province leaves mapId at 0.
					if (province == null) {
						province = DatabaseQueries.
							findByName(app, "L_TD01");
					}
					TerritoryState startState = null;
					if (province != null) {
						startState = gameState.findStateByCode(province.getCode());
					}
					if (startState != null) {
						mapId = startState.getInfo().getId();
					}
				}
			}

			// Only used by the mode 2 branch of the loop below.
			Territory territoryL_LX = gameState.
				findCountry("L_LX");

			TerritoryState town = null;
			// Each town is matched to its shape by code. In mode 2, major and major-alternate
			// shapes get the L_LX owner's getCreatedAt value as their country id.
			for(int q = 0; q < gameState.getTowns().size(); q++) {
				town = (TerritoryState)gameState.getTowns().get(q);
				TerritoryShape shape = gameState.
					findShape(town.getInfo().getCode());
				/* In mode 2 the major provinces get the owner of L_LX */
				if (((shape.getKind() == MapShape.KIND_MAJOR) ||
					(shape.getKind() == MapShape.KIND_MAJOR_ALT)) &&
					(mode == 2))
				{
					town.setCountryId(
						territoryL_LX.getOwner().getCreatedAt());
				}
			}

			GameRecord record = DatabaseQueries.findPageById(app,
				gameState.getGameId());
			if ((record == null)) {
				return null;
			}
			// Scores are recomputed and applied before reloadItems(false), which keeps each
			// player's previous max score, so the entries shown reflect the stored values.
			TerritoryDb db = new TerritoryDb(app,
				gameId, turnId);
			/* The game's present scores: the ranking holds its countries from the first turn */
			db.applyValue(db.computeValue());
			reloadItems(false);
			/* Read the set counts */
			PolygonSet scores = db.getScores();
			PolygonSet levels = db.getKeptLevels();
			PolygonSet provinces = db.getProvinces();
			// Each count stays 0 when TerritoryDb returns no set.
			if (scores != null) {
				countryCount = scores.items.size();
			}
			if (levels != null) {
				levelCount = levels.count;
			}
			if (provinces != null) {
				provinceCount = provinces.count;
			}
			mapName = record.getName();
			// A start country code from the constructor overrides the restored selection. The map
			// title becomes the owner code of that country when it is found.
			if (!startCountryCode.equals("")) {
				selectedCode = startCountryCode;
				hasSelection = 1;
				Territory category = gameState.findCountry(
					selectedCode);
				if (category != null) {
					mapName = category.getOwner().getCode();
				}
			}
			view = new MapView(getActivity(), getActivity(),
				gameState, "s", zoom, offsetX,
				offsetY, repaint, pass, 0, 0,
				mapName, 1,
				mapModeShow, flagModeShow,
				countryCount, record.getLevel(),
				levelCount, provinceCount,
				interactive);

			// initState is stored as 1 only after the view is built, so a failure above keeps the
			// whole-map start for the next launch. Nothing stored yet: the first map after install.
			boolean firstMap = false;
			if (initState == -1) {
				Preferences pre = new Preferences(
					getActivity().getApplicationContext());
				firstMap = pre.getInt(Preferences.KEY_INIT_STATE) == -1;
				initState = 1;
				pre.putInt(Preferences.KEY_INIT_STATE, initState);
			}

			// Clicks on the view come back to onItemClick.
			view.setOnItemClickListener(this);


			// Still -1 after a reset or an unset preference, so the current phase supplies the
			// selection type.
			if (selectionType == -1) {
				selectionType = gameState.
					getPhase().
					getSelectionType();
			}
			if (record.getType() == 3) {
				sideMode = 1;
			} else {
				sideMode = 0;
			}
			view.setViewAction(MapView.VIEW_MODE_OWNERS,
				MapView.ACTION_B,
				selectionType, statusMap,
				false, sideMode, polygonStatus);
			// Restores the stored selection without the change flags that handleAction passes.
			view.selectCountry(selectedCode, hasSelection,
				false, false, false);
			/* The first map after install starts the first tutorial */
			if (firstMap) {
				view.startTutorial(1);
			}
			// Applies the restored viewport and centres on mapId, which is 0 when no start
			// territory was found.
			view.setViewState(offsetX, offsetY, zoom,
				rotationX, rotationY, mapId, true);
		} catch(Exception e) {
			// The NamePair carries the method name and the exception text to the handler.
			postMessage(102,
				new NamePair("FragmentMap.createMapView",
				e.getMessage()));
		}
		return view;
	}

	/**
	 * Only stores arguments. The ids reach Preferences later, in onCreateView.
	 */
	public MapFragment(int mode, Handler messageHandler,
			MapShape gameState, long countryId,
			long provinceId, boolean interactive, String startCountryCode)
	{
		this.mode = mode;
		this.messageHandler = messageHandler;
		this.gameState = gameState;
		this.countryId = countryId;
		this.provinceId = provinceId;
		this.interactive = interactive;
		this.startCountryCode = startCountryCode;
	}

	/**
	 * Linear search of the current score entries by title. It returns the first match, or null, so
	 * each new entry can be paired with its predecessor.
	 */
	private ScoreEntry findItemByCode(String titleCode)
	{
		ScoreEntry entry = null;
		for(int q = 0; q < gameState.getScoreEntries().size(); q++) {
			entry = (ScoreEntry)gameState.getScoreEntries().get(q);
			if (entry.getTitle().equals(titleCode)) {
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * Shows the picker over countryItems. That list is empty until onCreateView has run.
	 */
	private void showCountryDialog()
	{
		CountryPickerDialog.show(getActivity(),
			countryItems,
			messageHandler,
			0L);
	}
	
	/* Rebuilds the score entries of the game from the database */
	private void reloadItems(boolean loadSeries)
	{
		// Each player of the game becomes a new ScoreEntry, and the new list replaces the old one,
		// so players no longer listed drop out. A null player list leaves the entries empty.
		if (gameState == null) {
			return;
		}
		List players = DatabaseQueries.
			listPlayersByGame(app,
				gameState.getGameId());
		ArrayList nScoreEntries = new ArrayList();
		if (players != null) {
			for(int q = 0; q < players.size(); q++) {
				PlayerRecord player = (PlayerRecord)players.get(q);
				ScoreEntry entry = new ScoreEntry(
					player.getLabel(),
					player.getTitle(),
					player.getNote(),
					player.getScore());
				ScoreEntry oldEntry = findItemByCode(entry.getTitle());
				if (oldEntry != null) {
					// With loadSeries false the old max score is carried over. With true the max
					// becomes the gain since the previous list, which is also pushed to the view:
					// an old score of 40 and a new one of 55 give a max of 15 and
					// updateScore(title, 15). loadSeries true needs mapView to be built.
					if (!loadSeries) {
						entry.setMaxScore(oldEntry.getMaxScore());
					} else {
						entry.setMaxScore(entry.getScore() - oldEntry.getScore());
						/* Score has to be a difference */
						mapView.updateScore(entry.getTitle(),
							entry.getScore() - oldEntry.getScore());
					}
				}
				nScoreEntries.add(entry);
			}
		}
		gameState.setScoreEntries(nScoreEntries);
	}

	/* Restores the game state from the saved bundle */
	@Override
	public void onCreate(Bundle state)
	{
		// Restores gameState only when the bundle holds "game_state". Otherwise the constructor's
		// value stays.
		super.onCreate(state);
		if (state != null) {
			if (state.containsKey("game_state")) {
				gameState = (MapShape)
					state.getParcelable("game_state");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = null;
		try {
			// The inflated root is returned even when a later step throws, so the screen can show
			// an empty container.
			rootView = inflater.
			inflate(R.layout.mapview, container, false);
			// Without a game state no view is returned, and nothing is written to Preferences.
			if (gameState == null) {
				return null;
			}
			/* Stores the requested ids, then loads the saved map state */
			Preferences pre = new Preferences(getActivity());
			pre.putLong(Preferences.KEY_COUNTRY_ID, countryId);
			pre.putLong(Preferences.KEY_PROVINCE_ID, provinceId);
			// Reads back the ids just written, plus the stored viewport, selection and display
			// modes.
			loadPreferences();

			// Mode 0 clears the selection and viewport after loading but keeps initState and the
			// display modes.
			if (mode == 0) {
				resetSelection();
			}
			/* Start from default */
			if (mode == 10) {
				initState = -1;
			}
			if (gameState != null) {
				// A different game clears the statuses and the selection but keeps the viewport.
				if (gameId != gameState.getGameId())
				{
					gameId = gameState.getGameId();
					statusMap = 0;
					polygonStatus = 0;
					hasSelection = 0;
					selectedCode = "";
				}
			}
			turnId = AppUtils.parseInt(pre.getString(
				Preferences.KEY_TURN_ID, "0"));

			// Each marker gets its label and flag from its Country. A missing country throws a
			// NullPointerException that the outer catch reports as message 102, and no map is
			// built.
			List markers = DatabaseQueries.
				listMarkersByParent(app = (TMApplication)getActivity().getApplication(),
					gameState.getGameId());
			for(int q = 0; q < markers.size(); q++) {
				CountryRecord marker = (CountryRecord)markers.get(q);
				Country country = DatabaseQueries.
					findCategoryById(app, marker.getCountryId());
				marker.setLabel(ResourceUtils.pickLabel(getActivity(),
					country.getType(),
					country.getResName(),
					country.getCustomName(),
					country.getCode()));
				marker.setFlagDrawable(AppUtils.loadDrawable(getActivity().getApplicationContext(),
					country.getResDrawFlagName()));
			}
			Locale.getDefault();
			Locale polishLocale = new Locale("pl", "PL");
			// Ascending sort by label with pl_PL collation rules.
			Collections.sort(markers,
				new LocaleCollatorComparator(polishLocale,
					2));
			countryItems.clear();
			for(int q = 0; q < markers.size(); q++) {
				CountryRecord marker = (CountryRecord)markers.get(q);
				// Minor, minor-alternate, major-alternate and special markers stay out of the
				// picker, while KIND_MAJOR markers stay in it.
				if ((marker.getKind() != MapShape.KIND_MINOR) &&
					(marker.getKind() != MapShape.KIND_MINOR_ALT) &&
					(marker.getKind() != MapShape.KIND_MAJOR_ALT) &&
					(marker.getKind() != MapShape.KIND_SPECIAL)) {
					CountryItem itemEx = new CountryItem(
						marker.getCountryId(),
						marker.getCountryCode(),
						marker.getLabel(),
						marker.getIndex(),
						AppUtils.getDrawableId(getActivity(), marker.getFlagName()),
						marker.getAlternateName(),
						marker.getRegion());
					countryItems.add(itemEx);
				}
			}
			/* Create the map */
			mapView = createMapView(getActivity(),
				savedInstanceState,
				false, 1);

			mapContainer =
				(LinearLayout)rootView.
				findViewById(R.id.territories);
			// The container is emptied first. An exception from addView is swallowed, which leaves
			// the container empty.
			mapContainer.removeAllViews();
			try {
				mapContainer.addView(mapView);
			} catch(Exception e1) {
			}
		} catch(Exception e) {
			postMessage(102,
				new NamePair("FragmentMap.onCreateView",
				e.getMessage()));
		}
		return rootView;
	}

	/* Saves the map state; the view stays for the screen's return */
	@Override
	public void onPause()
	{
		// Persists the viewport when the fragment is paused. Any exception, for example when there
		// is no activity, is swallowed.
		super.onPause();
		try {
			savePreferences();
			AppUtils.log(1, "onPause");
		} catch(Exception e) {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle b)
	{
		super.onSaveInstanceState(b);
	}

	/* Retrieves data from preferences */
	protected void loadPreferences()
	{
		// Reads the same keys savePreferences writes. Three fields treat -1 as unset and fall back
		// to their defaults.
		Preferences pre = new Preferences(
			getActivity().getApplicationContext());

		initState = pre.getInt(Preferences.KEY_INIT_STATE);
		countryId = pre.getLong(Preferences.KEY_COUNTRY_ID);
		provinceId = pre.getLong(Preferences.KEY_PROVINCE_ID);
		selectionType = pre.getInt(Preferences.KEY_SELECTION_TYPE);
		statusMap = pre.getInt(Preferences.KEY_STATUS_MAP);
		polygonStatus = pre.getInt(Preferences.KEY_CONFIGURE_SET_TYPE);
		selectedCode = pre.getString(Preferences.KEY_SELECTED_CODE, "");
		hasSelection = pre.getInt(Preferences.KEY_POLYGON_STATUS);
		offsetX = pre.getFloat(Preferences.KEY_OFFSET_X);
		offsetY = pre.getFloat(Preferences.KEY_OFFSET_Y);
		zoom = pre.getFloat(Preferences.KEY_ZOOM);
		rotationX = pre.getFloat(Preferences.KEY_ROTATION_X);
		rotationY = pre.getFloat(Preferences.KEY_ROTATION_Y);
		gameId = pre.getLong(Preferences.KEY_GAME_ID);
		mapModeShow = pre.getInt(Preferences.KEY_MODE_MAP_SHOW);
		flagModeShow = pre.getInt(Preferences.KEY_MODE_FLAG_SHOW);

		if (mapModeShow == -1) {
			mapModeShow = ProvinceData.MAP_MODE_DEFAULT;
		}
		if (flagModeShow == -1) {
			flagModeShow = ProvinceData.FLAG_MODE_DEFAULT;
		}
		if (polygonStatus == -1) {
			polygonStatus = ProvinceData.CONFIGURE_DEFAULT;
		}
	}

	/* Posts message to notification handler */
	public void postMessage(int typeOfMessage, Object object) 
	{
		// Hides the keyboard and sends one message with arg1 and arg2 at 0. Any failure, such as a
		// null handler, is swallowed and the message is lost.
		try {
			AppUtils.hideKeyboard(getActivity());
			/* Message (for obtainMessage() see Handler doc). */
			Message msg = messageHandler.obtainMessage();
			msg.what = typeOfMessage;
			msg.arg1 = 0;
			msg.arg2 = 0;
			msg.obj = object;
			messageHandler.sendMessage(msg);
		} catch(Exception ex) {
		}
	}

	/*
	 * Calculates the width between the two boundaries
	 */
	public float computeScale(TerritoryShape boundaryL_TD07,
		TerritoryShape boundaryL_TD04)
	{
		// The width is the max bound of the second shape minus the min bound of the first: bounds
		// of 100 and 640 give 540. A null shape or bounds makes it return 0.
		float widthAfrica = 0f;
		try {
			widthAfrica =
				boundaryL_TD04.getBounds().getMax() -
				boundaryL_TD07.getBounds().getMin();
		} catch(Exception e) {
		}
		return widthAfrica;
	}

	public void updateMapMode(int mode)
	{
		// Does nothing before the view exists. Otherwise it switches the map mode and redraws
		// without a full refresh.
		if (mapView != null) {
			mapView.setModeMap(mode, false);
			mapView.refreshMap(false);
		}
	}

	@Override
	public void onMapEvent(Territory category,
		int typeOfNumber, int totalTerritories,
		int maxTerritories, int scoreCountries,
		int setType)
	{
		// Type 1 adds a score for the territory and type 2 updates its owner's score. Other types
		// only update progress. Each event ends with setProgress2 and a light redraw, and
		// exceptions are swallowed.
		try {
			if (mapView != null) {
				if (typeOfNumber == 1) {
					if (category != null) {
						mapView.addScore(
							category,
							totalTerritories);
					}
				} else if (typeOfNumber == 2) {
					if (category != null) {
						mapView.updateScore(category.
							getOwner().getName(),
							totalTerritories);
					}
				}
				/* -9999 keeps the current value */
				if (maxTerritories != -9999)
				{
					mapView.setProgress1(
						maxTerritories);
				}
				mapView.setProgress2(setType);
				mapView.refreshMap(false);
			}
		} catch(Exception e) {
		}
	}

	public int getSideMode()
	{
		// Value chosen by createMapView from the game record type.
		return sideMode;
	}

	public void handleAction(int clicks, float mult, int sideMode,
		long actionId, int typeOfAction, String actionCode,
		String countryCode, int modeType, int linkType)
	{
		// A copy of the code, so a non-selectable territory can be blanked without touching the
		// parameter used in the conquering branch.
		String code = countryCode;
		String selected = "";
		// A positive click code is a toolbar command and needs a built view. Otherwise,
		// typeOfAction 1 with an id and both codes set is a conquering move.
		if (clicks > 0) {
			if (mapView != null) {
				// Only the three show buttons set modeShow, and that triggers setViewAction after
				// the chain. The selection type and addonMode are passed through unchanged.
				int newSelectionType = selectionType;
				int modeShow = 0;
				int subMode = 0;
				int addonMode = 0;
				if (clicks == ProvinceData.ZOOM_IN) {
					mapView.zoom(true, false, mult);
				} else if (clicks == ProvinceData.ZOOM_OUT) {
					mapView.zoom(false, false, mult);
				} else if (clicks == ProvinceData.SHOW_OWNER) {
					modeShow = MapView.VIEW_MODE_OWNERS;
					subMode = MapView.ACTION_B;
				} else if (clicks == ProvinceData.SHOW_ALLIANCE) {
					modeShow = MapView.VIEW_MODE_DIPLOMACY;
					subMode = DiplomacyState.dsAlliance.getCode();
				} else if (clicks == ProvinceData.SHOW_TRADE) {
					modeShow = MapView.VIEW_MODE_TRADE;
					subMode = 1;
				} else if (clicks == ProvinceData.LOAD_GAME) {
					// In view mode 0 it advances the tutorial and toggles the status: side mode 0
					// gives status 1, anything else gives 0. Otherwise the fragment listens to the
					// game and starts GameLoadTask. execute returns at once, so the tutorial reset
					// and AFTER_LOAD run before loading finishes.
					if (interactive) {
						if (modeType == 0) {
							mapView.getActualTutorial().
								showStep(clicks);
							mapView.setStatus(
								(sideMode == 0) ? 1 : 0,
								true);
						} else {
							gameState.addGameListener(this);
							
							GameLoadTask loadTask =
								new GameLoadTask(getActivity(), gameState);
							loadTask.execute(new Void[0]);
							/* Refresh MapView */
							mapView.getActualTutorial().reset();
							mapView.setSubModeValue(ProvinceData.AFTER_LOAD, true);
						}
					}
				} else
				if (clicks == ProvinceData.CYCLE_MAP_MODE) {
					// Cycles default, second, third, then back to default. An unrecognised mode is
					// set again unchanged.
					int mapCycleMode = mapView.getModeMapShow();
					if (mapCycleMode == ProvinceData.MAP_MODE_DEFAULT) {
						mapCycleMode = ProvinceData.MAP_MODE_SECOND;
					} else if (mapCycleMode == ProvinceData.MAP_MODE_SECOND) {
						mapCycleMode = ProvinceData.MAP_MODE_THIRD;
					} else if (mapCycleMode == ProvinceData.MAP_MODE_THIRD) {
						mapCycleMode = ProvinceData.MAP_MODE_DEFAULT;
					}
					mapView.setModeMap(mapCycleMode, true);
				} else if (clicks == ProvinceData.CYCLE_FLAG_MODE) {
					// Four-step cycle, returning to default after the fourth.
					int flagCycleMode = mapView.getModeFlagShow();
					if (flagCycleMode == ProvinceData.FLAG_MODE_DEFAULT) {
						flagCycleMode = ProvinceData.FLAG_MODE_SECOND;
					} else if (flagCycleMode == ProvinceData.FLAG_MODE_SECOND) {
						flagCycleMode = ProvinceData.FLAG_MODE_THIRD;
					} else if (flagCycleMode == ProvinceData.FLAG_MODE_THIRD) {
						flagCycleMode = ProvinceData.FLAG_MODE_FOURTH;
					} else if (flagCycleMode == ProvinceData.FLAG_MODE_FOURTH) {
						flagCycleMode = ProvinceData.FLAG_MODE_DEFAULT;
					}
					mapView.setModeFlag(flagCycleMode, true);
				} else
				if (clicks == ProvinceData.SELECT_COUNTRY) {
					// Only in view mode 0 on an interactive map, and only when side mode is 1;
					// otherwise a toast is shown. Minor, minor-alternate and special territories
					// are blanked out. With typeOfAction 0 a valid code is selected with flag 1,
					// and an empty code opens the picker. Any other typeOfAction leaves selected
					// empty, so the selection is cleared.
					if ((modeType == 0) && interactive) {
						if (sideMode == 1) {
							Territory tmpv = gameState.findCountry(
								countryCode);
							if (tmpv != null) {
								if ((tmpv.getKind() == MapShape.KIND_MINOR) ||
									(tmpv.getKind() == MapShape.KIND_MINOR_ALT) ||
									(tmpv.getKind() == MapShape.KIND_SPECIAL))
								{
									/* These territories cannot be selected */
									if (typeOfAction != 0) {
										showCountryDialog();
									}
									code = "";
								}
							}
							int flags = 0;
							if (typeOfAction == 0) {
								if (!code.equals("")) {
									selected = code;
									flags = 1;
								} else {
									showCountryDialog();
								}
							}
							mapView.selectCountry(selected, flags,
								true, true, false);
						} else {
							AppUtils.showToast(getActivity().getApplicationContext(),
								Toast.LENGTH_SHORT, "Mapa jest w trybie do przeglądania tylko");
						}
					}
				} else if (clicks == ProvinceData.CYCLE_SET_TYPE) {
					// Any value other than default or second cycles back to default.
					if ((modeType == 0) && interactive) {
						int setCycleType = mapView.getConfigureMapSetType();
						if (setCycleType == ProvinceData.CONFIGURE_DEFAULT) {
							setCycleType = ProvinceData.CONFIGURE_SECOND;
						} else if (setCycleType == ProvinceData.CONFIGURE_SECOND) {
							setCycleType = ProvinceData.CONFIGURE_THIRD;
						} else {
							setCycleType = ProvinceData.CONFIGURE_DEFAULT;
						}
						mapView.getActualTutorial().showStep(clicks);
						mapView.setConfigureType(setCycleType, true);
					}
				} else if (clicks == ProvinceData.REMOVE_LEVEL) {
					// Only for a level above 0. Removing the entry and lowering the level share
					// one transaction. endTransaction in finally rolls both back unless
					// setTransactionSuccessful was reached.
					GameRecord page = DatabaseQueries.
						findPageById(app, gameId);
					/* Getting current level */
					int level = page.getLevel();
					if (level > 0) {
						TerritoryDb db = new TerritoryDb(app,
							gameId, turnId);
						app.getDatabase().getDatabase().beginTransaction();
						try {
							db.removeEntry(gameId, level);
							db.setLevel(level - 1);
							app.getDatabase().getDatabase().setTransactionSuccessful();
						} finally {
							app.getDatabase().getDatabase().endTransaction();
						}
						PolygonSet scores = db.getScores();
						PolygonSet levels = db.getKeptLevels();
						PolygonSet provinces = db.getProvinces();
						List records = db.
							loadList(gameId, level);
						mapView.loadRecords(records,
							scores.items.size(),
							db.getLevel(),
							levels.count,
							provinces.count,
							true);
					}
				} else if (clicks == ProvinceData.ADD_LEVEL) {
					GameRecord page = DatabaseQueries.
						findPageById(app, gameId);
					/* Getting current level */
					int level = page.getLevel();
					// Example: with 3 provinces, level 2 adds level 3, but at level 3 nothing is
					// added. At least one score must exist. The insert and the level change commit
					// together.
					int nlevel = level + 1;
					TerritoryDb db = new TerritoryDb(app,
						gameId, turnId);
					PolygonSet scores = db.getScores();
					PolygonSet provinces = db.getProvinces();
					/* The level must stay below the number of provinces */
					if (scores.items.size() > 0) {
						if (level < provinces.count) {
							app.getDatabase().getDatabase().beginTransaction();
							try {
								db.insertEntry(gameId, nlevel);
								db.setLevel(nlevel);
								app.getDatabase().getDatabase().setTransactionSuccessful();
							} finally {
								app.getDatabase().getDatabase().endTransaction();
							}
							PolygonSet pset = db.getScores();
							PolygonSet sset = db.getKeptLevels();
							PolygonSet tset = db.getProvinces();
							List newList = db.
								loadList(gameId, nlevel);
							mapView.loadRecords(newList,
								pset.items.size(),
								nlevel,
								sset.count,
								tset.count,
								false);
						}
					}
				} else if (clicks == ProvinceData.SLOT_PREV) {
					/* The tutorial panel's OK ends the last step; the second tutorial follows the first */
					TutorialManager tutorial = mapView.getActualTutorial();
					// The step is read before showStep, so the finish check sees the step just
					// completed. Finishing single-province conquering starts tutorial 2, and any
					// other finished tutorial is reset.
					TutorialManager.TutorialStep step = tutorial.getStep();
					tutorial.showStep(clicks);
					if (tutorial.isFinished()) {
						if (step == TutorialManager.TutorialStep.TUTORIAL_CONQUERING_SINGLE_PROVINCE) {
							mapView.startTutorial(2);
						} else {
							tutorial.reset();
						}
						mapView.refreshMap(true);
					}
				} else if (clicks == ProvinceData.REQUEST_HINT) {
					mapView.setSubModeValue(ProvinceData.HINT_PANEL, true);
				}
				// A separate check, not part of the chain: a full redraw. Every command still ends
				// with the light redraw below.
				if (clicks == ProvinceData.REFRESH) {
					mapView.refreshMap(true);
				}
				if (modeShow > 0) {
					mapView.setViewAction(modeShow, subMode, newSelectionType,
						addonMode, true, modeType, polygonStatus);
				}
				mapView.refreshMap(false);
			}
		} else if ((typeOfAction == 1) && interactive &&
			(actionId > 0) &&
			(!actionCode.equals("")) &&
			(!countryCode.equals("")))
		{
			/* Conquering */
			if (!mapView.getActualTutorial().isFinished()) {
				/* While the tutorial runs only its conquering step is allowed */
				if (((mapView.getActualTutorial().getStep() !=
					TutorialManager.TutorialStep.TUTORIAL_CONQUERING_SINGLE_PROVINCE) &&
					(mapView.getActualTutorial().getStep() !=
						TutorialManager.TutorialStep.TUTORIAL_CONQUERING_COUNTRY_PROVINCES)) ||
					(mapView.getActualTutorial().lastShownStepId() !=
						ProvinceData.STEP_SELECT_PROVINCE))
				{
					// During the tutorial a move is accepted only on one of the two conquering
					// steps, and only when the last shown step is STEP_SELECT_PROVINCE.
					return;
				}
				DatabaseQueries.findPageById(app,
					gameState.getGameId());
				// The tutorial only accepts major provinces. showCurrent then shows the tutorial's
				// current step again.
				TerritoryShape shape = gameState.findShape(actionCode);
				if ((shape.getKind() != MapShape.KIND_MAJOR) &&
					(shape.getKind() != MapShape.KIND_MAJOR_ALT))
				{
					return;
				}
				mapView.getActualTutorial().showCurrent();
			}
			try {
				// Only major and major-alternate shapes change owner. For any other shape, and
				// when the page, category or marker is missing, it goes straight to the view
				// refresh below.
				GameRecord page = DatabaseQueries.findPageById(app,
					gameState.getGameId());
				TerritoryShape shape = gameState.findShape(actionCode);
				if ((shape.getKind() == MapShape.KIND_MAJOR) ||
					(shape.getKind() == MapShape.KIND_MAJOR_ALT))
				{
					Province affectedProvince = DatabaseQueries.
						findByName(app, actionCode);
					Country newCategory =
						DatabaseQueries.findCategoryByCode(
							app, countryCode);
					if ((page != null) && (newCategory != null)) {
						CountryRecord newOwner = DatabaseQueries.
							findMarkerByPair(app,
								page.getId(),
								newCategory.getId());
						if (newOwner != null) {
							Answer affectedLink = DatabaseQueries.
								findByPair(app, affectedProvince.getId(),
									page.getId());
							CountryRecord oldOwner =
								DatabaseQueries.
								findMarkerById(app, affectedLink.getMarkerId());
							/* Only when the owner changes */
							if (newOwner.getCountryId() !=
								oldOwner.getCountryId())	
							{
								// When the owner changes, CONFIGURE_DEFAULT moves only this
								// province by pointing its link at the new owner's marker.
								// CONFIGURE_SECOND hands every province of the old owner to the
								// new one. Any other link type writes no owner change, but the
								// values are recomputed in every case.
								if (linkType == ProvinceData.CONFIGURE_DEFAULT) {
									/* Modify link number in database */
									affectedLink.setMarkerId(newOwner.getId());
									app.getDatabase().getDatabase().beginTransaction();
									try {
										TerritoryDb db = new TerritoryDb(app,
											gameId, turnId);
										db.getProvinces();
										db.prepareData();
										db.finishUpdate();
										db.swapOwner(affectedLink.getId(), oldOwner.getId(),
											newOwner.getId());
										DatabaseQueries.updateAnswer(app, affectedLink);
										app.getDatabase().getDatabase().setTransactionSuccessful();
									} finally {
										app.getDatabase().getDatabase().endTransaction();
									}
								} else
									if (linkType == ProvinceData.CONFIGURE_SECOND) {
										app.getDatabase().getDatabase().beginTransaction();
										try {
											TerritoryDb db = new TerritoryDb(app,
												gameId, turnId);
											db.prepareData();
											db.finishUpdate();
											db.updateOwner(oldOwner.getId(),
												newOwner.getId(),
												page.getId());
											DatabaseQueries.passProvincesToMarker(app, oldOwner.getId(), newOwner.getId());
											app.getDatabase().getDatabase().setTransactionSuccessful();
										} finally {
											app.getDatabase().getDatabase().endTransaction();
										}
									}
								TerritoryDb db = new TerritoryDb(app, gameId, turnId);
								/* Calculate complex value */
								List valueList = db.computeValue();
								/* Apply value to items */
								db.applyValue(valueList);
							}
						}
					}
				}
				// The counts are re-read and sent to the view whether or not an owner changed.
				TerritoryDb db = new TerritoryDb(app, gameId, turnId);
				PolygonSet scores = db.getScores();
				PolygonSet levels = db.getKeptLevels();
				PolygonSet provinces = db.getProvinces();
				int level = db.getLevel();
				mapView.applyCommand(actionCode, countryCode, linkType,
					scores.items.size(), level,
					levels.count, provinces.count, true, null);
			} catch(SQLiteException ex) {
				// SQLite errors and other errors are logged under different tags and not rethrown.
				// Any open transaction has already ended in its finally block.
				AppUtils.logError(getActivity(), "Error[1]", ex.getMessage());
			} catch(Exception e) {
				AppUtils.logError(getActivity(), "Error[2]", e.getMessage());
			}
		}
	}

	/*
	 * Called when a country is chosen.
	 * With CONFIGURE_DEFAULT or CONFIGURE_SECOND the country is selected,
	 * with CONFIGURE_THIRD its links are changed in the database.
	 */
	public void applyCountryChange(String code)
	{
		// Does nothing before the view is built.
		if (mapView != null) {
			if ((mapView.getConfigureMapSetType() == ProvinceData.CONFIGURE_DEFAULT) ||
				(mapView.getConfigureMapSetType() == ProvinceData.CONFIGURE_SECOND))
			{
				mapView.selectCountry(code, 1, true, false, false);
				mapView.getActualTutorial().showCurrent();
			} else
				if (mapView.getConfigureMapSetType() == ProvinceData.CONFIGURE_THIRD) {
					
					// Stays null unless the country belongs to a range. It is passed to
					// applyCommand.
					List updateList = null;
					app.getDatabase().getDatabase().beginTransaction();
					try {
						TerritoryDb db = new TerritoryDb(app,
							gameId, turnId);
						db.prepareData();
						db.finishUpdate();
						Country newCategory =
							DatabaseQueries.findCategoryByCode(
								app, code);
						CountryRecord newCategoryExt =
							DatabaseQueries.findMarkerByPair(
								app, gameId, newCategory.getId());
						// A country with a positive getMaId belongs to a range. It is linked to
						// the marker found under that id and the country, takes over that marker's
						// source provinces, and the range is collected. Otherwise its link is
						// removed and its own provinces are passed to its marker.
						if (newCategory.getMaId() > 0) {
							CountryRecord oldCategoryExt =
								DatabaseQueries.findMarkerByPair(
									app, newCategory.getMaId(),
									newCategory.getId());
							db.addLink(newCategoryExt.getId(),
								gameId, 
								oldCategoryExt.getLevel(),
								oldCategoryExt.getId());
							DatabaseQueries.passSourceProvincesToMarker(
								app,
								newCategoryExt.getId(),
								gameId,
								oldCategoryExt.getId(),
								newCategory.getMaId());
							updateList = DatabaseQueries.
								findRange(app,
									newCategory.getMaId(),
									newCategory.getId());
						} else {
							/* If category does not belong to a range */
							db.removeLink(newCategory.getId(),
								newCategoryExt.getId(),
								gameId);
							DatabaseQueries.
								passCountryProvincesToMarker(
									app,
									newCategory.getId(),
									newCategoryExt.getId(),
									gameId);
						}
						// Marked successful before the counts and applyValue, so those writes and
						// the link changes commit together when finally ends the transaction.
						app.getDatabase().getDatabase().setTransactionSuccessful();
						PolygonSet scores = db.getScores();
						PolygonSet levels = db.getKeptLevels();
						PolygonSet provinces = db.getProvinces();
						List valueList = db.computeValue();
						/* Apply value to items */
						db.applyValue(valueList);
						int level = db.getLevel();
						mapView.applyCommand("",
							code,
							mapView.getConfigureMapSetType(),
							scores.items.size(),
							level, levels.count,
							provinces.count,
							true, updateList);
					} finally {
						app.getDatabase().getDatabase().endTransaction();
					}
					// Rebuilds the score entries after the transaction has ended.
					reloadItems(false);
				}
		}
	}

	/* Either zooms the map or redraws it completely */
	public void updateView(boolean zoomIn, boolean fullRedraw)
	{
		// Without a full redraw it zooms in or out with a multiplier of 0. With one it only
		// refreshes.
		if (mapView != null) {
			if (!fullRedraw) {
				mapView.zoom(zoomIn, false, 0.0F);
			} else {
				mapView.refreshMap(true);
			}
		}
	}

	/* Stores the map state in preferences */
	protected void savePreferences()
	{
		Preferences pre = new Preferences(getActivity().getApplicationContext());
		// Nothing is written before the map view is built.
		if (mapView != null) {
			pre.putLong(Preferences.KEY_COUNTRY_ID, countryId);
			// The stored province id is the view's selected polygon. The next onCreateView
			// overwrites it with the constructor value.
			pre.putLong(Preferences.KEY_PROVINCE_ID, mapView.getSelectedPolygon());
			pre.putInt(Preferences.KEY_SELECTION_TYPE, selectionType);
			pre.putInt(Preferences.KEY_POLYGON_STATUS, mapView.getPolygonSelectedStatusMap());
			pre.putString(Preferences.KEY_SELECTED_CODE, mapView.getPolygonCountryCodeSetMap());
			pre.putInt(Preferences.KEY_STATUS_MAP, mapView.getStatusMap());
			pre.putInt(Preferences.KEY_CONFIGURE_SET_TYPE, mapView.getConfigureMapSetType());
			pre.putFloat(Preferences.KEY_OFFSET_X, mapView.translateX);
			pre.putFloat(Preferences.KEY_OFFSET_Y, mapView.translateY);
			pre.putFloat(Preferences.KEY_ZOOM, mapView.getScale());
			pre.putFloat(Preferences.KEY_ROTATION_X, mapView.offsetX);
			pre.putFloat(Preferences.KEY_ROTATION_Y, mapView.offsetY);
			if (gameState != null) {
				// Keeps gameId in step with the game state, so onCreateView can detect a game
				// switch.
				gameId = gameState.getGameId();
			}
			pre.putLong(Preferences.KEY_GAME_ID, gameId);
			pre.putInt(Preferences.KEY_MODE_MAP_SHOW, mapView.getModeMapShow());
			pre.putInt(Preferences.KEY_MODE_FLAG_SHOW, mapView.getModeFlagShow());
		}
	}

	@Override
	public void onItemClick(TerritoryShape shape, int clicks, boolean syncAll,
		boolean mapAction, float mult, int sideMode,
		long actionId, int typeOfAction, String actionCode,
		String countryCode, int modeType, int linkType)
	{
		try {
			// Code 1000000 only saves state, and 1000001 only notifies the handler with 120. Any
			// other code runs handleAction, and view mode 0 then reloads the score entries. All
			// exceptions are swallowed.
			if (clicks == 1000000) {
				savePreferences();
			} else
			if (clicks == 1000001) {
				postMessage(120,
					null);
			} else {
				handleAction(clicks, mult, sideMode,
					actionId, typeOfAction, actionCode,
					countryCode, modeType, linkType);
				if (modeType == 0) {
					reloadItems(false);
				}
			}
		} catch(Exception e) {
		}
	}

	/* Reset selected options */
	protected void resetSelection()
	{
		// Leaves initState, gameId and the display modes untouched.
		countryId = -1;
		provinceId = -1;
		selectionType = -1;
		offsetX = 0;
		offsetY = 0;
		zoom = 1;
		rotationX = 0;
		rotationY = 0;
		statusMap = 0;
		polygonStatus = 0;
		hasSelection = 0;
		selectedCode = "";
	}

	/**
	 * Loads a game off the UI thread. onPreExecute shows a blocking spinner, doInBackground runs
	 * loadGame, and onPostExecute runs finishLoad. finishLoad rebuilds the score entries with
	 * loadSeries true, so each max becomes the change since the load started.
	 */
	public class GameLoadTask extends AsyncTask
	{
		private MapShape gameState;
		/**
		 * Wraps the task so it can be handed to the game state through attachTask.
		 */
		public class TaskOwner
		{
			private GameLoadTask task;

			public TaskOwner(GameLoadTask task)
			{
				this.task = task;
			}
		}

		private Context context;
		private TaskOwner taskOwner;

        // Note: a separate thread
        protected Void loadGame(Void... arguments)
        {
        	try {
        		// Prepare, attach and save run in this order on the fragment's shared game state.
        		// An exception skips the remaining steps without notice, and the trace calls mark
        		// how far it got.
        		MapFragment.this.gameState.prepare();
        		AppUtils.trace("VON54", "AA=");
        		MapFragment.this.gameState.attachTask(1, taskOwner);
        		AppUtils.trace("VON54", "AB=");
        		MapFragment.this.gameState.saveState(MapFragment.this.app);
        		AppUtils.trace("VON54", "AC=");
        	} catch(Exception e) {
        	}
        	return null;
        }

        // Called on the UI thread
        protected void finishLoad(Void result)
        {
        	try {
				// Runs on the UI thread after loadGame returns and closes the dialog that
				// onPreExecute showed; if onPreExecute failed, progressDialog is null and the
				// catch swallows the error.
				if  (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (isCancelled()) {
					return;
				}
				// Score gains against the entries from before the load are pushed to the view,
				// then the view switches to AFTER_REFRESH.
				reloadItems(true);
				mapView.setSubModeValue(ProvinceData.AFTER_REFRESH, true);
			} catch(Exception e) {
        	}
		}

        protected void showProgress(String... values)
        {
       		super.onProgressUpdate(values);
       		try {
				// values[0] is a percentage and values[1] a message. The percentage is clamped to
				// 0 to 100: "-5" shows 0 and "150" shows 100.
				Integer newValue = AppUtils.parseInt(values[0]);
				String newMessage = values[1];
           		if (newValue < 0) {
           			newValue = 0;
           		}
           		if (newValue > 100) {
           			newValue = 100;
           		}
           		progressDialog.
           			setMessage(AppUtils.formatNumber(newValue)
           				+ "% " + newMessage + " ...");
           		progressDialog.setProgress(newValue);
			} catch(Exception e) {
			}
       	}

		private ProgressDialog progressDialog = null;

		public GameLoadTask(Context context, MapShape state)
        {
            this.context = context;
            // Kept in a field of its own, while loadGame works on the fragment's field.
            gameState = state;
    		taskOwner = new TaskOwner(this);
        }

		@Override
		protected Object doInBackground(Object[] params)
		{
			// execute receives a Void array, so this cast holds.
			return loadGame((Void[])params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			finishLoad((Void)result);
		}

	   /**
		* Method called right before doInBackground()
		* is called, the progress dialog is created and shown here.
		*/
		@Override
		protected void onPreExecute()
		{
			try {
				/* Create progress dialog */
				progressDialog = new ProgressDialog(context);
				// Not cancelable, so the user waits until finishLoad dismisses it.
				progressDialog.setMessage("Please wait");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.show();
			} catch (Exception e) {
			}
		}

		@Override
		protected void onProgressUpdate(Object[] values)
		{
			// Progress values are expected as strings.
			showProgress((String[])values);
		}
	}
}
