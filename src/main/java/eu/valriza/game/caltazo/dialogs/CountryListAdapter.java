/*
 * Binds a list of place entries to row views, filling each row's name, region text and image, and
 * loads missing images off the main thread. getView reuses a row through its ViewHolder or
 * inflates a new one. It then shows the stored icon when both icon and flag are present, shows the
 * placeholder while scrolling, or otherwise hands the row to loadImage. loadImage queues a worker
 * on a single-thread executor that renders two sizes, stores them on the entry and messages an
 * ImageLoadHandler, which sets the image only if the ImageView still carries the requested
 * position as its tag.
 */
package eu.valriza.game.caltazo.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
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

public class CountryListAdapter extends BaseAdapter {

    /**
     * Shared with the creator; entries are read by position and cast to PlaceItem, and the
     * low-memory pass in loadImage walks this list from the worker thread.
     */
    private ArrayList items;
    private Context context;
    private Activity activity;
    private TMApplication app;
    private LayoutInflater inflater;
    /**
     * Built with a fixed pool of one thread, so image loads run one at a time in the order getView
     * queued them.
     */
    private ThreadPoolExecutor executor;
    private int layoutResId;

    private boolean scrolling = false;
    private Drawable placeholder = null;
    /**
     * The primary size comes from the flag dimensions and sizes both the placeholder and the
     * bitmap stored as the icon; the secondary size comes from the icon dimensions and sizes the
     * bitmap stored as the flag.
     */
    private int primaryWidth = 0, primaryHeight = 0, secondaryWidth = 0, secondaryHeight = 0;
  
    public CountryListAdapter(Context context, Activity activity, int layoutResId, ArrayList items) {
        this.context = context;
        this.activity = activity;
        this.items = items;
        this.layoutResId = layoutResId;
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.app = (TMApplication) activity.getApplication();
        this.primaryWidth = this.context.getResources().getDimensionPixelSize(R.dimen.gallery_icon_flag_width);
      	this.primaryHeight = this.context.getResources().getDimensionPixelSize(R.dimen.gallery_icon_flag_height);
      	this.secondaryWidth = this.context.getResources().getDimensionPixelSize(R.dimen.gallery_icon_width);
      	this.secondaryHeight = this.context.getResources().getDimensionPixelSize(R.dimen.gallery_icon_height);
      	this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
      	AppUtils.endThreadsWhenIdle(this.executor);
      	this.placeholder = createPlaceholder();
    }

    /**
     * Scales the place_flag resource to the primary size and wraps it as a drawable. It returns
     * null when loading fails or memory runs out, and in that case setImageDrawable(placeholder)
     * clears the row image.
     */
    private Drawable createPlaceholder( ) {
	    BitmapDrawable p = null;
	    try {		
    		//compute pixel sizes based on density
    		DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
    		// Dividing the pixel size by density gives the size in density-independent units that
    		// loadScaledBitmap receives; for example, 96 px at density 2.0 becomes 48.
    		int targetWidth = (int) (this.primaryWidth / displayMetrics.density); 
    		int targetHeight = (int) (this.primaryHeight / displayMetrics.density); 
    		MapIcon mapIcon = AppUtils.loadScaledBitmap(this.context.getResources(), R.drawable.place_flag, 1, 
    		targetWidth, targetHeight, "", true);
    		Bitmap b = mapIcon.icon;
    		p = new BitmapDrawable(this.context.getResources(), b);
	    }
	    catch (OutOfMemoryError e) {
	    	// no placeholder then
	    } catch (Exception ex) {
		    // no placeholder then
	    }
	    return p;
   }	
    

