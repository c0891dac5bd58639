package com.appads.model;

/** Part of the ads client stand-in: an app advertised on leaving. */
public class ExitAd {
    private final String adId;
    private final String title;
    private final String packageName;
    private final String imageName;

    public ExitAd(String adId, String title, String packageName, String imageName) {
        this.adId = adId;
        this.title = title;
        this.packageName = packageName;
        this.imageName = imageName;
    }

    public String getAdId() {
        return adId;
    }

    public String getTitle() {
        return title;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getImageName() {
        return imageName;
    }
}
