package app.gallery;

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

import caltazo.database.Country;

import app.gallery.image.IconLoader;
import app.gallery.image.MapIcon;

import app.util.AppUtils;
import app.util.DatabaseQueries;
import app.util.ResourceUtils;

import eu.valriza.game.caltazo.R;
import eu.valriza.game.caltazo.TMApplication;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Shows a list of countries with their text and a flag image. Images not yet built are made off
 * the UI thread, and each row shows the placeholder until its image arrives.
 */
public class ImageLoadingAdapter extends BaseAdapter {

	private Context context;
	private int layoutRes;
	private ArrayList countries;
	private LayoutInflater inflater;	
	private ThreadPoolExecutor executor;
	private Drawable placeholder = null;
	/**
	 * Pixel sizes from the dimension resources. Decoding converts them to dp first.
	 */
	private int iconWidth = 0, iconHeight = 0, thumbWidth = 0, thumbHeight = 0;
	/**
	 * Read only while a row is being bound. Turning it off does not load rows already on screen;
	 * they load when they are bound again.
	 */
	public boolean scrolling = false;
	
	private TMApplication app;
    
	public class CountryHolder {
	    public ImageView imageView;
	    public TextView nameView;
	    public TextView subtitleView;
	    public TextView descriptionView;
	    public TextView visitsView;
	    public Country country;
	 
	    private CountryHolder(ImageView imageView, TextView nameView, TextView subtitleView, TextView descriptionView, TextView visitsView, Country country){
	        this.imageView = imageView;
	        this.nameView = nameView;
	        this.subtitleView = subtitleView;
	        this.descriptionView = descriptionView;
	        this.visitsView = visitsView;
	        this.country = country;
	    }
	}
	
	public ImageLoadingAdapter(Context context, Activity activity, int layoutRes, ArrayList countries){
		
		// Store content
		this.context = context;
		// The list is kept as given, not copied. The background loader reads it and writes
		// drawables into its items.
		this.countries = countries;
		this.layoutRes = layoutRes;

		// Initialize layout inflator
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		
		// Determine appropriate image size to load
		iconWidth = context.getResources().getDimensionPixelSize(R.dimen.card_image_width);
		iconHeight = context.getResources().getDimensionPixelSize(R.dimen.card_image_height);
		thumbWidth = context.getResources().getDimensionPixelSize(R.dimen.list_thumb_width);
		thumbHeight = context.getResources().getDimensionPixelSize(R.dimen.list_thumb_height);
		
		// Store application object
		app = (TMApplication) activity.getApplication();
		
		// Initialize thumbnail loading executor
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		// A single worker thread, so loads run one at a time in the order getView queued them, and
		// no two loads write countries at the same time.
		AppUtils.endThreadsWhenIdle(executor);
		
		// Create placeholder image
		placeholder = createPlaceholder();
	}
	
	/**
	 * Reads thumbWidth and thumbHeight, so the constructor must read the sizes first. Any failure,
	 * including running out of memory, returns null, and rows then show no image until their load
	 * finishes.
	 */
	private Drawable createPlaceholder(){	
		BitmapDrawable bd = null;
		
		// Retrieve resources
		try{
			
			// Attempt to create image
			MapIcon mapIcon = null;
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				
			// Prepare image loading parameters
			int sampleSize = 1;
			// Pixels become dp by dividing by the density, and the cast truncates: 100 px at
			// density 1.5 gives 66.
			int width = (int) (thumbWidth / metrics.density);
			int height = (int) (thumbHeight / metrics.density);
			
			// Decode map icon, several iterations may be executed
			String msg = "";
			mapIcon = AppUtils.loadScaledBitmap(context.getResources(), R.drawable.flag_rectangular_unknown, sampleSize, width, height, msg, true);
			Bitmap bitmap = mapIcon.icon;
			bd = new BitmapDrawable(context.getResources(), bitmap);
			
		} catch (OutOfMemoryError | Exception e) {}
		
		return bd;		
	}
	
