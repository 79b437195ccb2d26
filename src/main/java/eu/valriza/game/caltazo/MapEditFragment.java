/*
 * Edits an existing map record (a Country) or builds a new one from its name, a 2–3 letter code, a
 * main color, flag data held as an IconLoader string in colorsData, a central page and a linked
 * game record (techId). The editable values live in fields that are restored from or written to
 * Preferences, so a draft survives onPause and is reloaded when the fragment is opened without
 * editing. onCreateView binds the views, then initialize fills the fields, loadMapFromId reloads
 * currentMap and populateFields pushes both into the widgets and the preview. Text watchers, the
 * color picker callback and the type spinner update the fields, and updatePreview redraws after
 * each change. The save and apply buttons validate, write through the app database and report to
 * the host through resultHandler, while messageHandler receives the results of the page and
 * country picker dialogs.
 */
package eu.valriza.game.caltazo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import caltazo.database.Answer;
import caltazo.database.Country;
import caltazo.database.Entity;
import caltazo.database.GameRecord;
import caltazo.database.PlayerRecord;
import caltazo.database.Province;

import app.gallery.image.IconLoader;

import app.settings.Preferences;

import app.util.AppUtils;
import app.util.DatabaseQueries;
import app.util.DateUtils;
import app.util.ResourceUtils;
import app.util.SpinnerHelper;

