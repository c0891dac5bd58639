package zalnetec.videocallerringtone.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad network's controller: no ad network is part of this project, so it shows
 * no ad. Each call that would show one goes straight on to what follows the ad.
 */
public class AdController {

    public interface AdListener {
        default void onOptionSelected(int option) {
        }

        default void onAdClosed(int id) {
        }
    }

    private final AdListener listener;

    /** The listener may be null, when nothing follows the ads. */
    public AdController(Context context, AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
    }

    public void setContainers(View adView, ViewGroup container) {
    }

    public void showBanner(View adView, ViewGroup container) {
    }

    public void showAd() {
    }

    public void showAd(int id) {
        if (listener != null) {
            listener.onAdClosed(id);
        }
    }

    public void showAdFor(int option) {
        if (listener != null) {
            listener.onOptionSelected(option);
        }
    }
}