    /**
     * The ImageLoadHandler created here binds to the calling thread's Looper, so this must be
     * called on a thread that has one, normally the main thread from getView; handleMessage then
     * runs on that thread.
     */
    public void loadImage(int index, ImageView image, final PlaceItem i) {
    	
    	final Handler handler = new ImageLoadHandler(index, image);
    	// load both images in the background
        Runnable worker = new Runnable() {
            public void run() {  
                Bitmap b1 = null;
                Bitmap b2 = null;
                try {
                	// prepare the size parameters of flags and icons based on density
                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        	        int targetWidth1 = (int) (primaryWidth / displayMetrics.density); 
        	        int targetHeight1 = (int) (primaryHeight / displayMetrics.density); 
        	        int targetWidth2 = (int) (secondaryWidth / displayMetrics.density); 
        	        int targetHeight2 = (int) (secondaryHeight / displayMetrics.density);
                    // when memory is low the flags of the other items are dropped below
                	boolean freeMemory = AppUtils.isMemoryLow();
                    // Entries with a non-zero kind are rendered by code through DatabaseQueries,
                    // falling back to renderPreview of the description when that returns null.
                    // Kind 0 entries pass getCategory() as the drawable resource id to
                    // loadScaledBitmap.
                    if (i.getKind() != 0) {
                        // load from local storage, falling back to the item's image source
                    	IconLoader iconLoader = new IconLoader(context);
                        b1 = DatabaseQueries.renderBitmap(app, i.getCode(), targetWidth1, targetHeight1, true /* use memory cache */);
                        if (b1 == null) {
                        	b1 = iconLoader.renderPreview(i.getDescription(), null, null, targetWidth1, targetHeight1);
                        }
                        // same image in the secondary size
                        b2 = DatabaseQueries.renderBitmap(app, i.getCode(), targetWidth2, targetHeight2, true /* use memory cache */);
                        if (b2 == null) {
                           	b2 = iconLoader.renderPreview(i.getDescription(), null, null, targetWidth2, targetHeight2);	
                        }                        
                    }
                    // load the item's icon resource in both sizes
                    else {
                        	MapIcon mapIcon = AppUtils.loadScaledBitmap(context.getResources(), i.getCategory(), 1, 
                        		targetWidth1, targetHeight1, "", true);
                        	if (mapIcon != null) b1 = mapIcon.icon;
                        	mapIcon = AppUtils.loadScaledBitmap(context.getResources(), i.getCategory(), 1, 
            	        		targetWidth2, targetHeight2, "", true);
                        	if (mapIcon != null) b2 = mapIcon.icon;
                    }
                	// in case of low memory 
                    // drop the flags of all items but the current one
                	if (freeMemory) {
                		PlaceItem other;
                		// Clears other entries' flags only while isMemoryLow still reports true,
                		// so the pass stops as soon as enough memory is free; the entry being
                		// loaded is skipped.
                		for (int k=0; ((k < items.size())&&(AppUtils.isMemoryLow())); k++) {
                			other = (PlaceItem) items.get(k);
                			if ((other != i)&&(other.getFlag() != null)) other.setFlag(null);
                		}
                	}
                    // store the bitmaps as drawables in the item; one that did not load is left
                    // unset, so the row loads it again
                    BitmapDrawable d1 = new BitmapDrawable(context.getResources(), b1);
                    // b1 (primary size) becomes the icon and b2 (secondary size) the flag; getView
                    // treats a row as loaded only when both are set.
                    if (b1 != null) i.setIcon(d1);
                    BitmapDrawable d2 = new BitmapDrawable(context.getResources(), b2);
                    if (b2 != null) i.setFlag(d2);
                }
           	catch (OutOfMemoryError e) {
           	} 
               	catch (Exception ex) {
           	}
    			// Errors above are swallowed. The handler is notified when at least one bitmap
    			// loaded, and the message carries the entry rather than the bitmaps because they
    			// are already stored on it.
    			if ((b1 != null)||(b2 != null)) {
                    // sends the message to the handler
                    try {
                    	Message m = new Message();
                        m.obj = i;
                        handler.sendMessage(m);
                    }
                    catch (Exception e) {
                    	
                    }
    			}
            }
        };
        executor.execute(worker);
    }
    
    /**
     * While true, getView shows the placeholder for unloaded rows instead of queuing loads.
     * Clearing the flag reloads nothing by itself; a later getView call does.
     */
    public void setScrolling(boolean scroll) {
            scrolling = scroll;
    }
    
