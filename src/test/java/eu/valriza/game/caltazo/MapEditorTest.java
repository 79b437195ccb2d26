/*
 * Drives the map editor through the real app under Robolectric with native graphics. Every test
 * but the IconLoader one first calls start, then reaches the editor through the country list,
 * either by the add button or by a row. Helpers type into fields, pick colours through a dialog's
 * seek bars and read pixels of the flag preview. Apply is followed by a wait until a MapFragment
 * is shown, because the new game is built before the map appears. The tests check the errors the
 * editor shows as alert dialogs, what save writes to the database, and that IconLoader turns a
 * flag description into a bitmap and back.
 */
package eu.valriza.game.caltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.gallery.image.IconLoader;
import app.util.DatabaseQueries;
import caltazo.database.Country;

/** The map editor as a user runs it from the start, opened from the country list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapEditorTest {
    /**
     * The activity every helper reads from; it is set only by start, so start must run before any
     * helper that touches the UI.
     */
    private MainActivity main;

    private static TMApplication app() {
        return (TMApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Idling the main looper first lets pending fragment transactions commit, so the fragment
     * returned is the screen the last step led to, not the one before it.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The row of the country list that shows the name (scrolled into view), or null. */
    private View row(String name) {
        // ListView holds children only for rows on screen, so each position is selected and the
        // looper idled to lay that row out; its child index is then the position minus the first
        // visible position (position 7 with first visible 5 is child 2). The subtitle must equal
        // the name exactly.
        ListView list = view(R.id.countryListView);
        for (int p = 0; p < list.getCount(); p++) {
            list.setSelection(p);
            shadowOf(Looper.getMainLooper()).idle();
            View child = list.getChildAt(p - list.getFirstVisiblePosition());
            if (name.equals(((TextView) child.findViewById(R.id.item_subtitle)).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    /** The editor from the country list: on a new map (add button) or on the named one (its row). */
    private MapEditFragment edit(String name) {
        // The menu is used each time, so edit works from any screen, including the map shown after
        // apply.
        shadowOf(main).clickMenuItem(R.id.menu_countries);
        if (name == null) {
            click(R.id.addButton);
        } else {
            ListView list = view(R.id.countryListView);
            View row = row(name);
            // Passing the row view with its adapter position runs the list's item click listener
            // as a real tap would.
            list.performItemClick(row, list.getPositionForView(row), 0);
        }
        return (MapEditFragment) shown();
    }

    /**
     * Ids resolve in the view of whatever fragment is shown now, so a lookup made after navigation
     * finds the new screen's views.
     */
    private <V extends View> V view(int id) {
        return shown().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * The spinner position picks the flag kind: 1 gives a one-colour flag, 2 two fields, and 7 an
     * image chosen from the device, as the tests use them. Idling lets the selection reach the
     * editor before the preview or labels are read.
     */
    private void flagType(int position) {
        ((Spinner) view(R.id.type)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The real start, after a first map (whose tutorial holds conquest back) was seen. */
    private void start() throws InterruptedException {
        main = StartTest.startApp();
        MapScreenTest.firstMapSeen(main);
    }

    /** The error the editor shows, which is then closed. */
    private String error() {
        // The latest alert must be showing; it is dismissed so that the next check finds the
        // dialog of its own click, and its message is read after dismissal.
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        alert.dismiss();
        return shadowOf(alert).getMessage().toString();
    }

    private void pickColour(int id, int red, int green, int blue) {
        // Clicking the swatch opens the colour dialog. The three seek bars take channel values,
        // and the positive button confirms; for example 200, 0, 0 becomes Color.rgb(200, 0, 0) on
        // the swatch background and is saved as "#C80000".
        click(id);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.color_red)).setProgress(red);
        ((SeekBar) picker.findViewById(R.id.color_green)).setProgress(green);
        ((SeekBar) picker.findViewById(R.id.color_blue)).setProgress(blue);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int previewPixel(float x, float y) {
        // x and y are fractions of the preview's size, so (0.75, 0.5) reads the pixel three
        // quarters across at mid-height, whatever size the preview bitmap has.
        Bitmap preview = ((BitmapDrawable) ((ImageView) view(R.id.canvas)).getDrawable()).getBitmap();
        return preview.getPixel((int) (x * preview.getWidth()), (int) (y * preview.getHeight()));
    }

    /** Apply, then wait for the map of the map's new game. */
    private MapFragment apply() throws InterruptedException {
        // Polls up to 200 times, 25 ms apart (about 5 seconds). shown() idles the looper on each
        // round so the switch to the map can land.
        click(R.id.button_apply);
        for (int i = 0; i < 200 && !(shown() instanceof MapFragment); i++) {
            Thread.sleep(25);
        }
        return (MapFragment) shown();
    }

    /**
     * A new map (one-colour flag), applied, with a province conquered for it on its map; as its
     * central province is chosen in createAMap, it is set here in the database.
     */
    private Country newMap(String name, String code) throws InterruptedException {
        edit(null);
        type(R.id.edit_name, name);
        type(R.id.edit_code, code);
        // One-colour flag, so validation passes without any colour being picked.
        flagType(1);
        MapFragment map = apply();
        Country country = DatabaseQueries.findItemByKey(app(), name);
        // Conquers L_TD01 for the new country's code on its map, so the country owns a province
        // and can be saved.
        map.handleAction(0, 1f, 0, 1, 1, "L_TD01", country.getCode(), 0, 0);
        // Read again by id after the conquest, so the object saved next carries the state the
        // conquest left rather than the copy read before it.
        country = DatabaseQueries.findCategoryById(app(), country.getId());
        country.setProvinceCentral("L_TD01");
        app().getDatabase().saveLocation(country);
        return country;
    }

    private ListView searchList() {
        // The province list of the search dialog last opened by the browse button.
        return ShadowDialog.getLatestDialog().findViewById(R.id.COMMon_dialogs_listView);
    }

    /**
     * Covers the full path of a new map: fields and colour, a two-field flag, the save refused for
     * lack of provinces, apply and a conquest, province search, and the values the save stores.
     */
    @Test
    public void createAMap() throws Exception {
        start();
        edit(null);
        type(R.id.edit_name, "Ostmark");
        type(R.id.edit_code, "OM");
        pickColour(R.id.color, 200, 0, 0);
        assertEquals(Color.rgb(200, 0, 0), ((ColorDrawable) view(R.id.color).getBackground()).getColor());

        // With two fields the right half of the preview starts white, the second label switches to
        // the menu_pages text and the third swatch is off; picking blue for the second swatch
        // turns only the right half blue.
        flagType(2);
        assertEquals(Color.WHITE, previewPixel(0.75f, 0.5f));
        assertEquals(main.getString(R.string.menu_pages), ((TextView) view(R.id.label2)).getText().toString());
        assertFalse(view(R.id.sw3).isEnabled());
        pickColour(R.id.sw2, 0, 0, 255);
        assertEquals(Color.BLUE, previewPixel(0.75f, 0.5f));
        assertEquals(Color.WHITE, previewPixel(0.25f, 0.5f));

        // Saving needs provinces of its own: apply the map, conquer one on its map, come back.
        click(R.id.button_save);
        // A map without provinces cannot be saved; the error ends with the techs_total1 text.
        assertTrue(error().endsWith(main.getString(R.string.techs_total1)));
        MapFragment map = apply();
        // The id stays fixed through edits, so the saved row is read by id after the save.
        long mapId = DatabaseQueries.findItemByKey(app(), "Ostmark").getId();
        map.handleAction(0, 1f, 0, 1, 1, "L_TD01", DatabaseQueries.findCategoryById(app(), mapId).getCode(), 0, 0);
        long g = DatabaseQueries.findCategoryById(app(), mapId).getMaId();
        edit("Ostmark");
        // Back in the editor the count shows the one province just conquered.
        assertEquals(main.getString(R.string.techs_total) + " = 1", ((TextView) view(R.id.tech_count)).getText().toString());

        click(R.id.button_browse);
        // The browse dialog lists the map's provinces, here one. "zz" matches none, while "arden"
        // matches Ardenmoor even though the case differs. The region filter removes Ardenmoor and
        // the "none" filter brings it back.
        ListView list = searchList();
        assertEquals(1, list.getAdapter().getCount());
        EditText search = ShadowDialog.getLatestDialog().findViewById(R.id.COMMon_dialogs_editSearch);
        search.setText("zz");
        assertEquals(0, list.getAdapter().getCount());
        search.setText("arden");
        ShadowDialog.getLatestDialog().findViewById(R.id.COMMon_dialogs_radioFilterRegion).performClick();
        assertEquals(0, list.getAdapter().getCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.COMMon_dialogs_radioFilterNone).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // A null view with position 0 is enough to pick the first listed province, which then
        // shows as the page name.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ardenmoor", ((TextView) view(R.id.page_name)).getText().toString());

        // A successful save returns to the country list, where the map's row is found by its name.
        click(R.id.button_save);
        assertNotNull(row("Ostmark"));
        Country saved = DatabaseQueries.findCategoryById(app(), mapId);
        assertEquals("L_TD01", saved.getProvinceCentral());
        // 200 is C8 in hex, so the colour picked earlier is stored as "#C80000".
        assertEquals("#C80000", saved.getCustomColor());
        // The flag is stored as kind;type;colours, here kind 1, type 2, and the two fields as
        // ARGB: white first, then the blue picked.
        assertEquals("1;2;#ffffffff;#FF0000FF", saved.getCustomFlag());
    }

    /**
     * Editing an applied map renames it and recolours it in place; the same database row carries
     * the new name afterwards.
     */
    @Test
    public void editAMap() throws Exception {
        start();
        Country map = newMap("Ostmark", "OM");

        edit("Ostmark");
        assertEquals("Ostmark", ((EditText) view(R.id.edit_name)).getText().toString());
        type(R.id.edit_name, "Westmark");
        pickColour(R.id.color, 0, 128, 0);
        click(R.id.button_save);

        assertTrue(shown() instanceof CountryListFragment);
        assertNotNull(row("Westmark"));
        // Read by the id from newMap, so the change was written to the existing row rather than to
        // a new one.
        assertEquals("Westmark", DatabaseQueries.findCategoryById(app(), map.getId()).getCustomName());
        edit("Westmark");
        assertEquals("Westmark", ((EditText) view(R.id.edit_name)).getText().toString());
        assertEquals(Color.rgb(0, 128, 0), ((ColorDrawable) view(R.id.color).getBackground()).getColor());
    }

    /**
     * An image file chosen through the system picker becomes the flag preview and is stored as the
     * map's flag file.
     */
    @Test
    public void useAnImageAsTheFlag() throws Exception {
        start();
        Country map = newMap("Ostmark", "OM");
        File file = new File(main.getCacheDir(), "flag.png");
        // A 60×40 PNG of one colour, so the centre pixel read later must be that colour whatever
        // scaling is applied.
        Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(0, 160, 80));
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        edit("Ostmark");
        flagType(7);
        click(R.id.canvas);
        // Clicking the canvas with flag type 7 starts an activity for a result that asks for any
        // image type.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The result is fed back as if the user had chosen the cached file, given by its file Uri.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(Color.rgb(0, 160, 80), previewPixel(0.5f, 0.5f));

        click(R.id.button_save);
        assertTrue(shown() instanceof CountryListFragment);
        // The stored flag bytes decode as a bitmap whose centre still has the image's colour.
        Bitmap stored = BitmapFactory.decodeByteArray(DatabaseQueries.findCategoryById(app(), map.getId()).getFlagFile(), 0,
                DatabaseQueries.findCategoryById(app(), map.getId()).getFlagFile().length);
        assertEquals(Color.rgb(0, 160, 80), stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2));
    }

    /**
     * Applying a new map creates its game, loads that game into the map loader's store with the
     * new country, and shows the map with its territories.
     */
    @Test
    public void applyAMap() throws Exception {
        start();
        edit(null);
        type(R.id.edit_name, "Ostmark");
        type(R.id.edit_code, "OM");
        flagType(1);
        MapFragment map = apply();

        Country country = DatabaseQueries.findItemByKey(app(), "Ostmark");
        assertNotNull(DatabaseQueries.findPageById(app(), country.getMaId()));
        assertEquals(country.getMaId(), app().getMapLoader().getStore().getGameId());
        assertNotNull(app().getMapLoader().getStore().findCountry(country.getCode()));
        assertNotNull(map.getView().findViewById(R.id.territories));
    }

    /**
     * Applying an already applied map opens at once with its central province, L_TD01 as set by
     * newMap, selected.
     */
    @Test
    public void applyingAMapWhoseGameIsLoadedShowsItsMapAtOnceOnItsCountry() throws Exception {
        start();
        newMap("Ostmark", "OM");
        edit("Ostmark");
        MapFragment map = apply();
        android.view.ViewGroup territories = map.getView().findViewById(R.id.territories);
        assertEquals(app().getMapLoader().getStore().findShape("L_TD01").getInfo().getId(),
                ((app.mapview.MapView) territories.getChildAt(0)).getSelectedPolygon());
    }

    /**
     * Each check of apply and save is met in turn; each error message is compared whole.
     */
    @Test
    public void nameCodeFlagAndProvincesAreChecked() throws Exception {
        start();
        newMap("Ostmark", "OM");
        edit(null);
        String[][] cases = {
                {"", "NM", "Missing value. " + main.getString(R.string.name)},
                {"Nordmark", "", "Missing value. " + main.getString(R.string.country_code)},
                {"Nordmark", "N", "Invalid value N. " + main.getString(R.string.country_code)},
                {"Nordmark", "NM", "Missing value. " + main.getString(R.string.flag_image)},
        };
        // No flag type is chosen here, so the first three cases fail on name or code, and only a
        // valid name and code reach the missing flag.
        for (String[] c : cases) {
            type(R.id.edit_name, c[0]);
            type(R.id.edit_code, c[1]);
            click(R.id.button_apply);
            assertEquals(c[2], error());
        }
        flagType(1);
        type(R.id.edit_name, "Ostmark");
        click(R.id.button_apply);
        // A name used by another map is refused.
        assertEquals("Already taken. " + main.getString(R.string.alert_exists_name), error());
        type(R.id.edit_name, "Nordmark");
        // "om" is refused against the "OM" of newMap, so codes are compared ignoring case.
        type(R.id.edit_code, "om");
        click(R.id.button_apply);
        assertEquals("Already taken. " + main.getString(R.string.alert_exists_code), error());
        type(R.id.edit_code, "NM");
        click(R.id.button_save);
        assertEquals("Missing value. " + main.getString(R.string.techs_total1), error());

        // A map keeps its own name and code, in any case.
        edit("Ostmark");
        // Changing only the case of a map's own name and code is accepted, and the save returns to
        // the list.
        type(R.id.edit_name, "OSTMARK");
        type(R.id.edit_code, "om");
        click(R.id.button_save);
        assertTrue(shown() instanceof CountryListFragment);
    }

    /**
     * buildFromArray(1, 5, …) makes kind 1, type 5 with red and green; setColorAt changes colour 1
     * to blue, and getData returns the new description, which load parses back. At 30×20 the
     * preview is red at (15, 5) and blue at (15, 15), so the colours lie in bands, top then
     * bottom. The PNG bytes decode to the same blue. A description that does not parse loads as
     * kind 0 and renders null.
     */
    @Test
    public void aFlagDescriptionBecomesABitmapAndBack() throws Exception {
        IconLoader loader = new IconLoader(app());
        String flag = loader.buildFromArray(1, 5, new String[]{"#ffff0000", "#ff00ff00"});
        loader.setColorAt(flag, 1, Color.BLUE);
        flag = loader.getData();
        loader.load(flag);
        assertEquals(1, loader.getKind());
        assertEquals(5, loader.getType());
        assertEquals(2, loader.getColorCount());
        assertEquals(Color.BLUE, loader.getColor(1));

        Bitmap bitmap = loader.renderPreview(flag, null, null, 30, 20);
        assertEquals(Color.RED, bitmap.getPixel(15, 5));
        assertEquals(Color.BLUE, bitmap.getPixel(15, 15));
        Bitmap back = BitmapFactory.decodeByteArray(loader.encodePng(bitmap), 0, loader.encodePng(bitmap).length);
        assertEquals(Color.BLUE, back.getPixel(15, 15));

        loader.load("no flag");
        assertEquals(0, loader.getKind());
        assertEquals(null, loader.renderPreview("no flag", null, null, 30, 20));
    }
}

