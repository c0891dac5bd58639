package com.appads.model;

/** Part of the ads client stand-in: one app advertised in a slot of the main screen. */
public class AdItem {
    private final String name;
    private final String packageName;
    private final String imageName;

    public AdItem(String name, String packageName, String imageName) {
        this.name = name;
        this.packageName = packageName;
        this.imageName = imageName;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getImageName() {
        return imageName;
    }
}