    /**
     * Static, so it keeps only the target view and position, not the adapter.
     */
    public static class ImageLoadHandler extends Handler {
        private int index;
        private ImageView imageview;

        public ImageLoadHandler(int ind, ImageView img) {
                index = ind;
                imageview = img;
        }

        @Override
        public void handleMessage(Message message) {
            try {
                // if it's not the same then do nothing
                // the view has been reused for another row
            	int tag = (Integer) imageview.getTag(); 
                // The tag is the position set at the end of getView. A null or non-Integer tag
                // throws here and is swallowed, which leaves the image unchanged.
                if (tag != index)
                        return;
                PlaceItem i = null;
                if (message.obj != null) {
                        i = (PlaceItem) message.obj;
                        // The icon (the primary size) is preferred over the flag, as in getView.
                        if (i.getIcon() != null) {
                        	imageview.setImageDrawable(i.getIcon());
                        }
                        else if (i.getFlag() != null) {
                        	imageview.setImageDrawable(i.getFlag());
                        }
                }
            } catch (Exception e) {
            }
        }
    }    

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for every position, and getItemId returns 0, so row data is read from the
     * constructor's list instead.
     */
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
		View vi=convertView;
    	try {
            ViewHolder holder = null;
            if(convertView != null) {
                    holder=(ViewHolder)vi.getTag();
            }
            PlaceItem i = (PlaceItem) items.get(position);
            ImageView image = null;
            TextView name = null;
            TextView alternateName = null;
            // A recycled row is reused only if its ViewHolder was built for an entry with the same
            // search text; otherwise a fresh row is inflated, so recycling pays off only for rows
            // with equal text.
            if(holder == null || (holder != null && !i.getSearchText().equals(holder.getCountry().getSearchText()))) {
            		// load a new item
            		vi = inflater.inflate(this.layoutResId, null);
                    image=(ImageView)vi.findViewById(R.id.ivFlag);
        		    name=(TextView)vi.findViewById(R.id.tvName);
        		    alternateName=(TextView)vi.findViewById(R.id.tvAlternateName);
        		    // Cache views in tag for later reuse
                    vi.setTag(new ViewHolder(image, name, alternateName, i));
            }
            else {
            		image = holder.getImageView();
            		name = holder.getNameView();
            		alternateName = holder.getAltNameView();
            }
            if(i != null) {
                    name.setText(i.getSearchText());
                    name.setTag(position);
                    alternateName.setText(i.getRegion());
                    alternateName.setTag(position);
                    // The image is set directly only when both icon and flag exist, and then the
                    // icon is shown. An entry missing either one is queued for loading, or shows
                    // the placeholder while scrolling.
                    if((i.getIcon() != null)&&(i.getFlag() != null)) {
                    	image.setImageDrawable(i.getIcon() != null ? i.getIcon() : 
                    		   i.getFlag() != null ? i.getFlag() : this.placeholder);
                    }
                    else {
                            try {
                                    if (scrolling == false){
                                            loadImage(position, image, i);
                                    } else {
                                        	image.setImageDrawable(this.placeholder);
                                    }
                            }
                            catch(Exception e){
                            }
                    }
                    // Set after loadImage is called, but on the main thread the load's message
                    // cannot be handled until getView returns, so ImageLoadHandler's position
                    // check sees this value.
                    image.setTag(position);
            }
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        return vi;	
	}
        /**
         * Row cache kept in the row view's tag. Besides the child views it records the entry the
         * row was inflated for, which getView compares by search text before reusing the row.
         */
        public class ViewHolder {
                private PlaceItem country;
                private ImageView image;
                private TextView nameView;
                private TextView altNameView;
                private ViewHolder(ImageView img, TextView nam, TextView altnam, PlaceItem i){
                        this.image = img;
                        this.nameView = nam;
                        this.altNameView = altnam;
                        this.country = i;
                }

                public PlaceItem getCountry() {
                        return country;
                }

                public ImageView getImageView() {
                        return image;
                }

                public TextView getAltNameView() {
                    return altNameView;
                }

                public TextView getNameView() {
                    return nameView;
                }
        }    
}
