/*
 * Fills list rows with GameRecord data. Each row shows the record name passed through
 * AppUtils.formatTitle, its position through AppUtils.formatNumber, and its time formatted as
 * yyyy-MM-dd HH:mm. getView reads the record at the given position, either inflates a row tagged
 * with a RecordHolder or reuses a recycled row's views, then writes the three texts and tags each
 * view with the position.
 */
package app.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import caltazo.database.GameRecord;

import app.util.AppUtils;
import app.util.DateUtils;

import eu.valriza.game.caltazo.R;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class RecordListAdapter extends BaseAdapter {

	private Context context;
	private int layoutRes;
	private ArrayList records;
	private LayoutInflater inflater;	
	private ThreadPoolExecutor executor;
	private Drawable placeholder = null;
	public boolean selectable = false;
	
	/**
	 * Tagged on each inflated row so a recycled row can hand back its three text views; record is
	 * the item the row was inflated for and stays unchanged when the views are reused.
	 */
	public class RecordHolder {
	    public TextView titleView;
	    public TextView subtitleView;
	    public TextView dateView;
	    public GameRecord record;
	 
	    private RecordHolder(TextView titleView, TextView subtitleView, TextView dateView, GameRecord record){
	        this.titleView = titleView;
	        this.subtitleView = subtitleView;
	        this.dateView = dateView;
	        this.record = record;
	    }
	}
	
	public RecordListAdapter(Context context, int layoutRes, ArrayList records){
		
		// Store content
		this.context = context;
		this.records = records;
		this.layoutRes = layoutRes;

		// Initialize layout inflator
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		
		// Initialize thumbnail loading executor
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
	}
	
	@Override
	public int getCount() {
		return records.size();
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
	public View getView(final int position, final View convertView, ViewGroup parent) {
		
		final TextView titleView, subtitleView, dateView;
		// The view starts as convertView, so a failure before inflation returns the recycled row,
		// or null when there was none.
		View view = convertView;	
		
		try{
			// Retrieve holder from view
	    	RecordHolder holder = null;
	        if (convertView != null)
	        { 
	            holder = (RecordHolder)convertView.getTag(); 
	        }
	        
	        // Inflate a new view unless the holder belongs to a different record
	        GameRecord record = (GameRecord) records.get(position);
	        // A row is inflated when there is no holder or when the recycled holder's record has
	        // the same id; a holder whose record has a different id has its views reused.
	        if (holder == null || (record.getId() == holder.record.getId()))
	        {
	        	view = inflater.inflate(layoutRes, null);
	        	titleView = (TextView) view.findViewById(R.id.record_title);
	        	subtitleView = (TextView) view.findViewById(R.id.record_subtitle);
	            dateView = (TextView) view.findViewById(R.id.record_date);
	            view.setTag( new RecordHolder(titleView, subtitleView, dateView, record)); 	            
	        }
	        else
	        { 
	            titleView = holder.titleView;
	            subtitleView = holder.subtitleView;
	            dateView = holder.dateView;
	        }
	        
	        // Store information for the title view
	        if (record != null){
		        titleView.setText(AppUtils.formatTitle(record.getName()));
		        titleView.setTag(position);
		        
		        // Store information for the subtitle (description) view
		        subtitleView.setText(AppUtils.formatNumber(record.getPosition()));
		        subtitleView.setTag(position);
		        
		        // Store information for the date view
		        dateView.setText(DateUtils.formatDate(record.getTime(), "yyyy-MM-dd HH:mm"));
		        dateView.setTag(position);
	        }
		} catch (Exception e) {
			e.printStackTrace();
        }
		
		return view;
	}
}