	@Override
	public int getCount() {
		// The list must not be null. Its size is read on every call, so added or removed countries
		// count as soon as the adapter is asked again.
		return countries.size();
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
		
		ImageView imageView = null;
		TextView nameView = null, subtitleView = null, descriptionView = null, visitsView = null;
		// Stays the recycled view unless the branch below inflates a new one.
		View view = convertView;
		
		// A failure while binding is printed, and the view is returned as far as it was bound.
		try{
			// Retrieve holder from view
	    	CountryHolder holder = null;
	        if (convertView != null){ 
	            holder = (CountryHolder) convertView.getTag(); 
	        }
	        
	        // Reuse the holder's views only when it belongs to a different country
	        Country country = (Country) countries.get(position);
	        // Holder views are reused only when the country code differs from the one the holder
	        // was built for. A matching code, or no holder, leads to a fresh inflate.
	        if (holder != null && !country.getCode().equals(holder.country.getCode())){
	            imageView = holder.imageView;
	            nameView = holder.nameView;
	            subtitleView = holder.subtitleView;
	            descriptionView = holder.descriptionView;
	            visitsView = holder.visitsView;
	            view = convertView;
	        } else {
	        	// With no parent given, the layout parameters on the layout's root element are not
	        	// applied.
	        	view = inflater.inflate(layoutRes, null);
	        	imageView = (ImageView) view.findViewById(R.id.country_image);
	        	nameView = (TextView) view.findViewById(R.id.item_name);
	        	subtitleView = (TextView) view.findViewById(R.id.item_subtitle);
	        	descriptionView = (TextView) view.findViewById(R.id.item_description);
	        	visitsView = (TextView) view.findViewById(R.id.item_visits);
	        	// The holder records the country the row was built for, and the reuse check
	        	// compares against that.
	        	view.setTag(new CountryHolder(imageView, nameView, subtitleView, descriptionView, visitsView, country));
	        }
	        
	        // Store information for the title view
	        if (country != null){
	        	String defaultName = country.getImageName();
	        	subtitleView.setText(defaultName);
	        	// An empty chosen name falls back to the country code, so the row never shows a
	        	// blank subtitle.
	        	if (defaultName.equals("")){
	        		subtitleView.setText(country.getCode());
	        	}
		        subtitleView.setTag(position);
		        
		        // Store information for the subtitle (description) view
		        descriptionView.setText(country.getShortName());
		        if (country.getShortName().equals("")){
		        	descriptionView.setText(country.getCode());
		        }
		        descriptionView.setTag(position);
		        
		        // Store information for the name view
		        if (!country.getDisplayName().equals("")){
		        	nameView.setText(country.getDisplayName());
		        } else {
		        	// Cleared so a reused row does not keep the previous country's name.
		        	nameView.setText("");
		        }
		        nameView.setTag(position);
		        
		        // Store information for the visits view
		        if (country.getContinent() > 0){
		        	visitsView.setText(ResourceUtils.getFlagLabel(context, country.getContinent()));
		        } else {
		        	// Only a continent above 0 gets a label. Clearing the text keeps a reused row
		        	// from showing the old one.
		        	visitsView.setText("");
		        }
		        visitsView.setTag(position);
		        
		        // Store information for the image view
		        if (country.getFlagDrawable() != null && country.getFlagDrawableAlt() != null){
		        	// Cached images are used only when both the icon and the thumbnail exist, and
		        	// the thumbnail wins. A country whose thumbnail did not decode, or was dropped
		        	// under low memory, is loaded again each time it is bound.
		        	Drawable drawable = (country.getFlagDrawableAlt() != null) ? country.getFlagDrawableAlt() : (country.getFlagDrawable() != null) ? country.getFlagDrawable() : placeholder;
		        	imageView.setImageDrawable(drawable);
		        } else {
			        try{
			        	// The placeholder goes in first so a reused row never shows the previous
			        	// country's flag while the new one loads.
			        	imageView.setImageDrawable(placeholder);
			        	// While scrolling, no load is queued and the placeholder stays until the
			        	// row is bound again.
			        	if (!scrolling){
					        loadImageAsync(position, imageView, country);
			        	} else {
				        	imageView.setImageDrawable(placeholder);
			        	}
			        } catch (Exception e) {}
		        }
		        // The tag is set after any load is queued. Both happen on the same thread before
		        // the handler can run, so CountryUpdateHandler always sees the current position.
		        imageView.setTag(position);
	        }
		} catch (Exception e) {
        	e.printStackTrace();
        }
		
		return view;
	}	
	
