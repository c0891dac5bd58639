/*
 * Runs the main screen of a video caller-screen app. On create it records the screen size, asks
 * for runtime and notification-listener access, starts two background services, shows the
 * caller-ID toggle and wires the buttons that lead to the contacts, video-selection and preview
 * screens, mostly through AdController. bindViews then builds an AdClient whose callbacks fill
 * shared ad lists and start two Handler loops: one fills six promo slots, the other rotates an
 * exit-ad banner. Permission results come back to one handler keyed by request code: 3 for
 * storage, 214 for contacts, 314 for the caller-ID set and 100 for startup. The views the loops
 * touch must be bound before the fetches start.
 */
package zalnetec.videocallerringtone.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appads.client.AdClient;
import com.appads.model.AdItem;
import com.appads.model.AdResponse;
import com.appads.model.AppItem;
import com.appads.model.CampaignItem;
import com.appads.model.ExitAd;
import com.appads.model.PluginStatus;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import zalnetec.videocallerringtone.Service.CallerScreenService;
import zalnetec.videocallerringtone.Service.HelloService;
import zalnetec.videocallerringtone.ads.AdController;
import zalnetec.videocallerringtone.ads.ExitDialog;
import zalnetec.videocallerringtone.ads.SettingsStore;
import zalnetec.videocallerringtone.prefs.CallSettings;
import zalnetec.videocallerringtone.utils.ContactPhotoLoader;
import zalnetec.videocallerringtone.utils.ImageUtils;
import zalnetec.videocallerringtone.utils.PermissionUtils;
import zalnetec.videoringtone.callerscreen.callerid.videocallerid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MainActivity extends FragmentActivity implements View.OnClickListener, AdController.AdListener{
    /**
     * Holds the URI returned by the gallery pick (request code 1) before it is resolved to a file
     * path.
     */
    Uri selectedUri;
    /**
     * Option codes handed to onOptionSelected, directly or through AdController.showAdFor: 0 opens
     * contacts, 1 opens video selection and 3 opens preview.
     */
    public final int optionVideo=1;
    public final int optionPreview=3;
    public final int optionContacts=0;
    /**
     * Read from the "SERVICE_ONOFF" preference in onCreate, and false when that key has never been
     * written.
     */
    boolean serviceEnabled;
    /**
     * Set to false each time the contacts option is chosen.
     */
    boolean contactsPending;
    /**
     * Static, so it is shared by every instance of this activity in the process. It is null until
     * the AdClient apps callback fills it.
     */
    public static ArrayList<AppItem> moreApps = null;
    /**
     * Static and null until the exit-ads callback arrives. The back button passes it to ExitDialog
     * as it is, and the banner loop reads it.
     */
    public static ArrayList<ExitAd> exitAds = null;
    CallSettings callerIdPrefs;
    SharedPreferences prefs;
    RelativeLayout rootLayout,blurLayout;
    ImageView callerIdToggleIcon;
    /**
     * The set checked and requested together at startup with request code 100.
     */
    String[] requiredPermissions={
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.VIBRATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * Collects every entry of requiredPermissions that is not yet granted and asks for all of them
     * in a single system dialog. Returns true only when nothing was missing; false means a request
     * is now in flight and its result arrives under code 100.
     */
    private boolean requestMissingPermissions(){
        boolean allGranted=true;
        List<String> pendingPermissions=new ArrayList<>();
        for (String permission:requiredPermissions){
            if(ContextCompat.checkSelfPermission(this,permission)!=android.content.pm.PackageManager.PERMISSION_GRANTED){
                pendingPermissions.add(permission);
            }
        }
        if(!pendingPermissions.isEmpty()){
            // The array is pre-sized to the list, so toArray fills it in place.
            ActivityCompat.requestPermissions(this, pendingPermissions.toArray(new String[pendingPermissions.size()]), 100);
            allGranted=false;
        }
        return allGranted;
    }

    /**
     * On API 18 and above, scans the packages that have notification-listener access. If this
     * package is not among them, it opens the system settings screen, so each launch sends the
     * user there again until access is granted. Below API 18 it does nothing.
     */
    private  void checkNotificationAccess(){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
            Set<String> enabledNotificationListeners =
                    NotificationManagerCompat.getEnabledListenerPackages(this);
            boolean granted=false;
            for (String packageName:enabledNotificationListeners){
                if(packageName.equals(getPackageName()))
                    granted=true;
            }
            if(!granted)
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }
    }

    /**
     * Resolves a content URI to a file path by querying its DATA column and reading the first row.
     * managedQuery ties the cursor to the activity's lifecycle, so the cursor is not closed here.
     */
    public String getRealPathFromUri(Uri contentUri, Activity activity) {
        Cursor cursor = activity.managedQuery(contentUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Callback from AdController, since this activity is its listener, and also called directly
     * for preview. Contacts need both storage permissions; without them the request goes out under
     * code 3, and the result handler opens contacts once they are granted.
     */
    @Override
    public void onOptionSelected(int selectedOption) {
        switch (selectedOption) {
            case optionContacts:
                contactsPending=false;
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED|| ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermissions();
                }else{
                    Intent in = new Intent(MainActivity.this, ContactsActivity.class);
                    startActivity(in);
                }
                break;
            case optionVideo:
                Intent in = new Intent(MainActivity.this, BgselectActivity.class);
                startActivity(in);
                break;


            case optionPreview:
                startActivity(new Intent(MainActivity.this, PreviewActivity.class));
                break;

        }

    }
    /**
     * Both branches request the storage permissions with code 3. When the system says a rationale
     * should be shown, the request waits behind an indefinite Snackbar's OK button instead of
     * firing at once.
     */
    private void requestStoragePermissions() {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an expanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            Snackbar.make(rootLayout, R.string.permission_contacts_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(MainActivity.this, PermissionUtils.STORAGE_PERMISSIONS,
                                    3);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, PermissionUtils.STORAGE_PERMISSIONS,
                    3);
        }
    }

    /**
     * Opens the contacts screen after a camera or gallery image has been stored on the application
     * object.
     */
    private void openContacts(){
        Intent in = new Intent(MainActivity.this, ContactsActivity.class);
        startActivity(in);
    }

    /**
     * Any result other than RESULT_OK is dropped before the request code is checked. Code 0 is a
     * camera capture and code 1 is a gallery pick. Both decode a full-size bitmap, store it in
     * MyApp.selectedBitmap and then open contacts.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if(requestCode==0){
            // Searches the root of external storage for a file named "temp.jpg". If none is found,
            // f still points at the storage root itself. A null listing or other exception is
            // swallowed.
            File f = new File(Environment.getExternalStorageDirectory().toString());
            try {
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
            } catch (Exception e) {

            }
            try {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                        bitmapOptions);
                ((MyApp)getApplication()).selectedBitmap=bitmap;
                openContacts();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == 1) {
            // The returned content URI is turned into a file path first, because
            // BitmapFactory.decodeFile needs a path and not a URI.
            selectedUri = data.getData();
            Bitmap bitmap= BitmapFactory.decodeFile(getRealPathFromUri(selectedUri, this),new BitmapFactory.Options());
            ((MyApp)getApplication()).selectedBitmap=bitmap;
            openContacts();
        }
    }
    /**
     * Binds the six promo slots, each an icon, a label and a clickable layout, then creates the
     * AdClient and starts four fetches: apps, exit ads and status use the app id string, and
     * campaigns use the group campaign id. The callbacks write the shared fields that the slot and
     * banner code read.
     */
    private void bindViews() {

        iconImage1 = (ImageView) findViewById(R.id.img_icon_1);
        iconImage2 = (ImageView) findViewById(R.id.img_icon_2);
        iconImage3 = (ImageView) findViewById(R.id.img_icon_3);
        iconImage4 = (ImageView) findViewById(R.id.img_icon_4);
        iconImage5 = (ImageView) findViewById(R.id.img_icon_5);
        iconImage6 = (ImageView) findViewById(R.id.img_icon_6);

        adLayout1=(RelativeLayout)findViewById(R.id.rl_ads_1);
        adLayout2=(RelativeLayout)findViewById(R.id.rl_ads_2);
        adLayout3=(RelativeLayout)findViewById(R.id.rl_ads_3);
        adLayout4=(RelativeLayout)findViewById(R.id.rl_ads_4);
        adLayout5=(RelativeLayout)findViewById(R.id.rl_ads_5);
        adLayout6=(RelativeLayout)findViewById(R.id.rl_ads_6);

        iconLabel1 = (TextView) findViewById(R.id.txt_icon_1);
        iconLabel2 = (TextView) findViewById(R.id.txt_icon_2);
        iconLabel3 = (TextView) findViewById(R.id.txt_icon_3);
        iconLabel4 = (TextView) findViewById(R.id.txt_icon_4);
        iconLabel5 = (TextView) findViewById(R.id.txt_icon_5);
        iconLabel6 = (TextView) findViewById(R.id.txt_icon_6);

        adLoader = new AdClient(this, new AdClient.Callback() {
            @Override
            public void onError(String msg) {

            }

            @Override
            public void onAppsLoaded(String packageName, ArrayList<AppItem> apps, String asd) {
                moreApps = apps;
            }

            @Override
            public void onCaptionsLoaded(String adcaption, String actionCaption) {

            }

            @Override
            public void onResponse(String responseString) {

            }

            @Override
            public void onExitAdsLoaded(String action, ArrayList<ExitAd> ads) {
                exitAds = ads;
                // Starts the exit-banner loop only once ads exist. The runnable then reposts
                // itself, so a single post keeps it running.
                exitHandler.post(exitRunnable);
            }

            @Override
            public void onShown(boolean isShown) {

            }

            @Override
            public void onCampaignsLoaded(String action, ArrayList<CampaignItem> item, String msg) {

            }

            @Override
            public void onAdsLoaded(String action, AdResponse items, String msg) {
                // The ad strip is shown only for a non-empty list. The nanoTime-seeded shuffle
                // gives a different slot order on each load. The slots are filled at once, and one
                // refresh is scheduled after 10 s.
                if(items!=null){
                    adItems=items.getAds();
                    if(adItems!=null&&adItems.size()>0){
                        findViewById(R.id.ll_main_screen_ads).setVisibility(ImageView.VISIBLE);
                        long seed = System.nanoTime();
                        Collections.shuffle(adItems, new Random(seed));
                        refreshAdSlots();
                        adHandler.postDelayed(adRefresher,10000);
                    }
                }
            }

            @Override
            public void onPluginStatusLoaded(String action, ArrayList<PluginStatus> statuses) {
                SettingsStore store = SettingsStore.getInstance(MainActivity.this);
                // Only the first status entry counts: the string "0" disables the plugin in
                // SettingsStore, and any other value enables it.
                String pluginStatus = statuses.get(0).getStatus();

                if (pluginStatus.equals("0")) {
                    store.setPluginEnabled(false);
                } else {
                    store.setPluginEnabled(true);
                }
            }
        });
        adLoader.fetchApps(getResources().getString(R.string.las_app_id));
        adLoader.fetchExitAds(getResources().getString(R.string.las_app_id));
        adLoader.fetchStatus(getResources().getString(R.string.las_app_id));
        adLoader.fetchCampaigns(getResources().getString(R.string.las_groupcamp_id));

    }

    ImageView iconImage1,iconImage2,iconImage3,iconImage4,iconImage5,iconImage6;
    TextView iconLabel1,iconLabel2,iconLabel3,iconLabel4,iconLabel5,iconLabel6;
    RelativeLayout adLayout1,adLayout2,adLayout3,adLayout4,adLayout5,adLayout6;
    ArrayList<AdItem> adItems;
    AdClient adLoader;

    Handler adHandler = new Handler();
    /**
     * Re-binds the slots when ads exist, then removes any pending copies of itself. It never
     * reposts, so each postDelayed yields exactly one refresh.
     */
    Runnable adRefresher = new Runnable() {
        @Override
        public void run() {
            if(adItems!=null&&adItems.size()>0){
                refreshAdSlots();
            }
            adHandler.removeCallbacks(adRefresher);
        }
    };
    /**
     * Shared by every bindAdSlot call to pick which slot shakes.
     */
    Random random = new Random();

    /**
     * Fills slot n from adItems[n] for n from 0 to 5. The list is not reshuffled here, so a
     * refresh shows the same ads with newly drawn shake picks.
     */
    private void refreshAdSlots(){

        bindAdSlot(iconImage1,iconLabel1,adLayout1,0);
        bindAdSlot(iconImage2,iconLabel2,adLayout2,1);
        bindAdSlot(iconImage3,iconLabel3,adLayout3,2);
        bindAdSlot(iconImage4,iconLabel4,adLayout4,3);
        bindAdSlot(iconImage5,iconLabel5,adLayout5,4);
        bindAdSlot(iconImage6,iconLabel6,adLayout6,5);
    }

    /**
     * Each call draws its own number from 0 to 5 and shakes the icon only when that number equals
     * the slot index, so each slot has a 1 in 6 chance. Slot 2, for example, shakes only on a draw
     * of 2, and several or no slots may shake in one refresh. Slots whose index is at or past the
     * list size are left untouched.
     */
    private void bindAdSlot(final ImageView img, TextView label,final RelativeLayout layout,int i){
        int shakePosition = random.nextInt(6);
        if(adItems.size()>i){
            String imgSrc = "http://www.vendor.example/APICall/GetImageData.aspx?ImageName="+adItems.get(i).getImageName()+"&Type=Exit";
            // Picasso loads the image asynchronously. On success the bitmap is resized with a 1080
            // argument before it is shown; on failure the previous image stays.
            Picasso.with(this).load(imgSrc).into(new Target() {
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if(bitmap!=null){
                        img.setImageBitmap(ImageUtils.resize(bitmap,MainActivity.this,1080));
                    }
                }
            });
            if(shakePosition==i){
                Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
                img.startAnimation(shakeAnimation);
            }

            label.setText(adItems.get(i).getName());
            label.setSelected(true);
            // The slot index is kept in the view tag so the click handler can look the ad up from
            // the clicked view; it is read back through toString and parseInt.
            layout.setTag(i);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = Integer.parseInt(view.getTag().toString());
                    String mPackage = adItems.get(pos).getPackageName();

                    try {
                        // Tries the store app's market scheme first. If no activity handles it, it
                        // falls back to the web store page for the same package.
                        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackage)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mPackage)));
                    }
                }
            });
        }

    }

    /**
     * Shares plain text: the subject is the given caption and the body is the web store link for
     * this app's own package, offered through a chooser titled "send".
     */
    private void shareApp(String str) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, str);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "send"));
    }

    private void showRateDialog(){
        // AppRate is set to allow the dialog from install day 0 after 2 launches, with a remind
        // interval of 2 and no "later" button. monitor() records this launch before the conditions
        // are checked on the next line.
        AppRate.with(this).setInstallDays(0).setLaunchTimes(2).setRemindInterval(2).setShowLaterButton(false).setOnClickButtonListener(new OnClickButtonListener() {
            public void onClickButton(int which) {
                // Only the positive button opens the store page; any other button does nothing.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (android.content.ActivityNotFoundException exp) {
                        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            }
        }).monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Both controllers report to this activity. Only the top one gets a container and loads an ad
     * at start; the bottom one is used only by the preview button.
     */
    AdController nativeAdsTop,nativeAdsBottom;

    /**
     * Used by the settings button. It offers share, privacy policy (opened through ACTION_VIEW)
     * and rate, which uses the same market-then-web fallback. The click handler returns false for
     * every item.
     */
    View.OnClickListener popupMenuOptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PopupMenu popup = new PopupMenu(getApplicationContext(), view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.pop_up_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.share:
                            shareApp("Let's try : ");
                            break;
                        case R.id.privacypolicy:
                            Uri uri = Uri.parse("http://vendor.example/privacy.html");
                            Intent intent =new Intent(Intent.ACTION_VIEW,uri);
                            startActivity(intent);
                            break;
                        case R.id.rate:
                            try {
                                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id="+ getPackageName())));
                            } catch (ActivityNotFoundException exp) {
                                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id="+ getPackageName())));
                            }
                            break;
                    }
                    return false;
                }
            });
            popup.show();
        }
    };

    /**
     * The top controller renders into native_ad_container. Its first argument is null, so only the
     * second container is supplied.
     */
    private void initNativeAds(){
        nativeAdsTop = new AdController(this, this);
        nativeAdsBottom = new AdController(this, this);
        LinearLayout nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        nativeAdsTop.setContainers(null, nativeAdContainer);
        nativeAdsTop.loadAd();
    }

    /**
     * The storage branch (code 3) runs first. The switch after it runs for every code, so codes
     * 214 and 314 are handled there, and code 100 is only checked at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                Snackbar.make(rootLayout, R.string.permision_available_contacts,
                        Snackbar.LENGTH_SHORT)
                        .show();
                Intent in = new Intent(MainActivity.this, ContactsActivity.class);
                startActivity(in);
            } else {
                Snackbar.make(rootLayout, R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT)
                        .show();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        switch (requestCode) {
            case 214:
                // READ_CONTACTS is seeded as granted, so if the result arrays lack it, it still
                // counts as granted. Actual results overwrite the seed.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    callerIdPrefs.setContactsPermission(true);
                    Intent in = new Intent(MainActivity.this, ContactsActivity.class);
                    startActivity(in);
                } else {
                    Toast.makeText(this, "Some Permission is Denied.", Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            case 314:
                // All seven entries are seeded as granted and then overwritten by the real
                // results. Every one must come back granted before the flags are saved and the
                // overlay step runs.
                Map<String, Integer> perms1 = new HashMap<>();
                perms1.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms1.put(Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms1.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms1.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms1.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms1.put(Manifest.permission.MODIFY_AUDIO_SETTINGS, PackageManager.PERMISSION_GRANTED);
                perms1.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++) {
                    perms1.put(permissions[i], grantResults[i]);
                    Log.e("msg", "permission "+ permissions[i] + " : result " +
                            grantResults[i]);
                }
                if (perms1.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                        perms1.get(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                        perms1.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        perms1.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        perms1.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        perms1.get(Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED &&
                        perms1.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                {
                    callerIdPrefs.setAllPermissions(true);
                    callerIdPrefs.setContactsPermission(true);
                    // Flipping the caller-ID toggle waits until overlay permission is confirmed.
                    requestOverlayPermission();
                } else {
                    Toast.makeText(this, "Some Permission is Denied.", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            }
        }
    }

    /**
     * On API 23 and above without overlay permission, it opens this package's overlay settings
     * under code 414. onActivityResult has no branch for 414, so the toggle is not flipped on that
     * path. In every other case the toggle flips at once.
     */
    public void requestOverlayPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this))
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
                        .parse("package:" + getPackageName())), 414);
            else
                toggleCallerId();
        } else {
            toggleCallerId();
        }
    }

    /**
     * Flips the stored caller-ID flag and swaps the icon to match, so the preference and the icon
     * stay in step.
     */
    private void toggleCallerId() {
        if (callerIdPrefs.isCallerIdEnabled()) {
            callerIdPrefs.setCallerIdEnabled(false);
            callerIdToggleIcon.setImageResource(R.drawable.not_select);
        } else {
            callerIdPrefs.setCallerIdEnabled(true);
            callerIdToggleIcon.setImageResource(R.drawable.select);
        }
    }

    @Override
    public void onBackPressed() {
        // The back button shows the exit dialog with the current exitAds, which is null before
        // they load, rather than leaving directly.
        new ExitDialog(this, this, exitAds).show();
    }

    ImageView exitAdImage;
    TextView exitAdTitle;

    LinearLayout btnAdsContainer;

    /**
     * Picks which exit ad the banner shows and the banner click opens. It starts at 0.
     */
    int exitIndex =0;
    /**
     * Delay between banner ticks. It becomes 10000 ms on the fifth tick.
     */
    int exitIntervalMs = 3000;
    int exitTickCount = 0;
    Handler exitHandler = new Handler();
    /**
     * Worked timing: the first tick runs when posted (t=0), then at 3, 6 and 9 s. The fifth tick
     * at 12 s sets the delay to 10 s, so later ticks fall at 22, 32 s and so on. The runnable
     * reposts itself whether or not a tick drew anything.
     */
    final Runnable exitRunnable = new Runnable()
    {
        public void run()
        {
            if (exitAds .size()> 0)
            {
                exitTickCount++;
                if(exitTickCount==5){
                    exitIntervalMs = 10000;
                }
                showExitImage();
            }
            exitHandler.postDelayed(this, exitIntervalMs);
        }
    };
    /**
     * Loads the current exit ad's image, resized with a 2160 argument. The title is set only when
     * it differs, so setSelected(true), which lets a marquee-styled label scroll, is not
     * re-applied on every tick.
     */
    private void showExitImage(){
        String imgSrc = "http://www.vendor.example/APICall/GetImageData.aspx?ImageName="+ exitAds.get(exitIndex).getImageName()+"&Type=Exit";
        Picasso.with(this).load(imgSrc).into(new Target() {
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if(bitmap!=null){
                    exitAdImage.setImageBitmap(ImageUtils.resize(bitmap,MainActivity.this,2160));
                }
            }
        });
        if(!exitAdTitle.getText().toString().equals(exitAds.get(exitIndex).getTitle())){
            exitAdTitle.setText(exitAds.get(exitIndex).getTitle());
            exitAdTitle.setSelected(true);
        }
    }

    @Override
    public void onClick(View view) {

        // The contacts and video buttons go through the top ad controller with their option code.
        // Preview shows the bottom controller's ad and then opens the preview screen at once.
        switch (view.getId()) {
            case R.id.btn_contacts:
                nativeAdsTop.showAdFor(optionContacts);
                break;
            case R.id.btn_setvideo:
                nativeAdsTop.showAdFor(optionVideo);
                break;
            case R.id.btn_setting:
                popupMenuOptionListener.onClick(view);
                break;
            case R.id.btn_preview:
                nativeAdsBottom.showAd();
                onOptionSelected(optionPreview);
                break;
            case R.id.img_caller_id_on_off:
                // On API 23 and above, missing stored permissions start a request under code 314,
                // whose handler flips the toggle after the overlay check. Otherwise, and on older
                // APIs, the toggle flips here directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(!callerIdPrefs.hasPermissions()){
                        ContactPhotoLoader.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS,
                                        Manifest.permission.WRITE_CONTACTS,
                                        Manifest.permission.READ_PHONE_STATE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.MODIFY_AUDIO_SETTINGS,
                                        Manifest.permission.RECORD_AUDIO},
                                314);

                    }
                    else{
                        if (callerIdPrefs.isCallerIdEnabled()) {
                                callerIdPrefs.setCallerIdEnabled(false);
                                callerIdToggleIcon.setImageResource(R.drawable.not_select);
                        } else {
                                callerIdPrefs.setCallerIdEnabled(true);
                                callerIdToggleIcon.setImageResource(R.drawable.select);
                        }
                    }

                } else {
                    if (callerIdPrefs.isCallerIdEnabled()) {
                            callerIdPrefs.setCallerIdEnabled(false);
                            callerIdToggleIcon.setImageResource(R.drawable.not_select);
                    } else {
                            callerIdPrefs.setCallerIdEnabled(true);
                            callerIdToggleIcon.setImageResource(R.drawable.select);
                    }
                }
                break;
        }
    }

    /**
     * Order matters here: the window feature must be requested before setContentView, and the
     * views must be bound before the AdClient callbacks can reach them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Saves the display's pixel width and height to the "dim" preferences. commit writes them
        // synchronously before the layout is set.
        SharedPreferences widthHeightPreferences = getSharedPreferences("dim",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor widthHeightEditor = widthHeightPreferences
                .edit();
        widthHeightEditor.putInt("width", metrics.widthPixels);
        widthHeightEditor.putInt("height", metrics.heightPixels);
        widthHeightEditor.commit();


        serviceEnabled = prefs.getBoolean("SERVICE_ONOFF",false);
        setContentView(R.layout.activity_main);
        // The returned flag is ignored, and the screen continues to load while the request is
        // pending.
        requestMissingPermissions();
        checkNotificationAccess();
        // Must be set before the toggle icon is chosen below and before any click handler reads
        // it.
        callerIdPrefs = CallSettings.getInstance(this);
        blurLayout = (RelativeLayout) findViewById(R.id.rl_blur_photo);
        callerIdToggleIcon = (ImageView) findViewById(R.id.img_caller_id_on_off);
        callerIdToggleIcon.setOnClickListener(this);
        // This listener is replaced later in this method when btn_preview is given this activity
        // as its listener.
        findViewById(R.id.btn_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
                startActivity(intent);
            }
        });
        if (callerIdPrefs.isCallerIdEnabled()) {
            callerIdToggleIcon.setImageResource(R.drawable.select);
        } else {
            callerIdToggleIcon.setImageResource(R.drawable.not_select);
        }
        // Both services are started on every create, whatever the stored toggle state.
        Intent serviceIntent = new Intent(MainActivity.this, HelloService.class);
        startService(serviceIntent);
        Intent incomingCallServiceIntent = new Intent(MainActivity.this, CallerScreenService.class);
        startService(incomingCallServiceIntent);
        findViewById(R.id.btn_setvideo).setOnClickListener(this);
        findViewById(R.id.btn_contacts).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_preview).setOnClickListener(this);

        // Anchor view for the permission Snackbars.
        rootLayout = (RelativeLayout) findViewById(R.id.activity_main);

        showRateDialog();

        initNativeAds();

        // These banner views are bound before bindViews starts the fetches, because the exit-ads
        // callback posts the loop that writes to them.
        btnAdsContainer = (LinearLayout) findViewById(R.id.rl_btn_ads);
        exitAdImage = (ImageView) findViewById(R.id.img_icon);
        exitAdTitle = (TextView) findViewById(R.id.txt_name);

        btnAdsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to open until an exit ad has arrived. The click is tracked under the ad
                // id with type "Exit" before the store page opens.
                if (exitAds == null || exitIndex >= exitAds.size()) {
                    return;
                }
                String adId = exitAds.get(exitIndex).getAdId();
                adLoader.trackClick(getResources().getString(R.string.las_app_id),
                        adId, "Exit");
                String mPackage = exitAds.get(exitIndex).getPackageName();
                try {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + mPackage)));

                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + mPackage)));
                }
            }
        });

        // Runs last, so every view the ad callbacks touch is already bound.
        bindViews();
    }

}
