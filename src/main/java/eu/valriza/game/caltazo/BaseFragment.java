/*
 * Base fragment whose constructor supplies context, layout id and handler, and whose subclasses
 * override initViews and onPauseInternal. onCreateView inflates that layout, creates the
 * Preferences helper and then calls initViews, while onPause calls onPauseInternal before logging.
 * Errors during view creation are reported to the handler as message 102, and sendMessage is the
 * common path for posting any what code and object to that handler.
 */
package eu.valriza.game.caltazo;

import app.settings.Preferences;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.gallery.image.NamePair;
import app.util.AppUtils;

public class BaseFragment extends androidx.fragment.app.Fragment {
    public Context context;
    public int layoutId;
    public Handler handler;

    /**
     * Created in onCreateView before initViews runs, so subclasses can use it there; null until
     * the view is first created.
     */
    Preferences helper = null;

    public BaseFragment() {
    }

    public BaseFragment(Context aContext, int aLayoutId, Handler aHandler) {
        try {
            context = aContext;
            layoutId = aLayoutId;
            handler = aHandler;
        } catch (Exception ex) {
        }
    }

    private void setupView(View v) {
    }

    // override this
    protected void initViews(View v, Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = null;
        try {
            // layoutId is 0 when the no-argument constructor was used; then inflation throws and
            // null is returned.
            rootView = inflater.inflate(layoutId, container, false);

            helper = new Preferences(getActivity().getApplicationContext());

            setupView(rootView);
            initViews(rootView, savedInstanceState);
        } catch (Exception ex) {
            sendMessage(102, new NamePair("FragmentInherited.onCreateView", ex.getMessage()));
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            onPauseInternal();
            AppUtils.log(1, "onPause");
        } catch (Exception ex) {
        }
    }

    /******************************
     *** CALLBACK IMPLEMENTATION
     ******************************/

    public void sendMessage(int aWhat, Object aObj) {
        try {
            // The keyboard is hidden before every message, so each handler action starts with it
            // closed.
            AppUtils.hideKeyboard(getActivity());
            Message msg = handler.obtainMessage();
            msg.what = aWhat;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = aObj;
            handler.sendMessage(msg);
        } catch (Exception ex) {
        }
    }

    // override this
    protected void onPauseInternal() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
