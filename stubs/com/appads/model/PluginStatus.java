package com.appads.model;

/** Part of the ads client stand-in: "0" turns the ad plugin off, anything else on. */
public class PluginStatus {
    private final String status;

    public PluginStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
