/*
 * Menu fragment with a single start button whose caption depends on whether
 * DatabaseQueries.isVersionUnset reports true for the application; a click posts message 51 to the
 * handler passed to the constructor, which decides what happens next.
 */
package eu.valriza.game.caltazo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.util.DatabaseQueries;

public class MenuFragment extends androidx.fragment.app.Fragment {
    private Handler handler;
    private TMApplication app;

    public MenuFragment(Handler aHandler) {
        handler = aHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);
        setupButton(rootView, savedInstanceState);
        return rootView;
    }

    protected void setupButton(View v, Bundle savedInstanceState) {
        try {
            // The application object must be a TMApplication; otherwise the cast throws and the
            // button is left without caption or listener.
            app = (TMApplication) getActivity().getApplication();
            Button btn = v.findViewById(R.id.cb_start);
            // version_1 is shown while isVersionUnset is true, action_chart otherwise.
            String caption = DatabaseQueries.isVersionUnset(app) ? getResources().getString(R.string.version_1) :
                    getResources().getString(R.string.action_chart);
            btn.setText(caption);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View dlg) {
                    postMessage(51);
                }
            });
        } catch (Exception ex) {
        }
    }

    /******************************
     *** CALLBACK IMPLEMENTATION
     ******************************/

    public void postMessage(int aWhat) {
        // Only the what code carries meaning; both args are 0 and obj is null.
        try {
            Message msg = handler.obtainMessage();
            msg.what = aWhat;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = null;
            handler.sendMessage(msg);
        } catch (Exception ex) {
        }
    }
}
