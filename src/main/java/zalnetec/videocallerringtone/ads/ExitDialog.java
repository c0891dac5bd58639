/*
 * Builds an alert dialog whose Exit button finishes the given activity and whose Cancel button
 * only dismisses it. When exit ads are given, they are added as a tappable list of titles. A
 * tapped ad opens its package's page through the store app, or through the store's web page if no
 * app handles that.
 */
package zalnetec.videocallerringtone.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.appads.model.ExitAd;

import java.util.List;

/**
 * Asks whether to leave the app. Confirming finishes the activity; the other button only closes
 * the dialog. The exit ads given, if any, are listed by title and open their store page.
 */
public class ExitDialog {
    /**
     * The context builds the dialog. The activity is the one finished on exit, and it also starts
     * the store page.
     */
    private final Context context;
    private final Activity activity;
    private final List<ExitAd> exitAds;

    public ExitDialog(Context context, Activity activity, List<ExitAd> exitAds) {
        this.context = context;
        this.activity = activity;
        this.exitAds = exitAds;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Do you want to exit?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton("Cancel", null);
        // A null or empty list leaves the dialog without items, so only the title and the buttons
        // show.
        if (exitAds != null && !exitAds.isEmpty()) {
            String[] titles = new String[exitAds.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = exitAds.get(i).getTitle();
            }
            // which is the tapped index into titles, and titles were filled in the same order as
            // exitAds, so it picks the matching ad.
            builder.setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openStorePage(exitAds.get(which).getPackageName());
                }
            });
        }
        builder.show();
    }

    private void openStorePage(String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