import eu.valriza.game.caltazo.dialogs.ActionListener;
import eu.valriza.game.caltazo.dialogs.ColorPickerDialog;
import eu.valriza.game.caltazo.dialogs.CountryItem;
import eu.valriza.game.caltazo.dialogs.CountryPickerDialog;
import eu.valriza.game.caltazo.dialogs.PlaceItem;
import eu.valriza.game.caltazo.dialogs.SearchDialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapEditFragment extends Fragment
{
	/**
	 * Receives the picks posted to messageHandler by the dialogs. Returning false lets the Handler
	 * run its own handleMessage after this callback.
	 */
	public class MessageCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {

			// Code 26 carries a PlaceItem, whose name is looked up as a Province. A missing item
			// or a failed lookup passes null to showPage, which clears the page.
			if (msg.what == 26) {
				PlaceItem item = null;
				if (msg.obj != null && msg.obj instanceof PlaceItem) {
					item = (PlaceItem) msg.obj;
				}
				Province page = null;
				if (item != null) {
					page = DatabaseQueries.findByName(app, item.getName());
				}
				showPage(page);
			}

			// Code 27 opens the country picker over mapItems with the carried id preselected, or 0
			// when the message has no Long.
			if (msg.what == 27) {
				long id = 0;
				if (msg.obj != null && msg.obj instanceof Long) {
					id = (long) msg.obj;
				}
				CountryPickerDialog.show(getActivity(), mapItems, messageHandler, id);
			}

			if (msg.what == 30) {
				CountryItem item = null;
				if (msg.obj != null && msg.obj instanceof CountryItem) {
					item = (CountryItem) msg.obj;
				}
				// Code 30 remembers the picked country id as the dialog selection and reopens the
				// page search with it.
				if (item != null) {
					selectedPageId = item.getId();
					showPageDialog();
				}
			}


			return false;
		}
	}
	
	/**
	 * Applies a flag type picked in typeSpinner to colorsData. Items must be the same array the
	 * spinner was filled with, so that a position maps to its key.
	 */
	public class TypeSelectListener implements AdapterView.OnItemSelectedListener
	{
		SpinnerHelper.SpinnerItem[] items;
		
		public TypeSelectListener(SpinnerHelper.SpinnerItem[] items)
		{
			this.items  = items;
		}
		
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id)
		{
			if (adapterView == typeSpinner) {
				// The item key is the type number from R.array.map_types, or "0" for the default
				// entry added for new maps.
				int type = AppUtils.parseInt(items[index].getKey());
				int kind = 1;
				// Parses the current flag data so that selecting the type it already has returns
				// early and keeps its colors.
				IconLoader loader = new IconLoader(getActivity());
				loader.load(colorsData);

				if (loader.getType() == type) return;

				// The array length sets the number of color slots, all starting white. Types 1
				// gives one slot, 2, 5, 10, 11 and 12 give two, 3, 6, 9, 13 and 14 give three, and
				// 4 and 7 give four.
				String[] colors = null;
				if (type == 1) {
					colors = new String[]{"#ffffffff"};
				}
				if (type == 2 || type == 5) {
					colors = new String[]{"#ffffffff", "#ffffffff"};
				}
				if (type == 3 || type == 6) {
					colors = new String[]{"#ffffffff", "#ffffffff", "#ffffffff"};
				}
				if (type == 4 || type == 7) {
					colors = new String[]{"#ffffffff", "#ffffffff", "#ffffffff", "#ffffffff"};
				}
				// Type 8 switches to kind 2, which stores a value instead of colors.
				if (type == 8) {
					kind = 2;
				}
				if (type == 9) {
					colors = new String[]{"#ffffffff", "#ffffffff", "#ffffffff"};
				}
				if (type == 10) {
					colors = new String[]{"#ffffffff", "#ffffffff"};
				}
				if (type == 11) {
					colors = new String[]{"#ffffffff", "#ffffffff"};
				}
				if (type == 12) {
					colors = new String[]{"#ffffffff", "#ffffffff"};
				}
				if (type == 13) {
					colors = new String[]{"#ffffffff", "#ffffffff", "#ffffffff"};
				}
				if (type == 14) {
					colors = new String[]{"#ffffffff", "#ffffffff", "#ffffffff"};
				}

				// For a type with no branch above, such as 0, colors stays null and kind stays 1,
				// so colorsData keeps its old value and only the preview is redrawn.
				if (kind == 1 && colors != null) {
					colorsData = loader.buildFromArray(kind, type, colors);
				}
				if (kind == 2) {
					// Kind 2 starts with an empty value; loadImageFromUri later stores the image
					// URI as that value.
					colorsData = loader.buildFromValue(kind, type, "");
				}

				updatePreview();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

	}
	
	/**
	 * True when opened on a stored map; initialize then copies that map into the fields instead of
	 * restoring the saved draft.
	 */
	public boolean editing;
	/**
	 * Id of the map being edited. A value of 0 means a new, unsaved map, and it is replaced by the
	 * id returned from each save.
	 */
	public long mapId = 0;
	/**
	 * Image picked for a kind 2 flag. When it is null, encodeImage produces no bytes and
	 * loadImageFromUri does nothing.
	 */
	public Uri imageUri = null;
	public TextView titleView;
	private EditText nameEdit;
	private EditText codeEdit;
	private Button saveButton;
	private Button browseButton;
	private ImageView colorView;
	private ImageView mapPreview;
	private LinearLayout colorLayout;
	private ImageView colorSwatch1;
	private ImageView colorSwatch2;
	private ImageView colorSwatch3;
	private ImageView colorSwatch4;
	private TextView colorLabel1;
	private TextView colorLabel2;
	private TextView colorLabel3;
	private TextView colorLabel4;
	private Spinner typeSpinner;
	private TextView techLabel;
	private TextView pageCountLabel;
	private TextView pageLabel;
	private TextView pageNameView;
	private LinearLayout pageLayout;
	private Button applyButton;
	// Page List items for page dialog
	private ArrayList pageItems = new ArrayList();
	/**
	 * Stored map reloaded by loadMapFromId. It is null for a new map or when the lookup fails.
	 */
	private Country currentMap = null;
	/**
	 * CountryItem entries for the country picker, filled once in bindViews.
	 */
	private ArrayList mapItems = new ArrayList();
	// Application fields
	private TMApplication app;
	// User selections
	private String mapName = "";
	private String mapCode = "";
	/**
	 * Serialized flag description read and rebuilt only through IconLoader. It holds a kind, a
	 * type and either per-slot colors or a value. An empty string means no flag, which
	 * validateInput rejects.
	 */
	private String colorsData = "";
	/**
	 * Main color as "#RRGGBB" from the picker, or the stored or default string; empty means no
	 * color.
	 */
	private String colorHex = "";
	/**
	 * Id of the linked game record. The apply button creates one when no record exists for it.
	 */
	private long techId = 0;
	/**
	 * Id of the chosen central page, 0 for none; getPageName turns it into the stored central
	 * string.
	 */
	private long pageId = 0;
	/**
	 * Enables the tech checks in validateInput; set for new maps and for stored maps of any type
	 * other than 0.
	 */
	private boolean hasTech = false;
	/**
	 * Preview size in dp, worked out in bindViews.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Country id last picked in the country picker; passed to SearchDialogs and reset to 0 by the
	 * browse button.
	 */
	private long selectedPageId = 0; // selected for Dialog
	/**
	 * Stored flag bitmap of the current map, passed to renderPreview as a base.
	 */
	private Bitmap previewBitmap = null;
	/**
	 * Host handler for sendMessage; with the no-argument constructor it stays null and every
	 * message is dropped inside sendMessage's catch.
	 */
	public Handler resultHandler;
	Handler messageHandler = new Handler(new MessageCallback());
	private SpinnerHelper typeAdapter;
	/**
	 * Called by ColorPickerDialog with the id given to setCallback: 1 is the main color view, and
	 * 11 to 14 are the four flag swatches.
	 */
	ActionListener colorListener = new ActionListener() {

		@Override
		public void onOpen(ColorPickerDialog dialog) {
		}

		@Override
		public void onUpdate(ColorPickerDialog dialog, int id, int color) {
			if (id == 1) {
				// Keeps only the low 24 bits, so alpha is dropped, e.g. 0xFF336699 becomes
				// "#336699", which parseColor reads back as opaque.
				colorHex = "#" + String.format("%06X", (0xFFFFFF & color));
				int colorVal = 0;
				if (!colorHex.equals("")) {
					colorVal = Color.parseColor(colorHex);
				}
				colorView.setBackgroundColor(colorVal);
			}

			if (id >= 11 && id <= 14) {
				// Turns the swatch id into a zero-based slot, e.g. id 13 gives slot 2.
				int num = id;
				if (num >= 0) {num -= 11;}
				IconLoader loader = new IconLoader(getActivity());
				// The loader rewrites that slot in the parsed data and getData serializes it
				// again, so colorsData always holds the full description.
				loader.setColorAt(colorsData, num, color);
				colorsData = loader.getData();
				updatePreview();
			}
		}
	};

	public MapEditFragment()
	{
	}

	/**
	 * Fields set here are read by onCreateView, which passes mapId and editing on to initialize.
	 */
	public MapEditFragment(Handler resultHandler, boolean editing, long mapId, Uri imageUri)
	{
		super();
		this.editing = editing;
		this.mapId = mapId;
		this.resultHandler = resultHandler;
		this.imageUri = imageUri;
	}

	/**
	 * Returns the code of the Province with this id, or "" when the id is 0 or below or no row
	 * matches. applyChanges and createMap store this value as the central, and findPageId reads it
	 * back through findByName.
	 */
	private String getPageName(long pageId)
	{
		if (pageId > 0) {
			Province data = DatabaseQueries.findById(app, pageId);
			if (data != null) return data.getCode();
		}
		return "";
	}

	/**
	 * Rebuilds pageItems on every opening so that the list follows the current techId and map,
	 * then shows the search dialog with the current page, the picked country and the tech id.
	 */
	private void showPageDialog()
	{
		loadPageList();
		SearchDialogs.show(getActivity(), pageItems, messageHandler, pageId, selectedPageId, techId);
	}
	
	/**
	 * Maps a stored central string back to a page id, giving 0 for an empty string or a name with
	 * no match.
	 */
	private long findPageId(String central)
	{
		long pageId = 0;
		if (!central.equals("")) {
			Entity item = DatabaseQueries.findByName(app, central);
			if (item != null) pageId = item.getId();
		}
		return pageId;
	}

	/**
	 * Builds a new, unsaved map (id 0) from the current fields. Its code is "L_" plus one more
	 * than the id that findFirstCategory returns, or 1 when there is none, e.g. an id of 41 gives
	 * "L_42".
	 */
	private Country createMap(byte[] image)
	{
		Entity item = DatabaseQueries.findFirstCategory(app);
		long maxID = 1; if (item != null) maxID = item.getId() + 1;
		String code = "L_" + AppUtils.longToString(maxID);

		// The central string and the continent both come from the chosen page; continent stays 0
		// when no page matches the name.
		String central = getPageName(pageId);
		int continent = 0;
		Province page = DatabaseQueries.findByName(app, central);
		if (page != null)
			continent = page.getContinent();

		return new Country(0, code, 3, "", 1, 0, mapName, colorsData, colorHex, mapCode, "", central, continent,
				image, "", "", "", null, null, "", "",
				techId, 0);
	}

	/**
	 * Fills typeSpinner from R.array.map_types, where each pair is a type key and a string
	 * resource. A new map gets an extra "0" entry in front, shifting the others, e.g. 5 pairs give
	 * 6 items with pair 0 at position 1. Then it selects the type parsed from colorsData, or 0 for
	 * a stored map whose type is not positive, and attaches the listener last.
	 */
	private void setupTypeSpinner()
	{
		// Reloads currentMap first, because the type is read from colorsData, which populateFields
		// has already set from that map.
		loadMapFromId();
		int[][] pairs = ResourceUtils.getResourceIntPairs(getActivity(), R.array.map_types);
		int total = pairs.length;
		int offset = 0;
		if (mapId == 0) {
			total += 1; offset = 1;
		}
		typeAdapter = new SpinnerHelper(getActivity(), typeSpinner, total);

		IconLoader loader = new IconLoader(getActivity());
		loader.load(colorsData);
		int type = loader.getType();

		if (mapId == 0) {
			typeAdapter.setItem(0, "0", getResources().getString(R.string.default_country));
		}

		for (int i = 0; i < pairs.length; i++) {
			String middle = getResources().getString(pairs[i][1]);
			typeAdapter.setItem(offset + i, AppUtils.intToString(pairs[i][0]), middle);
		}
		if (mapId == 0 || type > 0) {
			typeAdapter.selectById(type);
		} else {
			typeAdapter.selectById(0L);
		}

		typeSpinner.setOnItemSelectedListener(new TypeSelectListener(typeAdapter.getItems()));
	}

	/**
	 * Links a swatch to its picker id (11–14). For kind 1 data it opens the color picker starting
	 * from the first slot's color. For kind 2 data it asks the host, through message 25, to supply
	 * an image instead.
	 */
	private void setupColorClick(ImageView swatch, int id)
	{
		swatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IconLoader loader = new IconLoader(getActivity());
				loader.load(colorsData);
				if (loader.getKind() == 1) {
					FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
					ColorPickerDialog dialog = ColorPickerDialog.newInstance(loader.getColor(0));
					dialog.setCallback(colorListener, id);
					dialog.show(transaction, "color_picker_dialog");
				}
				if (loader.getKind() == 2) {
					sendMessage(25, null);
				}
			}
		});
	}

	/**
	 * Draws the preview and syncs the swatches. Type 0 maps hide the color controls and load the
	 * bundled drawable named by the map. Other maps render colorsData over previewBitmap and
	 * imageUri, showing as many slots as the data has colors for kind 1 and one slot for kind 2.
	 * Empty data clears the slots and keeps the old image. Any exception or OutOfMemoryError
	 * leaves the view as it was.
	 */
	private void updatePreview()
	{
		try {
			Bitmap preview = null;
			if (currentMap != null && currentMap.getType() == 0)
			{
				colorLayout.setVisibility(View.GONE);
				clearColorSlots();
				int res = AppUtils.getDrawableId( getActivity().getApplicationContext(), currentMap.getResDrawFlagName());
				preview = AppUtils.loadScaledBitmap( getActivity().getResources(), res, 1, imageWidth, imageHeight, "", false).icon;
			}
			else
			{
				IconLoader loader = new IconLoader(getActivity());
				if (!colorsData.equals("")) {
					preview = loader.renderPreview(colorsData, previewBitmap, imageUri, imageWidth, imageHeight);
					if (loader.getKind() == 1) {
						updateColorSlots(loader.getColorCount(), loader);
					}
					if (loader.getKind() == 2) {
						updateColorSlots(1, loader);
					}
				} else {
					clearColorSlots();
				}
			}
			if (preview != null) {
				BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), preview);
				mapPreview.setImageDrawable(drawable);
			}
		}
		catch (OutOfMemoryError e){}
		catch (Exception e){}
	}
	
	/**
	 * Checks the picked image at preview size. On success (status 0) it stores the URI as the
	 * value of the current kind and type. Otherwise it shows a level 4 error, where -3 means the
	 * file is not a picture, -1 means it cannot be opened and any other status means it cannot be
	 * read.
	 */
	private void loadImageFromUri()
	{
		if (imageUri != null) {
			IconLoader loader = new IconLoader(getActivity());
			int status = loader.loadImage(imageUri, imageWidth, imageHeight).status;
			if (status == 0) {
				loader.load(colorsData);
				colorsData = loader.buildFromValue(loader.getKind(), loader.getType(), imageUri.toString());
			} else {
				String title = getResources().getString(R.string.flag_image);
				String text;
				if (status == -3) 		text = getResources().getString(R.string.image_not_picture);
				else if (status == -1) 	text = getResources().getString(R.string.image_cannot_open);
				else 					text = getResources().getString(R.string.image_cannot_read);
				showError(4, title, text);
			}
		}
	}

	/**
	 * Copies the edited fields into currentMap and reports whether any compared field differed.
	 * The central is compared by page id through findPageId, not by string. The encoded image
	 * replaces the flag file only when colorsData changed and an image was produced. setMaId and
	 * setStatus(0) run on every call but do not count toward the result.
	 */
	private boolean applyChanges()
	{
		byte[] image = encodeImage();

		boolean modified = false;
		if (currentMap != null) {
			if (!mapName.equals(currentMap.getCustomName())) {
				currentMap.setCustomName(mapName);
				modified = true;
			}
			if (!mapCode.equals(currentMap.getCustomCode())) {
				currentMap.setCustomCode(mapCode.toUpperCase());
				modified = true;
			}
			if (!colorHex.equals(currentMap.getCustomColor())) {
				currentMap.setCustomColor(colorHex);
				modified = true;
			}
			long centralId = findPageId(currentMap.getProvinceCentral());
			if (pageId != centralId) {
				String central = getPageName(pageId);
				currentMap.setProvinceCentral(central);
				modified = true;
			}
			if (!colorsData.equals(currentMap.getCustomFlag())) {
				currentMap.setCustomFlag(colorsData);
				modified = true;
				if (image != null) {
					currentMap.setFlagFile(image);
				}
			}

			currentMap.setMaId(techId);
			currentMap.setStatus(0);
		}
		return modified;
	}

	/**
	 * Requires a non-null currentMap; pickLabel chooses the label from its type, resource name,
	 * custom name and code.
	 */
	private String buildTitle()
	{
		return ResourceUtils.pickLabel(getActivity(),
				currentMap.getType(), currentMap.getResName(), currentMap.getCustomName(), currentMap.getCode());
	}
	
	/**
	 * Returns the score of the last record for techId whose title is not "L_LX", or 0 when there
	 * is none. For example, records L_LX=5, L_1=3 and L_2=7 give 7.
	 */
	private int countTechs()
	{
		List<PlayerRecord> items = DatabaseQueries.listPlayersByGame(app, techId);
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			PlayerRecord score = items.get(i); 
			if (!score.getTitle().equals("L_LX")) {
				count = score.getScore();
			}
		}
		return count;
	}

	/**
	 * Refreshes the tech count label, which is blank when the count is 0, and makes the page the
	 * current one. A null page resets pageId to 0 and clears the name.
	 */
	private void showPage(Province page)
	{
		int count = countTechs();
		if (count > 0) {
			String text = String.format("%s = %d", getResources().getString(R.string.techs_total), count);
			pageCountLabel.setText(text);
		} else {
			pageCountLabel.setText("");
		}

		if (page != null) {
			pageId = page.getId();
			// Shows whichever of name and custom name chooseNonEmpty picks.
			pageNameView.setText(ResourceUtils.chooseNonEmpty(
					page.getName(), page.getCustomName()));
		} else {
			pageId = 0;
			pageNameView.setText("");
		}
	}
	
	/**
	 * Disables and blanks all four slots but leaves their colors, so stale swatches stay visible
	 * and cannot be clicked.
	 */
	private void clearColorSlots()
	{
		colorLabel1.setText("");
		colorSwatch1.setEnabled(false);
		colorLabel1.setEnabled(false);

		colorLabel2.setText("");
		colorSwatch2.setEnabled(false);
		colorLabel2.setEnabled(false);

		colorLabel3.setText("");
		colorSwatch3.setEnabled(false);
		colorLabel3.setEnabled(false);

		colorLabel4.setText("");
		colorSwatch4.setEnabled(false);
		colorLabel4.setEnabled(false);
	}

	/**
	 * Slot n is enabled and labelled when count is greater than n−1, e.g. count 2 enables slots 1
	 * and 2 and resets 3 and 4 to disabled white. Slot 1 takes a color only for kind 1; for kind 2
	 * it stays enabled so that a click triggers the image request.
	 */
	private void updateColorSlots(int count, IconLoader loader)
	{
		int color = 0;
		int defaultColor = Color.parseColor("#ffffffff");

		if (count > 0) {
			colorSwatch1.setEnabled(true);
			colorLabel1.setEnabled(true);
			colorLabel1.setText(R.string.menu_main);
			if (loader.getKind() == 1) {
				color = loader.getColor(0);
				colorSwatch1.setBackgroundColor(color);
			}
		} else {
			colorSwatch1.setEnabled(false);
			colorLabel1.setEnabled(false);
			colorLabel1.setText("");
			colorLabel1.setVisibility(View.GONE);
			colorSwatch1.setBackgroundColor(defaultColor);
		}

		if (count > 1) {
			colorSwatch2.setEnabled(true);
			colorLabel2.setEnabled(true);
			colorLabel2.setText(R.string.menu_pages);
			color = loader.getColor(1);
			colorSwatch2.setBackgroundColor(color);
		} else {
			colorSwatch2.setEnabled(false);
			colorLabel2.setEnabled(false);
			colorLabel2.setText("");
			colorSwatch2.setBackgroundColor(defaultColor);
		}

		if (count > 2) {
			colorSwatch3.setEnabled(true);
			colorLabel3.setEnabled(true);
			colorLabel3.setText(R.string.menu_players);
			color = loader.getColor(2);
			colorSwatch3.setBackgroundColor(color);
		} else {
			colorSwatch3.setEnabled(false);
			colorLabel3.setEnabled(false);
			colorLabel3.setText("");
			colorSwatch3.setBackgroundColor(defaultColor);
		}

		if (count > 3) {
			colorSwatch4.setEnabled(true);
			colorLabel4.setEnabled(true);
			colorLabel4.setText(R.string.menu_info);
			color = loader.getColor(3);
			colorSwatch4.setBackgroundColor(color);
		} else {
			colorSwatch4.setEnabled(false);
			colorLabel4.setEnabled(false);
			colorLabel4.setText("");
			colorSwatch4.setBackgroundColor(defaultColor);
		}
	}
	
	/**
	 * Builds the PlaceItem list for the page dialog. With a tech id it takes the provinces that
	 * findRange returns for that tech and the current map, so currentMap must be non-null there.
	 * Without one it takes every page from loadAll. Each item carries the flag drawable of its own
	 * country.
	 */
	private void loadPageList() 
	{
		pageItems.clear();

		List<Province> pages = new ArrayList();
		if (techId > 0) {
			long countryId = currentMap.getId();
			List<Answer> domains = DatabaseQueries.findRange(app, techId, countryId);
			for (int i = 0; i < domains.size(); i++) {
				Answer domain = domains.get(i);
				Province place = DatabaseQueries.findById(app, domain.getProvinceId());
				place.setFullName(ResourceUtils.pickLabel(getActivity(),
						place.getLevel(), place.getCustomColor(), place.getCentral(), place.getCustomFlag()));
				pages.add(place);
			}
		} else {
			pages = DatabaseQueries.loadAll(app, 1);
		}

		for (int i = 0; i < pages.size(); i++) {
			Province place = pages.get(i);
			place.setFullName(ResourceUtils.pickLabel(getActivity(),
					place.getLevel(), place.getCustomColor(), place.getCentral(), place.getCustomFlag()));
		}

		for (int i = 0; i < pages.size(); i++) {
			Province page = pages.get(i);
			Country item = DatabaseQueries.findCategoryById(app, page.getCountryId());
			int res = AppUtils.getDrawableId( getActivity().getApplicationContext(), item.getResDrawFlagName());
			pageItems.add(new PlaceItem(page.getId(), page.getCode(), ResourceUtils.chooseNonEmpty(page.getName(), page.getCustomName()),
					page.getFullName(), page.getCountryId(), page.getLevel(), res, page.getShortName(), page.getContinent()));
		}
	}

	/**
	 * Renders the flag at preview size from colorsData and imageUri and returns it as PNG bytes.
	 * It returns null when no image is picked or rendering fails.
	 */
	private byte[] encodeImage()
	{
		byte[] image = null;
		if (imageUri != null) {
			IconLoader loader = new IconLoader(getActivity());
			Bitmap preview = loader.renderPreview(colorsData, null, imageUri, imageWidth, imageHeight);
			if (preview != null) {
				image = loader.encodePng(preview);
			}
		}
		return image;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Always clears currentMap first, so a mapId of 0 or a failed lookup leaves it null rather
	 * than stale.
	 */
	protected void loadMapFromId()
	{
		try {
			if(currentMap != null) {
				currentMap = null;
			}
			if (mapId > 0) {
				currentMap = DatabaseQueries.findCategoryById(app, mapId);
			}
		} catch (Exception e) {}
	}

	/**
	 * Runs its checks in order and stops at the first failure with an alert. They cover a
	 * non-empty name, a non-empty code of 2 or 3 characters, non-empty flag data and then the tech
	 * checks, which apply only when hasTech is set. Apply passes (false, false), browse passes
	 * (true, false) and save passes (true, true).
	 */
	public boolean validateInput(boolean checkTechs, boolean checkPageAndTechs)
	{
		if (nameEdit.getText().toString().equals("")) {
			showError(1, getResources().getString(R.string.name), nameEdit.getText().toString());
			return false;
		}

		if (codeEdit.getText().toString().equals("")) {
			showError(1, getResources().getString(R.string.country_code), codeEdit.getText().toString());
			return false;
		}

		if (codeEdit.getText().toString().length() != 2
				&& codeEdit.getText().toString().length() != 3) {
			showError(3, getResources().getString(R.string.country_code), codeEdit.getText().toString());
			return false;
		}

		if (colorsData.equals("")) {
			showError(1, getResources().getString(R.string.flag_image), "");
			return false;
		}
		
		int count = countTechs();
		if (checkTechs && hasTech && count == 0)
		{
			showError(1, getResources().getString(R.string.techs_total1), "");
			return false;
		}
		if (checkPageAndTechs && hasTech && pageId == 0)
		{
			showError(1, getResources().getString(R.string.techs_total1), "");
			return false;
		}

		if (!validateNames()) return false;

		return true;
	}

	/**
	 * A name or code that already exists is rejected unless the map being edited has that value
	 * itself, compared case-insensitively in the default locale. For example, editing a map coded
	 * "AB" and typing "ab" finds that same map and passes. The code is looked up upper-cased
	 * first, then as typed.
	 */
	public boolean validateNames()
	{
		Locale locale = Locale.getDefault();
		Country item1 = DatabaseQueries.findItemByKey(app, nameEdit.getText().toString());
		Country item2 = DatabaseQueries.findCategoryByName(app, codeEdit.getText().toString().toUpperCase());
		if (item2 == null)
			item2 = DatabaseQueries.findCategoryByName(app, codeEdit.getText().toString());
		if ((item1 != null && currentMap == null)
				|| (item1 != null && currentMap != null && !nameEdit.getText().toString().toUpperCase(locale).equals(currentMap.getCustomName().toUpperCase(locale)))
		) {
			showError(2, getResources().getString(R.string.alert_exists_name), nameEdit.getText().toString());
			return false;
		}
		if (
				 (item2 != null && currentMap == null)
				|| (item2 != null && currentMap != null && !codeEdit.getText().toString().toUpperCase(locale).equals(currentMap.getCustomCode().toUpperCase(locale)))
		) {
			showError(2, getResources().getString(R.string.alert_exists_code), codeEdit.getText().toString());
			return false;
		}

		return true;
	}

	/**
	 * Restores the draft that savePreferences writes, key for key; string keys fall back to "".
	 */
	protected void loadPreferences()
	{
		Preferences settings = new Preferences(getActivity().getApplicationContext());
		mapId = settings.getLong(Preferences.KEY_MAP_ID);
		mapName = settings.getString(Preferences.KEY_NAME, "");
		mapCode = settings.getString(Preferences.KEY_CODE, "");
		colorHex = settings.getString(Preferences.KEY_COLOR, "");
		pageId = settings.getLong(Preferences.KEY_PAGE_ID);
		selectedPageId = settings.getLong(Preferences.KEY_SELECTED_PAGE_ID);
		colorsData = settings.getString(Preferences.KEY_COLORS, "");
		techId  = settings.getLong(Preferences.KEY_TECH_ID);
	}

	/**
	 * Pushes the fields and currentMap into the widgets. For a stored map, a field restored from a
	 * draft wins unless it is empty or equal to the stored value, in which case the stored value
	 * is used. Type 0 maps are shown read-only with the page and tech controls hidden. Any
	 * exception stops filling at that point.
	 */
	protected void populateFields()
	{
		
		try {
			// Map selected: populate fields from the stored map
			if (currentMap != null) {
				// An empty draft name or one equal to the stored custom name is replaced by the
				// label from buildTitle.
				if (mapName.equals("") || mapName.equals(currentMap.getCustomName().toString())) {
					mapName = buildTitle();
					nameEdit.setText(mapName);
				} else {
					nameEdit.setText(mapName);
				}

				if (mapCode.equals("") || mapCode.equals(currentMap.getCustomCode().toString())) {
					mapCode = currentMap.getCustomCode();
					codeEdit.setText(mapCode);
				} else {
					codeEdit.setText(mapCode);
				}
				if (currentMap.getType() == 0) {
					nameEdit.setEnabled(false);
					codeEdit.setEnabled(false);
					browseButton.setEnabled(false); browseButton.setVisibility(View.GONE);
					applyButton.setEnabled(false); applyButton.setVisibility(View.GONE);
					techLabel.setVisibility(View.GONE);
					pageCountLabel.setVisibility(View.GONE);
					pageLabel.setVisibility(View.GONE);
					pageNameView.setVisibility(View.GONE);
					pageLayout.setVisibility(View.GONE);
				} else {
					nameEdit.setEnabled(true);
					codeEdit.setEnabled(true);
					browseButton.setEnabled(true); browseButton.setVisibility(View.VISIBLE);
					applyButton.setEnabled(true); applyButton.setVisibility(View.VISIBLE);
					techLabel.setVisibility(View.VISIBLE);
					pageCountLabel.setVisibility(View.VISIBLE);
					pageLabel.setVisibility(View.VISIBLE);
					pageNameView.setVisibility(View.VISIBLE);
					pageLayout.setVisibility(View.VISIBLE);
				}

				// Colors
				if (colorHex.equals("") || colorHex.equals(currentMap.getCustomColor().toString())) {
					int colorVal = 0;
					if (!currentMap.getCustomColor().equals(""))
					{
						colorVal = Color.parseColor(currentMap.getCustomColor());
					}
					colorView.setBackgroundColor(colorVal);
					colorHex = currentMap.getCustomColor();
				} else {
					int colorVal = 0;
					if (!colorHex.equals("")) {
						colorVal = Color.parseColor(colorHex);
					}
					colorView.setBackgroundColor(colorVal);
				}

				// Page Id
				pageId = findPageId(currentMap.getProvinceCentral());
				if (currentMap.getType() == 0) hasTech = false; else hasTech = true;

				// Image
				if (colorsData.equals("") || colorsData.equals(currentMap.getCustomFlag().toString())) {
					IconLoader loader = new IconLoader(getActivity());
					if (currentMap.getCustomFlag().equals("")) {
						colorsData = loader.buildFromArray(1, 1, new String[]{"#ffffffff"});
					} else {
						colorsData = currentMap.getCustomFlag();
						previewBitmap = DatabaseQueries.renderBitmap(app, currentMap.getId(), imageWidth, imageHeight, true);
						if (previewBitmap == null) {
							previewBitmap = loader.renderPreview(currentMap.getCustomFlag(), null, null, imageWidth, imageHeight);
						}
						loadImageFromUri();
					}
				}
				
				// techId always comes from the stored map, overriding any draft value.
				techId = currentMap.getMaId();
			}
			else {
			// No map selected
				nameEdit.setText(mapName);
				codeEdit.setText(mapCode);

				// A new map with no color defaults to opaque black and always has the tech checks
				// on.
				if (colorHex.equals("")) colorHex = "#ff000000";
				hasTech = true;
				int colorVal = Color.parseColor(colorHex);
				colorView.setBackgroundColor(colorVal);

				loadImageFromUri();
			}
			
			Province page  = null;
			if (pageId > 0) { page = DatabaseQueries.findById(app, pageId); }
			showPage(page);

			// Runs after colorsData is final, because the spinner selection is read from it.
			setupTypeSpinner();

			updatePreview();
		}
		catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * app must be set before bindViews, which queries the database for the map list. initialize
	 * then uses the mapId and editing given to the constructor.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_map_edit, container, false);
		app = ((TMApplication) getActivity().getApplication());
		
		bindViews(view);

		initialize(mapId, editing);

		return view;
	}

	/**
	 * Copies the stored map into the editable fields, or resets them all to empty and 0 when there
	 * is no map. selectedPageId is left unchanged.
	 */
	protected void copyFromMap()
	{
		if (currentMap != null) {
			mapName = buildTitle();
			mapCode = currentMap.getCustomCode();
			colorHex = currentMap.getCustomColor();
			pageId = findPageId(currentMap.getProvinceCentral());
			colorsData = currentMap.getCustomFlag();
			techId = currentMap.getMaId();
		} else {
			mapName = "";
			mapCode = "";
			colorHex = "";
			pageId = 0;
			colorsData = "";
			techId = 0;
		}
	}

	/**
	 * Returns -1 when validation fails and 0 when an existing map had no changes, otherwise the id
	 * from saveLocation. A new map is always saved. Message 24 is sent whenever validation passes,
	 * even when nothing was written, and an exception returns whichever value updatedId had
	 * reached.
	 */
	public long saveMap(long linkId)
	{
		long updatedId = -1; boolean save = true;
		try {
			if (!validateInput(true, true)) {
				return updatedId;
			}
			loadMapFromId();
			updatedId = 0;
			if(currentMap != null) {
				save = applyChanges();
			} else {
				byte[] image = encodeImage();
				currentMap = createMap(image);
			}
			if (save) {
				updatedId = app.getDatabase().saveLocation(currentMap);
				if (updatedId > 0) {
					mapId = updatedId;
				}
				// Re-reads the fields from the saved map and stores them as the draft, so the next
				// restore matches the database.
				copyFromMap();
				savePreferences();
			}
			sendMessage(24, null);
		} catch (Exception e) {}

		return updatedId;
	}

	/**
	 * Writes every editable field, including selectedPageId. It runs on pause, after a save, when
	 * editing starts and before the apply message.
	 */
	protected void savePreferences()
	{
		Preferences settings = new Preferences(getActivity().getApplicationContext());
		settings.putLong(Preferences.KEY_MAP_ID, mapId);
		settings.putString(Preferences.KEY_NAME, mapName);
		settings.putString(Preferences.KEY_CODE, mapCode);
		settings.putString(Preferences.KEY_COLOR, colorHex);
		settings.putLong(Preferences.KEY_PAGE_ID, pageId);
		settings.putLong(Preferences.KEY_SELECTED_PAGE_ID, selectedPageId);
		settings.putString(Preferences.KEY_COLORS, colorsData);
		settings.putLong(Preferences.KEY_TECH_ID, techId);
	}

	// level: 1 missing value, 2 already exists, 3 invalid value, 4 image error with size hint
	public void showError(int level, String title, String facet) {
		// Builds the alert text for each level, e.g. level 3 with title "Code" and facet "A" gives
		// the error_reference string, then " A. Code". Level 4 adds example sizes after the facet.
		String nameError  = "";
		if (level == 1) nameError += getResources().getString(R.string.error_alert) + ". " + title;
		if (level == 2) nameError += getResources().getString(R.string.error_exists) + ". " + title;
		if (level == 3) nameError += getResources().getString(R.string.error_reference) + " " + facet + ". " + title;
		if (level == 4) nameError += getResources().getString(R.string.error_reference) + " " + title + ". " + facet + " 800/500, 400/250,...";
		AppUtils.showAlert(getActivity(), getResources().getString(R.string.title_error), nameError);
	}

	/**
	 * With editing set, it replaces the draft with the stored map; otherwise it restores the
	 * draft. On a fresh fragment currentMap is still null here, so copyFromMap empties the fields
	 * and populateFields then fills them from the map because they are empty.
	 */
	protected void initialize(long mapId, boolean editing)
	{
		try {
			this.mapId = mapId;
			this.editing = editing;
			if (editing) {
				copyFromMap();
				savePreferences();
			} else {
				loadPreferences();
			}
			loadMapFromId();
			populateFields();

		} catch(Exception e) {
			
		}
	}

	/**
	 * Keeps the draft so that a later non-editing open can restore it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePreferences();
	}

	/**
	 * Looks up every view, wires the listeners and fills mapItems from the database. Any exception
	 * stops the binding at that step.
	 */
	protected void bindViews(View view)
	{
		try {
			// Turns pixel dimensions into dp, e.g. 240 px at density 2.0 gives 120.
			imageWidth = (int) (this.getActivity().getResources().getDimensionPixelSize(R.dimen.map_preview_width)
					/ this.getActivity().getResources().getDisplayMetrics().density);
			imageHeight = (int) (this.getActivity().getResources().getDimensionPixelSize(R.dimen.map_preview_height)
					/ this.getActivity().getResources().getDisplayMetrics().density);

			// set caption
			titleView = (TextView) view.findViewById(R.id.title);
			String title = getResources().getString(R.string.menu_maps_localized) + "(" + getResources().getString(R.string.menu_edit) + ")";
			titleView.setText(title);

			nameEdit = (EditText) view.findViewById(R.id.edit_name);
			// Caps the name at 50 characters and the code at 3; the watchers keep mapName and
			// mapCode in sync with each edit.
			nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
			nameEdit.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					mapName = nameEdit.getText().toString();
				}
			});

			codeEdit = (EditText) view.findViewById(R.id.edit_code);
			codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
			codeEdit.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					mapCode = codeEdit.getText().toString();
				}
			});

			colorView = (ImageView) view.findViewById(R.id.color);
			colorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
					int colorVal = 0;
					if (!colorHex.equals(""))
					{
						colorVal = Color.parseColor(colorHex);
					}
					ColorPickerDialog dialog = ColorPickerDialog.newInstance(colorVal);
					// Id 1 tells colorListener to update colorHex and colorView.
					dialog.setCallback(colorListener, 1);
					dialog.show(transaction, "color_picker_dialog");
				}
			});

			// Preview
			mapPreview = (ImageView) view.findViewById(R.id.canvas);

			// Only kind 2 data reacts to a click, by asking the host for an image through message
			// 25.
			mapPreview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IconLoader loader = new IconLoader(getActivity());
					loader.load(colorsData);
					if (loader.getKind() == 2) {
						sendMessage(25, null);
					}
				}
			});

			colorLayout = (LinearLayout) view.findViewById(R.id.color_layout);
			colorSwatch1 = (ImageView) view.findViewById(R.id.sw1);
			colorLabel1 = (TextView) view.findViewById(R.id.label1);
			// Ids 11 to 14 map to flag slots 0 to 3 in colorListener.
			setupColorClick(colorSwatch1, 11);
			colorSwatch2 = (ImageView) view.findViewById(R.id.sw2);
			colorLabel2 = (TextView) view.findViewById(R.id.label2);
			setupColorClick(colorSwatch2, 12);
			colorSwatch3 = (ImageView) view.findViewById(R.id.sw3);
			colorLabel3 = (TextView) view.findViewById(R.id.label3);
			setupColorClick(colorSwatch3, 13);
			colorSwatch4 = (ImageView) view.findViewById(R.id.sw4);
			colorLabel4 = (TextView) view.findViewById(R.id.label4);
			setupColorClick(colorSwatch4, 14);

			typeSpinner = (Spinner) view.findViewById(R.id.type);

			techLabel = (TextView) view.findViewById(R.id.tech_label);
			pageCountLabel = (TextView) view.findViewById(R.id.tech_count);

			pageLabel = (TextView) view.findViewById(R.id.page_label);
			pageNameView = (TextView) view.findViewById(R.id.page_name);

			pageLayout = (LinearLayout) view.findViewById(R.id.page_layout);

			saveButton = (Button) view.findViewById(R.id.button_save);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.showProgress(getActivity());
					// saveMap's result is not used here; the host learns of the save through
					// message 24.
					saveMap(mapId);
				}
			});

			// Map List
			List<Country> items = DatabaseQueries.listAllItemsOfKind(app);
			for (int i = 0; i < items.size(); i++) {
				Country item = items.get(i);
				String label = ResourceUtils.pickLabel(getActivity(),
						item.getType(),
						item.getResName(),
						item.getCustomName(),
						item.getCode());

				int res = AppUtils.getDrawableId( getActivity().getApplicationContext(), item.getResDrawFlagName());
				CountryItem mapItem = new CountryItem(item.getId(), item.getCode(), label, item.getType(), res, item.getCustomFlag(), item.getContinent());
				mapItems.add(mapItem);
			}

			applyButton = (Button) view.findViewById(R.id.button_apply);
			// Saves without the tech checks, creating the map first with status 1 if it does not
			// exist. It then makes sure a game record is linked, and notifies the host with
			// message 19 only when that record exists.
			applyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					if (!validateInput(false, false)) return;

					boolean modified = false; byte[] image = encodeImage();
					loadMapFromId();
					// The map is saved before applyChanges so that it has an id, then reloaded
					// from the database before the edits are applied to it.
					if (currentMap == null) {
						currentMap = createMap(image);
						currentMap.setStatus(1);
						mapId = app.getDatabase().saveLocation(currentMap);
					}
					loadMapFromId();
					if (currentMap != null) {
						modified = applyChanges();
						if (modified) {
							app.getDatabase().saveLocation(currentMap);
						}
					}
					// When no record exists for techId, a new one is made at one past the latest
					// position, e.g. a latest position of 4 gives 5. Its id becomes the map's tech
					// and the map is saved again.
					if (DatabaseQueries.findPageById(app, techId) == null &&
							currentMap != null) {
						GameRecord lastGame = DatabaseQueries.findLatestPage(app);
						long maxId = 1;
						if (lastGame != null) maxId = 1 + lastGame.getPosition();

						GameRecord record = new GameRecord(0,
								"map_tech"+DateUtils.nowTimestamp(),
								1,
								DateUtils.currentTimeMillis(),
								maxId,
								0,
								0,
								1,
								0);
						techId = app.getDatabase().saveGameRecord(record);
						currentMap.setMaId(techId);
						mapId = app.getDatabase().saveLocation(currentMap);

						// Each setup step runs only when the previous one returned an empty
						// string. The last step also needs the "L_LX" category and a marker
						// pairing it with this tech.
						if (DatabaseQueries.addMissingMarkers(app, techId).equals("")) {
							if (DatabaseQueries.addMissingProvinces(app, techId).equals("")) {
								Entity itemLX = DatabaseQueries.findCategoryByCode(app, "L_LX");
								if (itemLX != null) {
									Entity joiner = DatabaseQueries.findMarkerByPair(app, techId, itemLX.getId());
									if (joiner != null) {
										DatabaseQueries.passAllProvincesToMarker(app, techId, joiner.getId());
									}
								}
							}
						}
					}
					if (DatabaseQueries.findPageById(app, techId) != null) {
						savePreferences();
						sendMessage(19, currentMap);
					}
				}
			});

			browseButton = (Button) view.findViewById(R.id.button_browse);
			browseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Browsing requires a non-zero tech count when hasTech is set, and an existing
					// game record for techId.
					if (!validateInput(true, false)) return;
					if (DatabaseQueries.findPageById(app, techId) != null) {
						AppUtils.showProgress(getActivity());
						selectedPageId = 0;
						showPageDialog();
					}
				}
			});

		} catch (Exception e) {}
	}

	/**
	 * Shows the progress indicator and posts the code and object to resultHandler with both args
	 * 0. Any failure, such as a null handler, is swallowed, so the message is lost.
	 */
	public void sendMessage(int msg, Object obj)
	{
		try {
			AppUtils.showProgress(getActivity());
			Message message = resultHandler.obtainMessage();
			message.what = msg;
			message.arg1 = 0;
			message.arg2 = 0;
			message.obj = obj;
			resultHandler.sendMessage(message);
		} catch (Exception e) {}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
