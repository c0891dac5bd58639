/*
 * Drives the main screen under Robolectric and follows each of its actions to the intent,
 * permission request, dialog or stored setting it produces. Helpers start the screen, grant the
 * startup permissions and read back started activities from the shadow application. That queue is
 * shared by every step in a test, so checks take intents in the order the code launched them. Ads
 * come from AdClient.serve, which a test sets before starting the screen and which is reset after
 * every test. Permission answers are fed by calling onRequestPermissionsResult directly, with
 * arrays where 0 means granted.
 */
package zalnetec.videocallerringtone.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.appads.client.AdClient;
import com.appads.model.AdItem;
import com.appads.model.AdResponse;
import com.appads.model.ExitAd;
import com.appads.model.PluginStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import zalnetec.videocallerringtone.Service.CallerScreenService;
import zalnetec.videocallerringtone.Service.HelloService;
import zalnetec.videocallerringtone.TableProvider;
import zalnetec.videocallerringtone.prefs.CallSettings;
import zalnetec.videoringtone.callerscreen.callerid.videocallerid.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The seven permissions, in this order, that the caller-ID toggle requests; the denial test
     * marks index 2, READ_PHONE_STATE, as denied.
     */
    static final String[] CALLER_ID_PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO};
    /**
     * Robolectric's application, whose shadow records started activities, started services and
     * granted permissions for the whole test.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void serveNothing() {
        // Clears all three served values after each test, so ads served by one test never appear
        // on a screen started in the next.
        AdClient.serve(null, null, null);
    }

    /** Starts the main screen and takes the notification-listener settings it opens. */
    private MainActivity startMain() {
        // setup() runs the full create, start and resume sequence, and that is when the screen
        // opens notification-listener settings unless access is already given.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dropping that settings intent means nextStarted() in the caller returns only what the
        // test's own clicks launched.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    /**
     * Grants what the main screen asks for on start. Otherwise that request stays open under
     * Robolectric, and Android answers any later request at once with empty results.
     */
    private void grantStartPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.VIBRATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /**
     * Takes and removes the oldest queued activity intent; it gives null when none is queued,
     * which tests use to show that nothing was launched.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling, the click listener has not run yet when the caller checks isFinishing or
        // the next intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Varargs wrapper so permission answers read inline, e.g. results(0,
     * PackageManager.PERMISSION_DENIED) is {granted, denied}.
     */
    private static int[] results(int... results) {
        return results;
    }

    /**
     * Gives the drawable resource id the view's image was built from, so the select and not_select
     * toggle icons can be told apart.
     */
    private static int shownIcon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startOpensMainScreenAndStartsServices() {
        // Nothing is granted and no listener access is set here, so startup both asks for
        // permissions with request code 100 and opens listener settings.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.btn_contacts).isShown());
        // Startup stores the screen width in the "dim" preferences; ImageUtils.resize later scales
        // by that stored value.
        assertTrue(activity.getSharedPreferences("dim", 0).getInt("width", 0) > 0);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted().getAction());
        assertEquals(R.drawable.not_select, shownIcon((ImageView) activity.findViewById(R.id.img_caller_id_on_off)));
        // The two services start in this order, HelloService first, and each getNextStartedService
        // call consumes one.
        assertEquals(HelloService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(CallerScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startSkipsListenerSettingsOnceAccessIsGiven() {
        // Lists this package's HelloService as an enabled listener in the form the startup check
        // accepts: package name, slash, class name.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + HelloService.class.getName());
        // With the startup permissions also granted, startup has nothing to ask, so both the
        // settings intent and the permission request are absent.
        grantStartPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(nextStarted());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void callerIdToggleAsksPermissionsThenFlips() {
        // Overlay access is granted up front; without it an all-granted answer opens overlay
        // settings instead of enabling caller ID, as the next test shows.
        ShadowSettings.setCanDrawOverlays(true);
        grantStartPermissions();
        MainActivity activity = startMain();
        ImageView toggle = activity.findViewById(R.id.img_caller_id_on_off);
        toggle.performClick();
        assertEquals(314, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(CALLER_ID_PERMISSIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // A new int array is all zeros, which is PERMISSION_GRANTED for every entry.
        int[] granted = new int[CALLER_ID_PERMISSIONS.length];
        activity.onRequestPermissionsResult(314, CALLER_ID_PERMISSIONS, granted);
        assertTrue(CallSettings.getInstance(app).isCallerIdEnabled());
        assertEquals(R.drawable.select, shownIcon(toggle));
        // Once caller ID is enabled, a second tap switches it off and brings back the not_select
        // icon.
        toggle.performClick();
        assertFalse(CallSettings.getInstance(app).isCallerIdEnabled());
        assertEquals(R.drawable.not_select, shownIcon(toggle));
    }

    @Test
    public void callerIdToggleStopsOnDenialAndWaitsForOverlayAccess() {
        // Overlay access is not granted in this test, and the answers are delivered without
        // tapping the toggle first.
        MainActivity activity = startMain();
        int[] oneDenied = new int[CALLER_ID_PERMISSIONS.length];
        // One denied entry is enough to reject the whole answer and leave the stored permission
        // flag false.
        oneDenied[2] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(314, CALLER_ID_PERMISSIONS, oneDenied);
        assertEquals("Some Permission is Denied.", ShadowToast.getTextOfLatestToast());
        assertFalse(CallSettings.getInstance(app).hasPermissions());

        // All granted now, so permissions are recorded, but without overlay access the screen
        // sends the user to overlay settings and leaves caller ID off.
        activity.onRequestPermissionsResult(314, CALLER_ID_PERMISSIONS, new int[CALLER_ID_PERMISSIONS.length]);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        assertTrue(CallSettings.getInstance(app).hasPermissions());
        assertFalse(CallSettings.getInstance(app).isCallerIdEnabled());
    }

    @Test
    public void contactsAsksStorageThenListsContactsAndOpensSetPhoto() {
        // Two contact rows; the test expects list position 1 to be Bob's row, so the list follows
        // the provider's row order.
        TableProvider.register(ContactsContract.AUTHORITY, "_id", "display_name", "data1")
                .row(1, "Ada", "+1 555 0100").row(2, "Bob", "+1 555 0199");
        MainActivity activity = startMain();
        activity.findViewById(R.id.btn_contacts).performClick();
        // Contacts first needs storage access, requested with code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Read granted but write denied launches nothing, so both must be granted.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, results(0, PackageManager.PERMISSION_DENIED));
        assertNull(nextStarted());
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, results(0, 0));
        Intent contacts = nextStarted();
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());

        // Builds the contacts screen from the exact intent the main screen launched, so any extras
        // it carries reach the list.
        ContactsActivity list = Robolectric.buildActivity(ContactsActivity.class, contacts).setup().get();
        ListView listView = list.getListView();
        assertEquals(2, listView.getCount());
        shadowOf(listView).performItemClick(1);
        Intent setPhoto = nextStarted();
        assertEquals(SetPhotoActivity.class.getName(), setPhoto.getComponent().getClassName());
        // fromContact and number are the extras SetPhotoActivity reads; openForContact in
        // SetPhotoActivityTest sends the same pair.
        assertTrue(setPhoto.getBooleanExtra("fromContact", false));
        assertEquals("+1 555 0199", setPhoto.getStringExtra("number"));
    }

    @Test
    public void contactsOpensAtOnceWithStorageGranted() {
        // With storage already granted the button skips the request and opens the list at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startMain().findViewById(R.id.btn_contacts).performClick();
        assertEquals(ContactsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void setVideoChoosesBundledOrGalleryVideoOrCallerPhoto() {
        // Single MediaStore row whose _data column is the path that the gallery pick at position 2
        // resolves to.
        TableProvider.register(MediaStore.AUTHORITY, "_data").row("/sdcard/Movies/clip.mp4");
        startMain().findViewById(R.id.btn_setvideo).performClick();
        Intent select = nextStarted();
        assertEquals(BgselectActivity.class.getName(), select.getComponent().getClassName());
        BgselectActivity activity = Robolectric.buildActivity(BgselectActivity.class, select).setup().get();
        CallSettings settings = CallSettings.getInstance(app);

        // Position 1 selects bundled video 1: the index is stored, default-video mode is set and
        // the preview opens.
        shadowOf(activity.getListView()).performItemClick(1);
        assertTrue(settings.isDefaultVideo());
        assertEquals(1, settings.getVideoIndex());
        assertEquals(PreviewActivity.class.getName(), nextStarted().getComponent().getClassName());

        shadowOf(activity.getListView()).performItemClick(2);
        // The gallery is opened for a result, so its intent is taken from the activity's own
        // shadow rather than from the application queue.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // -1 is RESULT_OK; the returned content URI is resolved through the registered table to a
        // file path, and choosing it turns default-video mode off.
        shadowOf(activity).receiveResult(pick, -1, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        assertFalse(settings.isDefaultVideo());
        assertEquals("/sdcard/Movies/clip.mp4", settings.getVideoPath());
        assertEquals(PreviewActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Position 3 hands over to the photo editor, flagged as opened from the main menu so that
        // its save stores a photo for all callers.
        shadowOf(activity.getListView()).performItemClick(3);
        Intent setPhoto = nextStarted();
        assertEquals(SetPhotoActivity.class.getName(), setPhoto.getComponent().getClassName());
        assertTrue(setPhoto.getBooleanExtra("isfromMainMenu", false));
    }

    @Test
    public void settingsMenuSharesOpensPolicyAndRates() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.btn_setting).performClick();
        // The settings button shows a popup; its listener is invoked directly with each menu item
        // instead of tapping the menu.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();
        listener.onMenuItemClick(popup.getMenu().findItem(R.id.share));
        // Share launches a chooser, so the real share intent is the chooser's EXTRA_INTENT; its
        // text is a store link built from the package name.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));
        listener.onMenuItemClick(popup.getMenu().findItem(R.id.privacypolicy));
        assertEquals("http://vendor.example/privacy.html", nextStarted().getDataString());
        // Rate opens the store's details page for this package through a market URI.
        listener.onMenuItemClick(popup.getMenu().findItem(R.id.rate));
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
    }

    @Test
    public void adSlotsShowServedAdsAndOpenTheirStorePage() {
        ArrayList<AdItem> ads = new ArrayList<>();
        // Six ads, one per slot; the number n ties the label "App n" to the package
        // com.example.appn.
        for (int i = 1; i <= 6; i++) {
            ads.add(new AdItem("App " + i, "com.example.app" + i, "app" + i + ".png"));
        }
        // Served with plugin status "1", under which the ads row is shown.
        AdClient.serve(new AdResponse(ads), null, new ArrayList<>(Arrays.asList(new PluginStatus("1"))));
        MainActivity activity = startMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_main_screen_ads).getVisibility());
        int[] labels = {R.id.txt_icon_1, R.id.txt_icon_2, R.id.txt_icon_3, R.id.txt_icon_4, R.id.txt_icon_5, R.id.txt_icon_6};
        // Labels are compared as a set, so the test fixes which ads appear but not which slot each
        // lands in.
        Set<String> shown = new HashSet<>();
        for (int label : labels) {
            shown.add(((TextView) activity.findViewById(label)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("App 1", "App 2", "App 3", "App 4", "App 5", "App 6")), shown);
        String first = ((TextView) activity.findViewById(R.id.txt_icon_1)).getText().toString();
        activity.findViewById(R.id.rl_ads_1).performClick();
        // substring(4) strips "App " down to the number, e.g. "App 3" gives 3 and
        // com.example.app3, so the click must open the store page of the ad in that slot.
        assertEquals("market://details?id=com.example.app" + first.substring(4), nextStarted().getDataString());
    }

    @Test
    public void exitAdBannerShowsAndTracksClick() {
        // An empty exit-ad list leaves the banner with nothing to open, so a click launches
        // nothing.
        AdClient.serve(null, new ArrayList<ExitAd>(), null);
        startMain().findViewById(R.id.rl_btn_ads).performClick();
        assertNull(nextStarted());
        ArrayList<ExitAd> exitAds = new ArrayList<>(Arrays.asList(new ExitAd("ad7", "Puzzle Time", "com.example.puzzle", "puzzle.png")));
        AdClient.serve(null, exitAds, null);
        MainActivity activity = startMain();
        // The banner fills in through the main looper, so its name is only set after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Puzzle Time", ((TextView) activity.findViewById(R.id.txt_name)).getText().toString());
        activity.findViewById(R.id.rl_btn_ads).performClick();
        // The click is logged under tag AdClient with the ad id ad7 and Exit before the store page
        // opens.
        assertEquals("click videocallerringtone ad7 Exit", ShadowLog.getLogsForTag("AdClient").get(0).msg);
        assertEquals("market://details?id=com.example.puzzle", nextStarted().getDataString());
    }

    @Test
    public void backAsksBeforeLeavingAndListsExitAds() {
        ArrayList<ExitAd> exitAds = new ArrayList<>(Arrays.asList(new ExitAd("ad7", "Puzzle Time", "com.example.puzzle", "puzzle.png")));
        AdClient.serve(null, exitAds, null);
        MainActivity activity = startMain();
        // Back does not finish at once; it shows a dialog whose items are the exit ads' names.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Puzzle Time", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("market://details?id=com.example.puzzle", nextStarted().getDataString());

        activity.onBackPressed();
        // Each back press builds a new dialog, so the latest one is fetched every time; Negative
        // keeps the screen open and Positive finishes it.
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateDialogShowsOnSecondLaunchAndOpensStore() {
        // Both launches share stored preferences within the test, and the rate dialog appears only
        // on the second.
        startMain();
        startMain();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        clickButton(rate, DialogInterface.BUTTON_POSITIVE);
        // peek reads the intent but leaves it in the queue.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).peekNextStartedActivity().getDataString());
    }
}
