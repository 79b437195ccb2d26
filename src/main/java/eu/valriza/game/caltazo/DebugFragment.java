/*
 * Shows a debug screen with the application's event log, dumped at a chosen detail level, along
 * with the log's start and last times. Each button either posts a numeric command to the Handler
 * given to the constructor, clears the log, changes a local setting, or just redraws, and every
 * one ends with refreshDisplay. setupViews must assign application and the four text views before
 * the first refreshDisplay, because that method reads all of them.
 */
package eu.valriza.game.caltazo;

import app.settings.Preferences;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.gallery.image.EventLog;
import app.util.DateUtils;

/**
 * The only constructor takes the Handler that receives every command this screen sends.
 */
public class DebugFragment extends Fragment {
	/**
	 * Detail level passed to dumpMessages; the level button cycles it through 0 to 4.
	 */
	private int level=0;
	/**
	 * Cycles "", "A", "B" and is written to Preferences on each change; it starts empty on every
	 * new instance and is never read back from Preferences here.
	 */
	private String confidence="";
	private TextView stateView = null;
    private TextView timeView = null;
    private TextView levelView = null;
    private TextView confView = null;
    private Handler handler;
	private TMApplication application;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_debug, container, false);

		setupViews(view, savedInstanceState);
		
		return view;
	}
	/**
	 * Gets the application first, because refreshDisplay and the clear button read the event log
	 * from it.
	 */
	protected void setupViews(View view, Bundle savedInstanceState) {
		try {
			application = (TMApplication)getActivity().getApplication();
			stateView = (TextView) view.findViewById(R.id.fragmentDebugStateText);
			timeView = (TextView) view.findViewById(R.id.fragmentDebugTimeText);
			levelView=  (TextView)view.findViewById(R.id.fragmentDebugConfidenceText1);
			confView=  (TextView)view.findViewById(R.id.fragmentDebugConfidenceText2);

			FrameLayout b;
			b = (FrameLayout) view.findViewById(R.id.fragmentDebugButton1);
			b.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	sendCommand(108);
	                	refreshDisplay();
	                }
	        });

			b = (FrameLayout) view.findViewById(R.id.fragmentDebugButton2);
			b.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	application.getEventLog().clearMessages();
	                	refreshDisplay();
	                }
	        });

			b = (FrameLayout) view.findViewById(R.id.fragmentDebugButton3);
			b.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	refreshDisplay();
	                }
	        });
			// Set Level
			b = (FrameLayout) view.findViewById(R.id.fragmentDebugButton4);
			b.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	// Cycles 0→1→2→3→4→0; any value outside 1–4, not only 4, goes back to 0.
	                	if (level == 0) {
	                		level=1;  
	                	}
	                	else if (level == 1) {	
	                		level=2;  
	                	}
	                	else if (level == 2) {
	                		level=3;
	                	} 
	                	else if (level == 3) {
	                		level=4;
	                	} 
	                	else {
	                		level=0;  
	                	}
	                	refreshDisplay();
	                }
	        });

			
			b = (FrameLayout) view.findViewById(R.id.fragmentDebugButton5);
			b.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	// Cycles ""→"A"→"B"→""; any other value also goes back to "".
	                	if (confidence.equals("")) {
	                		confidence="A";  
	                	}
	                	else if (confidence.equals("A")) {
	                		confidence="B";  
	                	}
	                	else  {
	                		confidence="";  
	                	}
	                	// Saves the new value at once under DEBUG_CONFIDENCE, so a value of "" is
	                	// stored too.
	                	Preferences p = new Preferences(getActivity().getApplicationContext());
	                	p.putString(Preferences.DEBUG_CONFIDENCE,confidence);
	                	refreshDisplay();
	                }
	        });

			// b still refers to button 5 here, so this hides the confidence button after its
			// listener has been attached.
			b.setVisibility(View.GONE);

			b = (FrameLayout) view.findViewById(R.id.fragmentDebugButton6);
			b.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
		            	// Both commands are queued in this order on the same handler, so 109 is
		            	// handled before 110.
		            	sendCommand(109);
		            	sendCommand(110);
		            	refreshDisplay();
	                }
	        });
			b = (FrameLayout) view.findViewById(R.id.fragmentDebugButton7);
			b.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    sendCommand(107);
	                	refreshDisplay();
	                }
	        });
			b = (FrameLayout) view.findViewById(R.id.fragmentDebugButton8);
			b.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	sendCommand(103);
	                	sendCommand(106);
	                	refreshDisplay();
	                }
	        });


           	// Fills the texts once when the view is built, before any button is pressed.
           	refreshDisplay();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a message that carries only the id in what; arg1, arg2 and obj are cleared, so the
	 * receiver can tell commands apart by what alone.
	 */
	public void sendCommand(int messageId) {
		try {
			Message msg = handler.obtainMessage();
            msg.what = messageId;
      	    msg.arg1 = 0;
      	    msg.arg2 = 0;
           	msg.obj = null;
            // The message is queued on the handler's looper and is not handled during this call,
            // so the refreshDisplay that follows each click need not show the command's effect
            // yet.
            handler.sendMessage(msg);
			
		} catch (Exception e) {
		}
    }

	
	/**
	 * Redraws from the current log and the local level and confidence values; no state changes
	 * here.
	 */
	private void refreshDisplay() {
		EventLog log = application.getEventLog();
		stateView.setText(log.dumpMessages(level));

		// Last-entry time shows only the time of day, while the start time below also shows the
		// date, e.g. "Start=2024-01-05 10:00:00 last=10:42:17".
		String lastTime = DateUtils.formatDate(log.getLastTime(), "HH:mm:ss");
		String startTime = DateUtils.formatDate(log.getStartTime(), "yyyy-MM-dd HH:mm:ss");
		timeView.setText("Start="+startTime+" last="+lastTime);
		levelView.setText("Level" + level);
		confView.setText("Conf" + confidence);
	}

	public DebugFragment(Handler handler) {
		this.handler = handler;
	}

}
