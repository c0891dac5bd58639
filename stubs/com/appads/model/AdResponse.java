package com.appads.model;

import java.util.ArrayList;

/** Part of the ads client stand-in: the ads for the main screen's slots. */
public class AdResponse {
    private final ArrayList<AdItem> ads;

    public AdResponse(ArrayList<AdItem> ads) {
        this.ads = ads;
    }

    public ArrayList<AdItem> getAds() {
        return ads;
    }
}
