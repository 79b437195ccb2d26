/*
 * Fills a list of country rows, each showing a name, a code and a flag. getView binds a row and,
 * if the item has no flag yet and the list is not scrolling, asks loadImage to make one. A single
 * worker thread builds the bitmap and stores it on the item, then posts the item to a handler on
 * the main thread. The handler sets the image only if the row's ImageView is still tagged with the
 * position that asked for it.
 */
package eu.valriza.game.caltazo.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.gallery.image.IconLoader;
import app.gallery.image.MapIcon;
import app.util.AppUtils;
import app.util.DatabaseQueries;

import eu.valriza.game.caltazo.R;
import eu.valriza.game.caltazo.TMApplication;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Adapter for the country picker's rows (CountryItem), made like CountryListAdapter: flags load
 * on one background thread and come back through a handler tied to each row.
 */
public class CountrySelectorAdapter extends BaseAdapter {

    /**
     * Holds CountryItem objects; getView casts each one it reads.
     */
    private ArrayList items;
    private Context context;
    private TMApplication app;
    private LayoutInflater inflater;
    /**
     * The pool has one thread, so flags are built one at a time in the order they were asked for.
     */
    private ThreadPoolExecutor executor;
    private int layoutResId;
    /**
     * While true, getView asks for no loads, so rows without a flag stay blank until they are
     * bound again after scrolling stops.
     */
    private boolean scrolling = false;
    /**
     * Flag size in pixels, read from dimension resources once in the constructor.
     */
    private int flagWidth = 0, flagHeight = 0;

    public CountrySelectorAdapter(Context context, Activity activity, int layoutResId, ArrayList items) {
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.app = (TMApplication) activity.getApplication();
        this.flagWidth = context.getResources().getDimensionPixelSize(R.dimen.country_row_flag_width);
        this.flagHeight = context.getResources().getDimensionPixelSize(R.dimen.country_row_flag_height);
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        AppUtils.endThreadsWhenIdle(this.executor);
    }

    /**
     * Loads the item's flag in the background: a built-in country's (region 0) from its drawable
     * (index), a custom one's from the database, else from its flag description (alternate name).
     */
    public void loadImage(int index, ImageView image, final CountryItem item) {
        // Each request gets its own handler that carries the row position and the view, so the
        // result can be checked against what the view shows when it arrives.
        final Handler handler = new ImageLoadHandler(index, image);
        executor.execute(new Runnable() {
            public void run() {
                Bitmap b = null;
                try {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    // The pixel size is divided by density, for example 96 px at density 2 gives
                    // 48.
                    int width = (int) (flagWidth / metrics.density);
                    int height = (int) (flagHeight / metrics.density);
                    if (item.getRegion() != 0) {
                        b = DatabaseQueries.renderBitmap(app, item.getId(), width, height, true);
                        if (b == null) {
                            // Falls back to drawing the flag from its description when the
                            // database gives no bitmap.
                            b = new IconLoader(context).renderPreview(item.getAlternateName(), null, null, width, height);
                        }
                    } else {
                        MapIcon mapIcon = AppUtils.loadScaledBitmap(context.getResources(), item.getIndex(), 1,
                                width, height, "", true);
                        b = mapIcon.icon;
                    }
                    if (b != null) {
                        // The bitmap is cached on the item, so the next getView for it sets the
                        // flag directly without another load.
                        item.setThumbnail(new BitmapDrawable(context.getResources(), b));
                        item.setFlag(item.getThumbnail());
                        // A message is posted only when a bitmap was made; on failure the row
                        // keeps its empty image.
                        Message m = new Message();
                        m.obj = item;
                        handler.sendMessage(m);
                    }
                } catch (OutOfMemoryError e) {
                } catch (Exception ex) {
                }
            }
        });
    }

    public void setScrolling(boolean scroll) {
        scrolling = scroll;
    }

    public static class ImageLoadHandler extends Handler {
        private int index;
        private ImageView imageview;

        public ImageLoadHandler(int index, ImageView image) {
            // The handler is bound to the main looper, so handleMessage runs on the UI thread,
            // where the ImageView may be changed.
            super(Looper.getMainLooper());
            this.index = index;
            this.imageview = image;
        }

        @Override
        public void handleMessage(Message message) {
            try {
                // a row reused for another item drops the late result
                if ((Integer) imageview.getTag() == index) {
                    imageview.setImageDrawable(((CountryItem) message.obj).getFlag());
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {
            // A reused row carries its ViewHolder as its tag; a new row is inflated only when
            // there is none.
            ViewHolder holder = convertView == null ? null : (ViewHolder) convertView.getTag();
            CountryItem item = (CountryItem) items.get(position);
            if (holder == null) {
                vi = inflater.inflate(this.layoutResId, null);
                holder = new ViewHolder((ImageView) vi.findViewById(R.id.ivFlag),
                        (TextView) vi.findViewById(R.id.tvName), (TextView) vi.findViewById(R.id.tvAlternateName), item);
                vi.setTag(holder);
            }
            holder.country = item;
            holder.nameView.setText(item.getName());
            // The second text view shows the item's code, not its alternate name.
            holder.altNameView.setText(item.getCode());
            // This tag is what ImageLoadHandler checks. If the row at position 3 is reused for
            // position 10 before flag 3 arrives, the tag reads 10 and that late flag is dropped.
            holder.image.setTag(position);
            if (item.getFlag() != null) {
                holder.image.setImageDrawable(item.getFlag());
            } else {
                // The old flag is cleared first, so a reused row never shows the previous item's
                // flag while its own loads.
                holder.image.setImageDrawable(null);
                if (!scrolling) {
                    loadImage(position, holder.image, item);
                }
            }
        } catch (Exception e) {
        }
        return vi;
    }

    /**
     * Lets code that holds a row view reach the item it currently shows and its image view.
     */
    public class ViewHolder {
        private CountryItem country;
        private ImageView image;
        private TextView nameView;
        private TextView altNameView;

        private ViewHolder(ImageView image, TextView name, TextView altName, CountryItem item) {
            this.image = image;
            this.nameView = name;
            this.altNameView = altName;
            this.country = item;
        }

        public CountryItem getCountry() {
            return country;
        }

        public ImageView getImageView() {
            return image;
        }
    }
}
