/*
 * Lets the user create or edit a game record: its name, its type, and, for type 3, a level and a
 * set of chosen countries. onCreateView binds the views and calls initialize. initialize restores
 * either cleared or saved preference state, loads the record, builds the country choice list and
 * fills the views. Edits live in fields that onPause writes back to Preferences. The save button
 * validates the input, checks that the name is unique, stores the record, syncs its marker rows
 * with the checked countries, and sends message 14 to the handler.
 */
package eu.valriza.game.caltazo;

import app.settings.Preferences;

import caltazo.database.Answer;
import caltazo.database.Country;
import caltazo.database.CountryRecord;
import caltazo.database.Entity;
import caltazo.database.GameRecord;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.gallery.image.SolutionState;
import app.util.AppUtils;
import app.util.DatabaseQueries;
import app.util.DateUtils;
import app.util.ResourceUtils;
import app.util.SpinnerHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RecordEditFragment extends Fragment {

  /**
   * Texts.
   */
  public TextView headerText;

  /**
   * Buttons.
   */
  private Button saveButton;

  /**
   * Inputs.
   */
  private EditText nameInput;
  private Spinner typeSpinner;

  /**
   * Dropdowns.
   */
  private SpinnerHelper typeAdapter;

  /**
   * Application variables.
   */
  private TMApplication app;
  /**
   * Zero means a new record. It decides whether the type and level spinners get a leading "select"
   * entry and whether the type spinner is enabled.
   */
  public long recordId = 0;
  /**
   * Shared by both spinner listeners and never reset, so only the first selection callback in the
   * fragment's life is ignored.
   */
  private long selectionCount = 0;
  /**
   * Kept in step with the name input by the text watcher and persisted in preferences, so a typed
   * name survives a pause.
   */
  private String recordName = "";
  private int recordType = 0;

  /**
   * Page content.
   */
  private GameRecord record = null;

  /**
   * Page mode field.
   */
  public boolean restored;

  /**
   * Page handler.
   */
  public Handler handler;

  /**
   * Type spinner field.
   */
  private TextView typeLabel;

  /**
   * Level spinner fields.
   */
  private Spinner levelSpinner;
  private SpinnerHelper levelAdapter;
  private TextView levelLabel;

  /**
   * Selected ids field.
   */
  private String selectedIds = "";

  /**
   * Level and choice fields.
   */
  private int recordLevel = 0;
  /**
   * Holds SolutionState items; it stays null until loadChoices, which builds it only once.
   */
  List choices = null;
  TextView itemsLabel;
  TextView itemsText;
  Button chooseButton;

  public RecordEditFragment() {
  }

  /**
   * The handler receives message 14 after a save; restored set to true makes initialize discard
   * saved preference state.
   */
  public RecordEditFragment(Handler handler, boolean restored, long recordId) {
    this.restored = restored;
    this.recordId = recordId;
    this.handler = handler;
  }

  /**
   * The order matters: preferences or the reset set selectedIds before loadRecord may fill it from
   * markers, and loadChoices reads selectedIds to mark checks before populateFields shows them.
   * Any exception silently skips the remaining steps.
   */
  protected void initialize(long id, boolean restored) {
    try {
      recordId = id;
      this.restored = restored;
      // resetState reads record before loadRecord refreshes it. savePreferences then stores the
      // cleared values but skips the selected ids while choices is still null.
      if(restored == true) {
        resetState();
        savePreferences();
      } else {
        loadPreferences();
      }
      loadRecord();
      loadChoices();
      populateFields();
    } catch(Exception ignored) {
    }  
  }

  private void loadChoices() {
    if(choices == null) {
      choices = new ArrayList();
      List countries = DatabaseQueries.findItemsByType(app, 3);
      for(int i = 0; i < countries.size(); i++) {
        Country country = (Country)countries.get(i);
        String imageName = "";
        // Type 0 countries show a localized resource string when they have a resource name, else
        // their code; other types show their custom name. The result is stored on the country,
        // where the comparator and SolutionState read it.
        if(country.getType() == 0) {
          if(country.getResName().equals("") == false) {
            imageName = AppUtils.getResourceString(requireActivity(), country.getResName());
          } else {
            imageName = country.getCode();
          }
        } else {
          imageName = country.getCustomName();
        }
        country.setImageName(imageName);
      }
      Locale currentLocale = Locale.getDefault();
      // The sort always uses the Polish locale, whatever the device default is.
      currentLocale = new Locale("pl", "PL");
      Collections.sort(countries, new NameComparator(currentLocale, 2));
      List<Long> ids = new ArrayList<Long>();
      String[] idsArray = {};
      // The guard is needed because splitting an empty string yields one empty element, which
      // would otherwise be converted as an id.
      if(selectedIds.equals("") == false) {
        idsArray = selectedIds.split(",");
      }
      if(idsArray.length > 0) {
        for(int i = 0; i < idsArray.length; i++) {
          ids.add(AppUtils.toLong(idsArray[i]));
        }
      }
      for(int i = 0; i < countries.size(); i++) {
        Country country = (Country)countries.get(i);
        if(country != null) {
          // Countries in the four excluded modes are skipped. Each remaining country is kept only
          // if its central province entity exists, looked up by provinceCentral or else by its
          // code plus "01", e.g. "DE" becomes "DE01".
          if((country.getMode() != CountryKind.FIRST_EXCLUDED_MODE) && (country.getMode() != CountryKind.SECOND_EXCLUDED_MODE) && (country.getMode() != CountryKind.THIRD_EXCLUDED_MODE) && (country.getMode() != CountryKind.FOURTH_EXCLUDED_MODE)) {
            String code = country.getProvinceCentral().equals("") ? country.getCode() + "01" : country.getProvinceCentral();
            Entity central = DatabaseQueries.findByName(app, code);
            if(central != null) {
              boolean checked = false;
              if(ids.size() > 0) {
                // A country starts checked when its id, boxed as a Long so indexOf compares by
                // value, appears in the saved ids.
                int inIndex = ids.indexOf(Long.valueOf(country.getId()));
                checked = inIndex != -1 ? true : false;
              }
              // The country id goes into the SolutionState timestamp slot; savePreferences and
              // saveRecord read it back through getTimestamp.
              SolutionState item = new SolutionState(country.getId(), country.getCode(), country.getImageName(), checked, false);
              choices.add(item);
            }
          }
        }
      }  
    }
  }

  /**
   * Save preferences.
   */
  protected void savePreferences() {
    final Preferences preferences = new Preferences(requireActivity().getApplicationContext());
    preferences.putLong(Preferences.KEY_RECORD_ID, recordId);
    preferences.putString(Preferences.KEY_RECORD_NAME, recordName);
    preferences.putInt(Preferences.KEY_RECORD_TYPE, recordType);
    // With no choices built yet, the stored selected ids are left untouched.
    if(choices != null) {
      selectedIds = "";
      for(int i = 0; i < choices.size(); i++) {
        SolutionState choice = (SolutionState)choices.get(i);
        if(choice.isChecked() == true) {
          selectedIds += AppUtils.longToString(choice.getTimestamp()) + ",";
        }
      }
      preferences.putString(Preferences.KEY_SELECTED_IDS, selectedIds);
    }
    preferences.putInt(Preferences.KEY_RECORD_LEVEL, recordLevel);
  }

  /**
   * Load preferences.
   */
  protected void loadPreferences() {
    final Preferences preferences = new Preferences(requireActivity().getApplicationContext());
    recordId = preferences.getLong(Preferences.KEY_RECORD_ID);
    recordName = preferences.getString(Preferences.KEY_RECORD_NAME, "");
    recordType = preferences.getInt(Preferences.KEY_RECORD_TYPE);
    selectedIds = preferences.getString(Preferences.KEY_SELECTED_IDS, "");
    recordLevel = preferences.getInt(Preferences.KEY_RECORD_LEVEL);
  }

  /**
   * Load record from database.
   */
  protected void loadRecord() {
    try {
      record = null;
      // A zero or negative id leaves record null, which the rest of the class treats as create
      // mode.
      if(recordId > 0) {
        record = DatabaseQueries.findPageById(app, recordId);
        if(record != null) {
          recordType = record.getType();
          recordLevel = record.getLevel();
          // Markers are read only when no ids came from preferences, so unsaved checks from a
          // paused session take precedence. The empty check also stops the repeated loadRecord
          // calls from appending the same ids twice.
          if((record.getType() == 3) && (selectedIds.equals("") == true)) {
            List markers = DatabaseQueries.listMarkersByParent(app, recordId);
            for(int i = 0; i < markers.size(); i++) {
              CountryRecord marker = (CountryRecord)markers.get(i);
              selectedIds += marker.getCountryId() + ",";
            }
          }
        }
      }
    } catch(Exception exception) {
      exception.getMessage();
    }
  }

  /**
   * Reset state.
   */
  protected void resetState() {
    // Only the name survives a reset, taken from the loaded record if there is one; type and level
    // go back to 0.
    recordName = record != null ? record.getName() : "";
    recordType = 0;
    recordLevel = 0;
  }

  /**
   * Copy values into the views.
   */
  protected void populateFields() {
    try {
      // Spinners
      setupSpinners();
      int recordType = 0;
      String recordName = "";
      if(record != null) {
        // A non-empty field name that differs from the stored name is an unsaved edit restored
        // from preferences and is kept; otherwise the stored name is shown and copied into the
        // field.
        if((this.recordName.equals("") == false) && (this.recordName.equals(record.getName().toString()) == false)) {
          recordName = this.recordName;
          nameInput.setText(recordName);
        } else {
          recordName = record.getName().toString();
          nameInput.setText(recordName);
          this.recordName = recordName;
        }
        recordType = record.getType();
      } else {
        nameInput.setText(this.recordName);
        // Only in create mode are the type spinner and its label made visible here.
        typeSpinner.setVisibility(View.VISIBLE);
        typeLabel.setVisibility(View.VISIBLE);
        recordType = this.recordType;
      }
      updateVisibility(recordType);
      updateItemsText();
    } catch(Exception exception) {
      exception.getMessage();
    }
  }

  private void setupSpinners() {
    // Reloads the record so recordType and recordLevel hold the stored values before the spinners
    // select them.
    loadRecord();
    // Type spinner
    int[][] array = ResourceUtils.getResourceIntPairs(requireActivity(), R.array.QuestionKind);
    // In create mode a "select" entry with key "0" takes position 0 and shifts the real entries by
    // one, e.g. three kinds give four items with kind i at position i+1.
    int count = recordId == 0 ? array.length + 1 : array.length;
    int offset = recordId == 0 ? 1 : 0;
    typeAdapter = new SpinnerHelper(requireActivity(), typeSpinner, count);
    if(recordId == 0) {
      typeAdapter.setItem(0, "0", this.getResources().getString(R.string.select));
    }
    for(int i = 0; i < array.length; i++) {
      String text = this.getResources().getString(array[i][1]);
      typeAdapter.setItem(i + offset, AppUtils.intToString(array[i][0]), text);
    }
    if(recordId == 0) {
      typeAdapter.selectById(recordType);
    } else if(this.recordType > 0) {
      typeAdapter.selectById(this.recordType);
    } else {
      typeAdapter.selectById(0);
    }
    // Listeners are attached after the initial selection; the first callback they receive is still
    // dropped by selectionCount.
    typeSpinner.setOnItemSelectedListener(new SpinnerListener(typeAdapter.getItems()));
    // Level spinner
    int[][] array2 = ResourceUtils.getResourceIntPairs(requireActivity(), R.array.RecoursePeopleLevel);
    count = recordId == 0 ? array2.length + 1 : array2.length;
    offset = recordId == 0 ? 1 : 0;
    levelAdapter = new SpinnerHelper(requireActivity(), levelSpinner, count);
    if(recordId == 0) {
      levelAdapter.setItem(0, "0", this.getResources().getString(R.string.select));
    }
    for(int i = 0; i < array2.length; i++) {
      String text = this.getResources().getString(array2[i][1]);
      levelAdapter.setItem(i + offset, AppUtils.intToString(array2[i][0]), text);
    }
    if(recordId == 0) {
      levelAdapter.selectById(recordLevel);
    } else if(recordLevel > 0) {
      levelAdapter.selectById(recordLevel);
    } else {
      levelAdapter.selectById(0);
    }
    levelSpinner.setOnItemSelectedListener(new SpinnerListener(levelAdapter.getItems()));
  }

  private void updateItemsText() {
    String items = "";
    // Builds a comma-separated list of checked names; choices must already be built, which
    // initialize ensures.
    for(int i = 0; i < choices.size(); i++) {
      SolutionState choice = (SolutionState)choices.get(i);
      if(choice.isChecked() == true) {
        if(items.equals("") == false) {
          items += ", ";
        }
        items += choice.getName();
      }
    }
    itemsText.setText(items);
  }

  /**
   * Types 0 to 2 hide the item and level widgets. Type 3 shows the items, plus the chooser and
   * level spinner in create mode; in edit mode it disables the level widgets and hides the
   * chooser.
   */
  private void updateVisibility(int typeValue) {
    if(recordId == 0) {
      typeSpinner.setEnabled(true);
    } else {
      typeSpinner.setEnabled(false);
    }
    if((typeValue == 0) || (typeValue == 1) || (typeValue == 2)) {
      itemsLabel.setVisibility(View.GONE);
      itemsText.setVisibility(View.GONE);
      chooseButton.setVisibility(View.GONE);
      levelSpinner.setVisibility(View.GONE);
      levelLabel.setVisibility(View.GONE);
    }
    if(typeValue == 3) {
      itemsText.setVisibility(View.VISIBLE);
      itemsLabel.setVisibility(View.VISIBLE);
      if(recordId == 0) {
        chooseButton.setVisibility(View.VISIBLE);
        levelSpinner.setVisibility(View.VISIBLE);
        levelLabel.setVisibility(View.VISIBLE);
      } else {
        levelSpinner.setEnabled(false);
        levelLabel.setEnabled(false);
        chooseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * On create callback.
   */
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
  }

  /**
   * Inflates the layout and fills the views.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
    super.onCreateView(inflater, parent, state);
    View view = inflater.inflate(R.layout.fragment_edit_page, parent, false);
    // app must be set before initialize, because every query below takes it.
    app = (TMApplication)requireActivity().getApplication();
    bindViews(view);
    // bindViews runs first because populateFields writes into the bound views.
    initialize(recordId, restored);
    return view;
  }

  /**
   * Initialize views.
   * @param view main layout.
   */
  protected void bindViews(View view) {
    try {
    // Texts
    headerText = (TextView)view.findViewById(R.id.headerText);
    String headerDescription = this.getResources().getString(R.string.gc_record) + "(" + getResources().getString(R.string.mode_edit) + ")";
    headerText.setText(headerDescription);
    // Inputs
    nameInput = (EditText)view.findViewById(R.id.nameInput);
    // Names are capped at 50 characters.
    nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
    nameInput.addTextChangedListener (new TextWatcher() {
      public void afterTextChanged(Editable s) {
         recordName = nameInput.getText().toString();
      }
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    // Dropdowns
    typeSpinner = (Spinner)view.findViewById(R.id.typeSpinner);
    typeLabel = (TextView)view.findViewById(R.id.typeLabel);
    levelSpinner = (Spinner)view.findViewById(R.id.levelSpinner);
    levelLabel = (TextView)view.findViewById(R.id.levelLabel);
    // Selected items
    itemsLabel = (TextView)view.findViewById(R.id.itemsLabel);
    itemsText = (TextView)view.findViewById(R.id.itemsText);
    itemsText.setText("");
    // Choice button
    chooseButton = (Button)view.findViewById(R.id.chooseButton);
    chooseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AppUtils.hideKeyboard(requireActivity());
        showChoiceDialog();
      }
    });
    // Buttons
    saveButton = (Button)view.findViewById(R.id.saveButton);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AppUtils.hideKeyboard(requireActivity());
        // The return value is unused here; outcomes reach the user through alerts or the handler
        // message.
        saveRecord(recordId);
      }
    });
    } catch(final Exception ignored) {
    }
  }

  public class SpinnerListener implements AdapterView.OnItemSelectedListener {

    SpinnerHelper.SpinnerItem[] options;
    public SpinnerListener(SpinnerHelper.SpinnerItem[] options) {
      this.options = options;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
      selectionCount++;
      if(selectionCount < 2) {
        return;
      }
      if(parent == typeSpinner) {
        // Keys are numeric strings; the options array is in the same order as the spinner
        // positions.
        int mode = AppUtils.parseInt(options[position].getKey());
        updateVisibility(mode);
        recordType = mode;
      }
      if(parent == levelSpinner) {
        int mode = AppUtils.parseInt(options[position].getKey());
        recordLevel = mode;
      }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Persists the current edits so a later non-restored initialize picks them up.
    savePreferences();
  }

  /**
   * Show choices dialog.
   */
  private void showChoiceDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
    String title = this.getResources().getString(R.string.gc_solution) + " " + this.getResources().getString(R.string.choose_items);
    builder.setTitle(title);
    // With no choices, the dialog shows only the cancel button and no list.
    if(choices.size() > 0) {
      CharSequence[] names = new CharSequence[choices.size()];
      boolean[] selections = new boolean[choices.size()];
      for(int i = 0; i < choices.size(); i++) {
        SolutionState choice = (SolutionState)choices.get(i);
        names[i] = choice.getName();
        selections[i] = choice.isChecked();
      }
      // Checks are written into choices as they are clicked, so they stay whether the dialog ends
      // with OK or Cancel; only OK refreshes the summary text.
      builder.setMultiChoiceItems(names, selections, new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
          SolutionState choice = (SolutionState)choices.get(which);
          choice.setChecked(isChecked);
          choice.setShown(true);
        }
      });
      String prompt = getResources().getString(R.string.ok);
      builder.setPositiveButton(prompt, positiveButtonClickListener);
    }
    String prompt = getResources().getString(R.string.cancel);
    builder.setNegativeButton(prompt, cancelButtonClickListener);
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Event listener on positive button.
   */
  private DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
    @Override
    public  void onClick(DialogInterface dialog, int id) {
      updateItemsText();
    }
  };

	public class NameComparator implements Comparator {

    Locale locale;
    int sortMode;
    int lastResult = 0;

	  public NameComparator(Locale locale, int mode) {
	    this.locale = locale;
	    this.sortMode = mode;
    }
	  
    @Override
    public int compare (Object one, Object two) {
    	return compareNames((Country)one, (Country)two);
    }

    /**
     * Mode 1 sorts descending and mode 2 ascending by lowercased display name; this class
     * constructs it with mode 2.
     */
    public int compareNames(Country x, Country y) {
      Collator collator = Collator.getInstance(locale);
      if(sortMode == 1) {
        lastResult = -x.getImageName().toLowerCase(locale).compareTo(y.getImageName().toLowerCase(locale)); // Descending
      }
      if(sortMode == 2) {
        lastResult = x.getImageName().toLowerCase(locale).compareTo(y.getImageName().toLowerCase(locale)); // Ascending
      }
      return lastResult;
    }
	}

  /**
   * Event listener on cancel button.
   */
  private DialogInterface.OnClickListener cancelButtonClickListener = new DialogInterface.OnClickListener() {
    @Override
    public  void onClick(DialogInterface dialog, int id) {
      dialog.cancel();
    }
  };

  /**
   * On activity created callback.
   */
  @Override
  public void onActivityCreated(Bundle state) {
    super.onActivityCreated(state);
  }
  /**
   * When the fragment starts.
   */
  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * Validate input values.
   * @return validity flag.
   */
  public boolean validateInput() {
    // Checks run in order: name first; then, for an existing record or a selected type, type 3
    // needs at least one checked choice and a nonzero level, while other types pass. Otherwise a
    // missing type is reported.
    String message = "";
    String description = "";
    String name = nameInput.getText().toString();
    if(name.equals("")) {
      message = this.getResources().getString(R.string.page_name);
      description = nameInput.getText().toString();
      showError(1, message, description);					
      return false;
    }
    // In create mode both the selected spinner key and recordType must be nonzero.
    if((record != null) || ((AppUtils.toLong(typeAdapter.getSelectedKey()) != 0) && (recordType != 0))) {
      if(recordType == 3) {
        boolean solutionFound = false;
        if(choices != null) {
          for(int i = 0; i < choices.size(); i++) {
            SolutionState choice = (SolutionState)choices.get(i);
            if(choice.isChecked() == true) {
              solutionFound = true;
              break;
            }
          }
        }
        if(solutionFound == false) {
          message = this.getResources().getString(R.string.choose_items);
          showError(1, message, description);					
          return false;
        }
      } else {
        return true;
      }
      // Reached only for type 3 with at least one checked choice.
      if((AppUtils.toLong(levelAdapter.getSelectedKey()) != 0) && (recordLevel != 0)) {
        return true;
      }
      message = this.getResources().getString(R.string.fc_record_level);
      description = levelAdapter.getSelectedTitle();
    } else {
      message = this.getResources().getString(R.string.record_type);
      description = typeAdapter.getSelectedTitle();
    }
    showError(1, message, description);					
    return false;
  }

  /**
   * Display error message.
   */
  public void showError(int mode, String valueName, String description) {
    String text = "";
    if(mode == 1) {
      text = this.getResources().getString(R.string.field_error);
    }
    if(mode == 2) {
      text = this.getResources().getString(R.string.name_exists);
    }
    if(mode == 3) {
      text = this.getResources().getString(R.string.search_failed) + " " + description;
    }
    // E.g. mode 2 gives the name-exists text, then ". ", then the field name.
    text += ". " + valueName;
    String title = getResources().getString(R.string.field_error_title);
    AppUtils.showAlert(requireActivity(), title, text);
  }

  /**
   * Check name uniqueness.
   * @return validity flag.
   */
  public boolean isNameUnique() {
    Locale currentLocale = Locale.getDefault();
    GameRecord item = DatabaseQueries.findPageByNameAndIndex(app, nameInput.getText().toString(), 0);
    // A new record is rejected whenever the name already exists.
    if((item != null) && (record == null)) {
      showError(2, this.getResources().getString(R.string.record_name), nameInput.getText().toString());					
      return false;
    }
    if(item != null) {
      // An existing record is rejected only if the typed name differs from its own name ignoring
      // case, so "Europe" to "EUROPE" passes.
      if((record != null) && (nameInput.getText().toString().toUpperCase(currentLocale).equals(record.getName().toString().toUpperCase(currentLocale)) == false)) {
        showError(2, this.getResources().getString(R.string.record_name), nameInput.getText().toString());					
        return false;
      }
    }
    return true;
  }

  /**
   * Save record.
   * @return record identifier, 0 if the name is unchanged or the record is not stored, or -1 if
   * validation fails.
   */
  public long saveRecord(long id) {
    long result = 0;
  	// Validate fields
  	if(validateInput() == false) {
  		return -1;
  	}
    // Reloads the record so the rename is applied to a fresh copy.
    loadRecord();
  	// Validate name uniqueness
    if(isNameUnique() == false) {
    	return -1;
    }
    if(record != null) {
      // An unchanged name skips the database write but still notifies the handler and returns 0.
      // For existing records only the name is updated.
      if(recordName.equals(record.getName()) == true) {
        sendMessage(14);
        return result;
      }
      record.setName(recordName);
    } else {
      long timestamp = DateUtils.currentTimeMillis();
      long index = 0;
      // A new record is placed after the latest one, or at position 1 when none exist.
      GameRecord previous = DatabaseQueries.findLatestPage(app);
      if(previous != null) {
        index = previous.getPosition() + 1;
      } else {
        index = 1;
      }
      record = new GameRecord(0, recordName, recordType, timestamp, index, recordLevel, 0, 0, 0);
    }
    // saveGameRecord is used for both new and existing records; nothing below runs unless it returns
    // a positive id.
    long recordId = app.getDatabase().saveGameRecord(record);
    if(recordId > 0) {
      this.recordId = recordId;
      String error = "";
      // An empty error string means the marker step succeeded; the province step below runs only
      // then.
      if((recordType == 1) || (recordType == 2)) {
        error = DatabaseQueries.addMissingMarkers(app, recordId);
      }
      if(recordType == 3) {
        // Type 3 makes sure a marker for the category with code L_LX exists; its id is later
        // passed to addMissingProvincesOwnedBy.
        Entity central = DatabaseQueries.findCategoryByCode(app, "L_LX");
        long markerId = 0;
        if(central != null) {
          Entity marker = DatabaseQueries.findMarkerByPair(app, recordId, central.getId());
          if(marker == null) {
            marker = new CountryRecord();
            ((CountryRecord)marker).setRecordId(recordId);
            ((CountryRecord)marker).setCountryId(central.getId());
            markerId = DatabaseQueries.insertMarker(app, (CountryRecord)marker);
          } else {
            markerId = marker.getId();
          }
        }
        // Syncs markers with the choices: a checked country without a marker gets one inserted,
        // and an unchecked country with a marker has it deleted.
        for(int i = 0; i < choices.size(); i++) {
          SolutionState choice = (SolutionState)choices.get(i);
          Entity marker = DatabaseQueries.findMarkerByPair(app, recordId, choice.getTimestamp());
          if(choice.isChecked() == true) {
            if(marker == null) {
              CountryRecord marker2 = new CountryRecord();
              marker2.setRecordId(recordId);
              marker2.setCountryId(choice.getTimestamp());
              DatabaseQueries.insertMarker(app, marker2);
            }
          } else {
            if(marker != null) {
              DatabaseQueries.deleteMarker(app, (CountryRecord)marker);
            }
          }
        }
        DatabaseQueries.addMissingProvincesOwnedBy(app, recordId, markerId);
      }
      // Add the provinces.
      if((recordType == 1) || (recordType == 2)) {
        if(error.equals("") == true) {
          error = DatabaseQueries.addMissingProvinces(app, recordId);
          // Detach link.
          if(recordType == 2) {
            if(error.equals("") == true) {
              Entity central = DatabaseQueries.findCategoryByCode(app, "L_LX");
              if(central != null) {
                Entity marker = DatabaseQueries.findMarkerByPair(app, recordId, central.getId());
                if(marker != null) {
                  DatabaseQueries.passAllProvincesToMarker(app, recordId, marker.getId());
                }
              }
            }
          }
        }
      }
      // Update aux.
      if(recordType == 3) {
        // For each marker whose country is in mode 3, the answer linking its central province to
        // this record is pointed at that marker.
        List items = DatabaseQueries.listMarkersByParent(app, recordId);
        for(int i = 0; i < items.size(); i++) {
          CountryRecord item = (CountryRecord)items.get(i);
          if(item != null) {
            Country country = DatabaseQueries.findCategoryById(app, item.getCountryId());
            // country is not checked for null, so a marker whose country id no longer resolves
            // throws here.
            if(country.getMode() == 3) {
              String name = country.getProvinceCentral();
              Entity province = DatabaseQueries.findByName(app, name);
              if(province != null) {
                Answer answer = DatabaseQueries.findByPair(app, province.getId(), recordId);
                if(answer != null) {
                  answer.setMarkerId(item.getId());
                  answer.setOriginMarkerId(item.getId());
                  DatabaseQueries.updateAnswer(app, answer);
                }
              }
            }
          }
        }
      }
      // Clears type and level and stores that cleared state, so the next open does not bring back
      // this save's edits.
      resetState();
      savePreferences();
      result = recordId;
      sendMessage(14);
    }
    return result;
  }

  /**
   * Send message.
   */
  public void sendMessage(int id) {
    try {
      // Sends message 14 with empty arguments; any exception, such as a null handler after the
      // no-argument constructor, is swallowed.
      final Message message = handler.obtainMessage();
      message.what = id;
      message.arg1 = 0;
      message.arg2 = 0;
      message.obj = null;
      handler.sendMessage(message);
    } catch(Exception exception) {
    }
  }

}
