package com.appads.client;

import android.content.Context;
import android.util.Log;

import com.appads.model.AdResponse;
import com.appads.model.AppItem;
import com.appads.model.CampaignItem;
import com.appads.model.ExitAd;
import com.appads.model.PluginStatus;

import java.util.ArrayList;

/**
 * Stand-in for the ads server's client (an ad service, not part of this project). It reaches no
 * network: it serves only the ads a caller has handed it with serve(), and with nothing held
 * each fetch answers onError.
 */
public class AdClient {

    public interface Callback {
        void onError(String msg);

        void onAppsLoaded(String packageName, ArrayList<AppItem> apps, String asd);

        void onCaptionsLoaded(String adcaption, String actionCaption);

        void onResponse(String responseString);

        void onExitAdsLoaded(String action, ArrayList<ExitAd> ads);

        void onShown(boolean isShown);

        void onCampaignsLoaded(String action, ArrayList<CampaignItem> item, String msg);

        void onAdsLoaded(String action, AdResponse items, String msg);

        void onPluginStatusLoaded(String action, ArrayList<PluginStatus> statuses);
    }

    private static AdResponse heldAds;
    private static ArrayList<ExitAd> heldExitAds;
    private static ArrayList<PluginStatus> heldStatus;

    private final Callback callback;

    public AdClient(Context context, Callback callback) {
        this.callback = callback;
    }

    /** Hands the client what its fetches serve from now on; null serves nothing of that kind. */
    public static void serve(AdResponse ads, ArrayList<ExitAd> exitAds, ArrayList<PluginStatus> status) {
        heldAds = ads;
        heldExitAds = exitAds;
        heldStatus = status;
    }

    public void fetchApps(String appId) {
        if (heldAds == null) {
            callback.onError("No ads for " + appId);
        } else {
            callback.onAdsLoaded("apps", heldAds, appId);
        }
    }

    public void fetchExitAds(String appId) {
        if (heldExitAds == null) {
            callback.onError("No exit ads for " + appId);
        } else {
            callback.onExitAdsLoaded("exit", heldExitAds);
        }
    }

    public void fetchStatus(String appId) {
        if (heldStatus == null || heldStatus.isEmpty()) {
            callback.onError("No status for " + appId);
        } else {
            callback.onPluginStatusLoaded("status", heldStatus);
        }
    }

    /** No campaigns are ever served. */
    public void fetchCampaigns(String groupId) {
        callback.onError("No campaigns for " + groupId);
    }

    /** Records the click in the log, where the server would count it. */
    public void trackClick(String appId, String adId, String type) {
        Log.i("AdClient", "click " + appId + " " + adId + " " + type);
    }
}
