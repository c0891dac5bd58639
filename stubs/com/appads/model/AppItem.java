package com.appads.model;

/** Part of the ads client stand-in: an app of the "more apps" list, which the app never reads. */
public class AppItem {
}
