/*
 * Backs a grid of ProvinceMarker items: getView fills each cell with the marker's title string and
 * cached drawable, queues a background decode when no drawable is cached yet, and attaches a touch
 * listener that turns a short, still tap into a message for the supplied handler. Decoding runs
 * through loadThumbnailAsync, decodeWithRetry, decodeResource and calculateSampleSize on one
 * worker thread. The result is stored on the marker and passed to an UpdateHandler, which applies
 * it only if the view still shows the same position.
 */
package app.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.gallery.image.MapIcon;
import app.gallery.image.ProvinceMarker;

import app.util.AppUtils;
import app.util.DateUtils;

import eu.valriza.game.caltazo.R;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class GalleryGridAdapter extends BaseAdapter{
	
	private Context context;
	private int layoutRes;
	/**
	 * Raw list whose elements must be ProvinceMarker instances, since getView and the touch
	 * listener both cast to that type.
	 */
	private ArrayList items;
	private Resources resources;
	private Handler handler = null;
	private LayoutInflater inflater; 
	/**
	 * A fixed pool of one thread, so thumbnail decodes run one at a time in the order getView
	 * queued them.
	 */
	private ThreadPoolExecutor executor;

	/**
	 * When true, getView queues no decodes, so cells without a cached drawable stay empty until a
	 * later getView call runs with paused false.
	 */
	public boolean paused = false;
	/**
	 * A tap counts as a click only if ACTION_UP comes within 400 ms of ACTION_DOWN and the finger
	 * moved less than 10 px on each axis.
	 */
	private final int clickTimeoutMs = 400, touchSlop = 10;
	/**
	 * Down time and point are shared by every TouchListener of this adapter, so each ACTION_UP is
	 * measured against the most recent ACTION_DOWN on any cell.
	 */
	PointF lastTouchPoint = new PointF();
	private long lastTouchTime;
	
	public GalleryGridAdapter(Context context, int layoutRes, ArrayList items, Handler handler){
		this.context = context;
		this.layoutRes = layoutRes;
		this.items = items;
		resources = context.getResources();
		this.handler = handler;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Initialize thumbnail loading executor
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		AppUtils.endThreadsWhenIdle(executor);
	}
	
	/**
	 * Only message type 1 carries the marker in obj; other types send just the two integer
	 * arguments.
	 */
	private void postMessage(int what, int arg1, int arg2, ProvinceMarker marker) {		
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		if (what == 1){
			msg.obj = marker;
		}
        handler.sendMessage(msg);	
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Items are read by position straight from the items list, so this adapter exposes no item
		// object and a constant id.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageHolder holder = null;
		View view = convertView;
		
		try{
			// Retrieve holder from view
			if (convertView != null){
				holder = (ImageHolder)convertView.getTag();
			}
	
			// A wrong element type or an out-of-range position is caught below, and the method
			// then returns convertView unchanged, or null when there was none.
			ProvinceMarker photo = (ProvinceMarker) items.get(position);
			// A view without a holder tag is inflated fresh; the holder keeps the marker it was
			// built for, but its views are refilled below on every call.
			if (holder == null){
				view = inflater.inflate(layoutRes, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.item_image);
				imageView.setTag(position);
	
				TextView titleView = (TextView) view.findViewById(R.id.item_title);
				titleView.setTag(position);
				holder = new ImageHolder(imageView, titleView, false, photo);
				view.setTag(holder);
			}

			// Load image asynchronously
	        if (photo.drawable == null && !paused) {
	        	// Once the background task stores a drawable on the marker, later calls skip the
	        	// decode and show the cached drawable directly.
	        	try{
	        		loadThumbnailAsync(position, holder.imageView, photo);
    			} catch (OutOfMemoryError | Exception ignored) {}
	        }
	        
			// Set image view information
			holder.imageView.setTag(position);
			// This may be null while the decode is pending; the UpdateHandler sets the bitmap
			// later if the cell still shows this position.
			holder.imageView.setImageDrawable(photo.drawable);
			// A new listener is attached on every call and replaces the previous one.
			holder.imageView.setOnTouchListener(new TouchListener());			
			
			// Set title information
			holder.titleView.setTag(position);
			holder.titleView.setText(context.getResources().getString(photo.titleRes));
		} catch (OutOfMemoryError | Exception e) {
        	e.printStackTrace();
        }
		
		return view;
	}

	public class ImageHolder {
	    public ImageView imageView;
	    public TextView titleView;	    
	    public ProvinceMarker photo;
	 
	    public ImageHolder(ImageView imageView, TextView titleView, Boolean selected, ProvinceMarker photo){
	        this.imageView = imageView;
	        this.titleView = titleView;	        
	        this.photo = photo;
	    }
	}
	
	/**
	 * Returns false for every event, so the view's own touch handling still runs. ACTION_DOWN
	 * records the time and point and starts the shrink animation. ACTION_UP clears the animation
	 * and, for a quick still tap, performs a click and posts message 1. ACTION_CANCEL only clears
	 * the animation.
	 */
	public class TouchListener implements View.OnTouchListener {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	
	    	try{
		    	// Get touch coordinates
		    	PointF p = new PointF(event.getX(), event.getY());
		    	
		    	Animation shrinkAnimation = null;
		    	switch(event.getAction())
		    	{
		    		case MotionEvent.ACTION_UP:
		    			// Get elapsed time and displacement
		    			long elapsedTime = DateUtils.currentTimeMillis() - lastTouchTime;
		    			int xDist = (int) Math.abs(p.x - lastTouchPoint.x);
		    			int yDist = (int) Math.abs(p.y - lastTouchPoint.y);
		    	    	try{ v.clearAnimation(); } catch (Exception e) {}
		    			// For example, a press at (100,100) released 250 ms later at (106,103) is
		    			// a click; a release at (112,100) is not, because 12 is not below 10.
		    			if (elapsedTime < clickTimeoutMs && xDist < touchSlop && yDist < touchSlop) {
		    				v.performClick();
							// The tag is the position integer set in getView; a missing tag fails
							// the unboxing, and the surrounding catch absorbs the error.
							int position = (int) v.getTag();
							ProvinceMarker m = (ProvinceMarker) items.get(position);
				    		postMessage(1, position, 0, m);
		    			}
		    			break;
		    		case MotionEvent.ACTION_DOWN:
		    			// Store time and touch point
		    			lastTouchTime = DateUtils.currentTimeMillis();
		    			lastTouchPoint.set(p);
		    			
		    	        shrinkAnimation = AnimationUtils.loadAnimation(context, R.anim.shrink_twice);
		    	    	try{ v.clearAnimation(); } catch (Exception e) {}
		    	        v.startAnimation(shrinkAnimation);		    			
		    			break;
		    		case MotionEvent.ACTION_CANCEL:
		    			// Clear animation
		    			if (v != null){
		    				v.clearAnimation();
		    			}
		    	}
			} catch (Exception e) {}

	        return false;
	    }
	}
	
	/**
	 * Doubles the sample size while both halved dimensions, read from a bounds-only decode, stay
	 * above the request, and returns 1 when the image already fits. For example, a 1000x800 image
	 * with 100x100 requested has halves of 500 and 400: the loop passes at 1 and 2, and at 4 the
	 * height half of 100 is not above 100, so 4 is returned.
	 */
	public int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Initialize sample size
	    int sampleSize = 1;

	    // Retrieve image dimensions
	    final int imageHeight = options.outHeight;
	    final int imageWidth = options.outWidth;

	    // Calculate sample size
	    if (imageHeight > reqHeight || imageWidth > reqWidth)
	    {
	        final int halfHeight = imageHeight / 2;
	        final int halfWidth = imageWidth / 2;
	        while ((halfHeight / sampleSize) > reqHeight && (halfWidth / sampleSize) > reqWidth)
	        {
	            sampleSize *= 2;
	        }
	    }
	 
	    return sampleSize;
	}
	
	/**
	 * Tries up to four decodes and divides the target width and height by a growing divisor after
	 * each OutOfMemoryError; any other exception ends the loop at once. Each retry uses 2 ×
	 * initialSampleSize × retry count, so with an initial value of 1 the divisors are 1, 2, 4 and
	 * 6. On success the icon and the divisor used are stored in the returned MapIcon.
	 */
	public MapIcon decodeWithRetry(Resources res, int resourceId, int initialSampleSize, int width, int height, String msg)
	{
    	// Set initial iteration values
    	int sampleSize = initialSampleSize;
    	int iterations = 4, i = 0;
    	boolean needToRetry = false;
    	MapIcon mapIcon = new MapIcon(1, null);
        
        // Attempt to decode map with iterations
        while (iterations > 0)
        {
        	// We assume that decoding the map will be successful
        	needToRetry = false;
        	
        	// Try to create bitmaps if they have not been assigned yet
        	try
        	{
        		// Each pass starts with no icon: a failed pass releases it, and a pass that decodes
        		// ends the loop.
        		if(mapIcon.icon == null)
        		{
	        		mapIcon.icon = decodeResource(res, resourceId, width / sampleSize, height / sampleSize, false);
	        		mapIcon.index = sampleSize;
        		}             	    
        	}
        	catch (OutOfMemoryError e) { needToRetry = true; }
        	catch (Exception e) { iterations = 0; }
        	
            // Decrease iterations
        	if (needToRetry)
        	{
	            iterations--;
	            i++;
	            sampleSize = (2 * initialSampleSize) * i;
        	}
        	else
        	{
        		// A successful decode and a non-memory exception both end the loop here.
        		iterations = 0;
        	}
            
            // Release resources if decoding has failed
        	if (needToRetry)
        	{
        		try
        		{
        			if (mapIcon.icon != null)
        			{
    					mapIcon.icon.recycle();
	        			mapIcon.icon = null;
        			}
        		}
        		catch (Exception e) {}
        	}
        }         	 	    
        
        return mapIcon;
	}	
	
	/**
	 * The UpdateHandler is created on the calling thread, the UI thread when reached from getView,
	 * so its handleMessage runs there while the decode runs on the executor thread.
	 */
	public void loadThumbnailAsync(final int position, ImageView imageView, final ProvinceMarker photo) 
	{
        // Create the handler that applies the loaded bitmap
		final Handler updateHandler = new UpdateHandler(position, imageView);       
        
		// Create task instance for thumbnail loading
		final Runnable loadImage = new Runnable() {

			@Override
			public void run() {
		    	// Attempt to decode image
        		Bitmap bitmap = null;
		    	try
		    	{
					// Create bitmap thumbnail for the thumbnail image view
					int height = resources.getDimensionPixelSize(R.dimen.heightTitle);
					int width = resources.getDimensionPixelSize(R.dimen.widthMap);
					float density = resources.getDisplayMetrics().density;
					// Pixel sizes are divided by the screen density before decoding; on a
					// density-2 screen a 200 px dimension becomes 100.
					bitmap = decodeWithRetry(resources, photo.imageRes, 1, (int) (height / density), (int) (width / density), "").icon;
					BitmapDrawable bd = new BitmapDrawable(resources, bitmap);
					// Storing the drawable on the marker lets later getView calls show it without
					// another decode, even if this cell has scrolled away.
					photo.drawable = bd;
        		} catch (OutOfMemoryError | Exception e) {}
	            
	            // Ensure that a valid bitmap exists
	            if (bitmap != null)
	            {
					// A message is sent only when a bitmap was decoded.
					try
					{
						// Notify update handler that an image has been loaded
						Message msg = new Message();
						msg.obj = bitmap;
						updateHandler.sendMessage(msg);
					} catch (Exception e) {}
	            }
			}
		};
		
		// Execute this task
	    executor.execute(loadImage);
	}
	
	/**
	 * Remembers the position the load was started for; if the recycled ImageView's tag now names
	 * another position, the result is ignored, so a late bitmap does not land in a cell showing
	 * another item.
	 */
	public static class UpdateHandler extends Handler
	{
		private int position;
	    private ImageView imageView;
		
		public UpdateHandler(int position, ImageView imageView)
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
	    		if (imageViewPosition != position){ return; }
	    		
	    		if (msg.obj != null)
	    		{
	    			Bitmap bitmap = (Bitmap) msg.obj;
					imageView.setImageBitmap(bitmap);	    			
	    		}
	    	} catch (Exception e) {}
	    }
	}	
	
	/**
	 * Decodes in two passes. The first, with inJustDecodeBounds, reads only the image size, which
	 * calculateSampleSize turns into a power-of-two inSampleSize for the second pass that
	 * allocates pixels. With createScaled, a decoded bitmap is also resized to exactly width ×
	 * height; decodeWithRetry passes false, so it receives the sampled size.
	 */
	public Bitmap decodeResource(Resources res, int resourceId, int width, int height, boolean createScaled)
	{
		// Create bitmap options
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
        		
		// Decode width and height of bitmap without allocating memory to the pixels
		BitmapFactory.decodeResource(res, resourceId, options);
		options.inSampleSize = calculateSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		       	
		// Decode the bitmap using the supplied options		
		Bitmap decodedBitmap = BitmapFactory.decodeResource(res, resourceId, options);
		Bitmap desiredBitmap;
		if (decodedBitmap != null && createScaled){
			desiredBitmap = Bitmap.createScaledBitmap(decodedBitmap, width, height, false);
		} else {
			desiredBitmap = decodedBitmap;
		}
		
		return desiredBitmap;
	}	
}