	/**
	 * Builds the icon and the thumbnail on a single background thread. Type 0 countries are decoded
	 * from their flag drawable. Other entries are rendered from the database, with a text icon
	 * as the fallback. The view is notified when either bitmap exists.
	 */
	public void loadImageAsync(final int position, ImageView imageView, final Country country) {
        // Create the handler that applies the loaded drawables
		final Handler updateHandler = new CountryUpdateHandler(position, imageView);       
        
		// Create task instance for thumbnail loading
		final Runnable loadImage = new Runnable() {

			@Override
			public void run() {
		    	// Attempt to decode image
        		Bitmap iconBitmap = null;
        		Bitmap thumbBitmap = null;
		    	// Any error, including running out of memory, skips the remaining steps. The
		    	// message below still goes out if either bitmap was already made.
		    	try{
		    		// Initialize loader
		    		IconLoader loader = null;
        		
		    		// Determine size of icon and thumbnail to be loaded
		    		boolean scaled = true;
					DisplayMetrics metrics = context.getResources().getDisplayMetrics();
					// Example: 120 px at density 3.0 gives a 40 dp request.
					int iconWidthDP = (int) (iconWidth / metrics.density);
					int iconHeightDP = (int) (iconHeight / metrics.density);
					int thumbWidthDP = (int) (thumbWidth / metrics.density);
					int thumbHeightDP = (int) (thumbHeight / metrics.density);
					
					// Decides whether alternate drawables of other items are cleared
					boolean memoryLow = AppUtils.isMemoryLow();
		    		
		    		// Attempt to load icon; type 0 countries are decoded from bundled resources
		        	if (country.getType() == 0){
		        		MapIcon mapIcon = AppUtils.loadScaledBitmap(context.getResources(), AppUtils.getDrawableId(context, country.getResDrawFlagName()), 1, iconWidthDP, iconHeightDP, "", scaled);
		        		if (mapIcon != null){
		        			iconBitmap = mapIcon.icon;
		        		}
		        	} else {
		            	// Create loader and attempt to load icon
		        		loader = new IconLoader(context);
		        		// The stored picture comes first. Only when that gives nothing is the flag
		        		// drawn from its description.
		        		iconBitmap = DatabaseQueries.renderBitmap(app, country.getId(), iconWidthDP, iconHeightDP, scaled);
		         		if (iconBitmap == null){
		         			// The loader exists only on this branch. The thumbnail fallback below
		         			// relies on the same type check, so the loader is never null there.
		         			iconBitmap = loader.renderPreview(country.getCustomFlag(), null, null, iconWidthDP, iconHeightDP);
		         		}
		        	}
		        	
		        	// Attempt to load thumbnail
		        	if (country.getType() == 0){
		        		MapIcon mapIcon = AppUtils.loadScaledBitmap(context.getResources(), AppUtils.getDrawableId(context, country.getResDrawFlagName()), 1, thumbWidthDP, thumbHeightDP, "", scaled);
		        		if (mapIcon != null){
		        			thumbBitmap = mapIcon.icon;
		        		}
		        	} else {
		         		thumbBitmap = DatabaseQueries.renderBitmap(app, country.getId(), thumbWidthDP, thumbHeightDP, scaled);
		         		if (thumbBitmap == null){
		         			thumbBitmap = loader.renderPreview(country.getCustomFlag(), null, null, thumbWidthDP, thumbHeightDP);
		         		}			        		
		        	}
	        		
		        	// memoryLow was taken before decoding. The loop checks again at each step and
		        	// stops once memory is no longer low, so only as many thumbnails are dropped
		        	// as needed.
		        	if (memoryLow){
	        			// Clear alternate drawable for other items
	        			for (int i = 0; i < countries.size() && AppUtils.isMemoryLow(); i++){
	        				// Compared by identity, so only this very object is spared.
	        				Country curCountry = (Country) countries.get(i);
	        				// Only other entries lose their thumbnail. The current country keeps
	        				// both drawables, and rows that were cleared load again when they are
	        				// next shown.
	        				if (curCountry != country && curCountry.getFlagDrawableAlt() != null){
	        					curCountry.setFlagDrawableAlt(null);
	        				}
	        			}
		        	}
	        			
	        		// Assign drawables
	        		BitmapDrawable bd = new BitmapDrawable(context.getResources(), iconBitmap);
	        		// The alternate is set only for a thumbnail that decoded, so CountryUpdateHandler
	        		// falls back to the icon when it did not.
	        		country.setFlagDrawable(bd);
	        		
	        		bd = new BitmapDrawable(context.getResources(), thumbBitmap);	    	        		
	        		country.setFlagDrawableAlt(thumbBitmap != null ? bd : null);
        		} catch (OutOfMemoryError | Exception e) {}
	            
	            // Ensure that a valid bitmap exists
	            if (iconBitmap != null || thumbBitmap != null){
		        	if (country != null){
						try
						{
							// Notify update handler that an image has been loaded
							Message msg = new Message();
							msg.obj = country;
							// The handler was created on the thread that called loadImageAsync,
							// the UI thread when called from getView. Its handleMessage therefore
							// runs there, not on the worker.
							updateHandler.sendMessage(msg);
						} catch (Exception e) {}
		            }
	            }
			}
		};
		
		// Execute this task
	    executor.execute(loadImage);
	}
	
	/**
	 * Applies the thumbnail, or else the icon, only if the view's tag still matches the requested
	 * position. This keeps late results off recycled rows.
	 */
	public static class CountryUpdateHandler extends Handler
	{
		/**
		 * The row position this load was requested for, compared against the view's tag when the
		 * result arrives.
		 */
		private int position;
	    private ImageView imageView;
		
		public CountryUpdateHandler(int position, ImageView imageView)
		{
			this.position = position;
			this.imageView = imageView;
		}		
		
	    public void handleMessage (Message msg)
	    {        	
	    	// Attempt to update the image view with the loaded bitmap
	    	try
	    	{	    		
	    		// Ensure this is up-to-date
		    	int imageViewPosition = (Integer) imageView.getTag();
	    		// A view with no tag fails the unboxing above and is left unchanged.
	    		if (imageViewPosition != position){ return; }	    		
	    		if (msg.obj != null)
	    		{
	    			Country country = (Country) msg.obj;
					// The thumbnail wins over the icon, matching the choice in getView.
					if (country.getFlagDrawableAlt() != null){
						imageView.setImageDrawable(country.getFlagDrawableAlt());
					} else if (country.getFlagDrawable() != null){
						imageView.setImageDrawable(country.getFlagDrawable());
					}
	    		}
	    	} catch (Exception e) {}
	    }
	}	
}
