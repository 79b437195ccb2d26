package eu.valriza.game.caltazo;

import android.app.Activity;

/**
 * The consent step before ads: no consent service is reached here, so an update completes at
 * once and from then on ads may be requested.
 */
public class AdSettings {

    public interface Listener {
        void onComplete();
    }

    private Activity activity;
    private Listener listener;
    private boolean consentKnown = false;

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void update(Activity activity) {
        this.activity = activity;
        consentKnown = true;
        if (listener != null) {
            listener.onComplete();
        }
    }

    public boolean canRequestAds() {
        return consentKnown;
    }
}
