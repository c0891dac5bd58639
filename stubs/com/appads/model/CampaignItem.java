package com.appads.model;

/** Part of the ads client stand-in: a campaign, which the app never reads. */
public class CampaignItem {
}
