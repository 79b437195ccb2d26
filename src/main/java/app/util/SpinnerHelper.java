/*
 * Fills a Spinner from a fixed-size array of key/label items. The constructor sizes the array,
 * setItem fills slots by index, and selectById installs a new ArrayAdapter and selects an item.
 * Every slot must be filled before selectById, since it reads each item's key. The spinner shows
 * each item's title through toString, and the getters read the key or title of the current
 * selection.
 */
package app.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import eu.valriza.game.caltazo.R;

public class SpinnerHelper {

    private SpinnerItem[] items = null;
    private Spinner spinner;
    private Context context;

    /**
     * The array is sized once here. setItem with an index outside 0..n_items-1 throws.
     */
    public SpinnerHelper(Context c, Spinner s, int n_items) {
        this.context = c;
        this.spinner = s;
        this.items = new SpinnerItem[n_items];
    }

    public void setItem(int idx, String key, String label) {
        final SpinnerItem item = new SpinnerItem(key, label);
        this.items[idx] = item;
    }

    public String getSelectedTitle() {
        // The cast relies on the adapter holding SpinnerItem objects, which selectById guarantees.
        // With no selection, "" is returned.
        final SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
        return (item != null ? item.getTitle() : "");
    }

    public String getSelectedKey() {
        final SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
        return (item != null ? item.getKey() : "");
    }

    public SpinnerItem[] getItems() {
        return this.items;
    }

    /**
     * Keys are parsed with AppUtils.toLong, and the first matching item is selected. If none
     * matches, index 0 is selected. Each call creates and installs a fresh adapter over the
     * current items.
     */
    public void selectById(long id) {
        int select_index = 0;
        for (int k = 0; k < this.items.length; k++) {
            long item_id = AppUtils.toLong(this.items[k].key);
            if (id == item_id) {
                select_index = k;
                break;
            }
        }
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(
                this.context,
                R.layout.spinner_item,
                this.items);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(select_index);
    }

    /**
     * Immutable key/label pair. toString returns the label, which ArrayAdapter displays in the
     * spinner rows.
     */
    public static class SpinnerItem {

        final String title;
        final String key;

        SpinnerItem(String k, String label) {
            this.key = k;
            this.title = label;
        }

        public String getTitle() {
            return this.title;
        }

        public String getKey() {
            return this.key;
        }

        @Override
        public String toString() {
            return this.title;
        }
    }
}
