package eu.valriza.game.caltazo;

import app.settings.Preferences;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.DatabaseQueries;

import caltazo.database.Province;

/**
 * Fragment to update entry
 */
public class EntryEditFragment extends androidx.fragment.app.Fragment {
    /** Access to global info */
    private TMApplication app;
    /** true to pull values from provided record. False to use shared prefs */
    public boolean useRecord;
    /** Id of record */
    public long entryId = 0;
    /** Message dispatcher */
    public Handler uiHandler;
    /** Current input text */
    private String inputText = "";
    /** Entry loaded from the database */
    private Province currentNote = null;
    /** Main button */
    private Button saveButton;
    /** Text fields */
    private EditText inputField;
    /** Caption */
    public TextView titleView;
    /** Overridden methods */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_note_dialog, container, false);
        // update globals
        this.app = (TMApplication)getActivity().getApplication();
        // update views
        bindViews(view);
        // load note from db and update UI
        initEntry(this.entryId, this.useRecord);
        // return fragment view
        return view;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onPause() {
        super.onPause();
        savePrefs();
    }
    /** Constructor */
    public EntryEditFragment() {
        ;
    }
    /** Constructor for passing input context */
    public EntryEditFragment(Handler handler, boolean useRecord, long entryId) {
        this.useRecord = useRecord;
        this.entryId = entryId;
        this.uiHandler = handler;
    }
    // ------------------------------------ public methods ------------------------------------------
    /**
     * Bind views and set up properties
     * @param v Root view
     */
    protected void bindViews(View v) {
        try {
            this.titleView = (TextView)v.findViewById(R.id.title_view);
            String s = getResources().getString(R.string.button_entry_update_title)
                    + "(" + getResources().getString(R.string.button_entry_update_title) + ")";
            this.titleView.setText(s);
            this.inputField = (EditText) v.findViewById(R.id.input_text);
            InputFilter[] filters = new InputFilter[1];
            // Input is capped at 50 characters. Longer pasted text is cut by the filter before
            // afterTextChanged reads it.
            filters[0] = new InputFilter.LengthFilter(50);
            this.inputField.setFilters(filters);
            // attach listener to fields
            this.inputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ;
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    ;
                }
                @Override
                public void afterTextChanged(Editable s) {
                    inputText = inputField.getText().toString();
                }
            });
            this.saveButton = (Button) v.findViewById(R.id.save_button);
            this.saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // hide keyboard
                    AppUtils.hideKeyboard(getActivity());
                    // save to database
                    saveEntry(entryId);
                }
            });
        } catch (Exception ign) {
            ;
        }
    }
    /** Sends message to main page */
    public void postMessage(int msg) {
        try
        {
            Message message = uiHandler.obtainMessage();
            message.what = msg;
            message.arg1 = 0;
            message.arg2 = 0;
            message.obj = null;
            uiHandler.sendMessage(message);
        } catch (Exception ign)
        {
            ;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /** Loads the entry from the database */
    protected void loadNote() {
        try {
            this.currentNote = null;
            if (entryId > 0)
            {
                // An id of 0 or below never hits the database, so currentNote stays null.
                this.currentNote = DatabaseQueries.findById(app, this.entryId);
            }
        } catch (Exception ign)
        {
            // ignore error, note will be null
        }
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    /**
     * Validator for title field
     * @return true if valid
     */
    public boolean validateInput() {
        boolean result = true;
        if (inputField.getText().toString().equals(""))
        {
            result = false;
            showError(1, getResources().getString(R.string.entry_update_name_empty), inputField.getText().toString());
        }
        return result;
    }
    /**
     * Additional validations. Default implementation returns true
     * @return true if valid
     */
    public boolean checkExtra() {
        return true;
    }
    // ------------------------------------ protected methods ------------------------------------------
    /** Loads preferences. If not exists, default value will be set. */
    protected void loadPrefs() {
        Preferences prefs = new Preferences(getActivity().getApplicationContext());
        entryId = prefs.getLong(Preferences.KEY_ENTRY_ID);
        inputText = prefs.getString(Preferences.KEY_NOTE, "");
    }
    /** Restores input text if available */
    protected void restoreInputText() {
        try {
            if (currentNote != null) {
                // Pending text that differs from the stored name takes priority, so unsaved edits
                // survive a restart. Empty text or unchanged text falls back to the stored name.
                if (! inputText.equals("") && ! inputText.equals(currentNote.getCustomName().toString())) {
                    inputField.setText(inputText);
                    return;
                } else {
                    inputText = currentNote.getCustomName();
                    inputField.setText(inputText);
                }
            } else {
                inputField.setText(inputText);
            }
        } catch (Exception ign) {
        }
    }
    /** Sets input text from current entry */
    protected void loadInputFromNote() {
        inputText = (currentNote != null) ? currentNote.getCustomName() : "";
    }
    /**
     * Validates the input and updates the entry
     * @param id note id
     * @return result of the update, 0 if nothing was updated, or -1 if validation failed
     */
    public long saveEntry(long id) {
        long result = -1;
        try {
            //---------------- check conditions ------------------------------------
            if (!validateInput()) {
                // Validation runs before loadNote, so an empty name never touches the database.
                return -1;
            }
            // Load from db
            loadNote();
            // Extra validation
            if (!checkExtra()) {
                return -1;
            }
            //---------------- update mode -----------------------------------------
            // now we can do save operation
            result = 0;
            // update the entry when its name changed
            if (currentNote != null && ! inputText.equals(currentNote.getCustomName())) {
                this.currentNote.setCustomName(inputText);
                result = app.getDatabase().saveChapter(currentNote);
                if (result > 0)
                {
                    // entryId is replaced with the value update returns when that value is
                    // positive.
                    this.entryId = result;
                }
                // update input model
                loadInputFromNote();
                // re-save properties
                savePrefs();
            }
            // info
            postMessage(44);
        } catch (Exception ign)
        {
            ;
        }
        return result;
    }
    /** Saves values to preferences */
    protected void savePrefs() {
        Preferences prefs = new Preferences(getActivity().getApplicationContext());
        prefs.putLong(Preferences.KEY_ENTRY_ID, this.entryId);
        prefs.putString(Preferences.KEY_NOTE, this.inputText);
    }
    /**
     * Shows error message
     * @param mode Message kind (1 to 4)
     * @param extra Detail text
     * @param value Input value
    */
    public void showError(int mode, String extra, String value) {
        String s = "";
        if (mode == 1)
        {
            s = getResources().getString(R.string.cannot_be_empty)
                    + ". " + extra;
        }
        if (mode == 2)
        {
            s = getResources().getString(R.string.invalid_error)
                    + ". " + extra;
        }
        if (mode == 3)
        {
            s = getResources().getString(R.string.cannot_be_duplicate)
                    + " " + value +  "."
                    + " " + extra;
        }
        if (mode == 4)
        {
            // Mode 4 appends the fixed example text "800/500, 400/250,..." after the value.
            s = getResources().getString(R.string.cannot_be_duplicate)
                    + " " + extra +  "."
                    + " " + value + " 800/500, 400/250,...";
        }
        AppUtils.showAlert(getActivity(), getResources().getString(R.string.alert_error), s);
    }
    /**
     * Set up data components
     */
    protected void initEntry(long entryId, boolean useRecord) {
        try
        {
            this.entryId = entryId;
            this.useRecord = useRecord;
            // When useRecord is true, input is taken from currentNote before it has been loaded.
            // On a fresh fragment that gives "", and savePrefs then stores it.
            if ( useRecord )
            {
                // load note from current entry
                loadInputFromNote();
                savePrefs();
            } else
            {
                // load note from settings
                loadPrefs();
            }
            // load note from db
            loadNote();
            // This runs after loadNote, so it can compare pending text with the stored name.
            restoreInputText();
        } catch (Exception ign)
        {
            ;
        }
    }
}
