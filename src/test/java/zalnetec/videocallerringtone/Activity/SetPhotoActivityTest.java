/*
 * Exercises the photo editor: a picture arrives from the gallery or the camera, is shown through a
 * mask view, can be changed by effect tiles and is saved either as one contact's photo file or as
 * the stored caller photo for all callers. The picture under edit lives in MyApp.currentBitmap,
 * which the pick, camera, effect and save steps read or replace, so helpers watch that field to
 * see whether a step has finished. Native graphics mode gives real pixel values, so colours can be
 * compared exactly.
 */
package zalnetec.videocallerringtone.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import zalnetec.videocallerringtone.TableProvider;
import zalnetec.videocallerringtone.d.ImageEffects;
import zalnetec.videocallerringtone.prefs.CallSettings;
import zalnetec.videocallerringtone.utils.ContactPhotoLoader;
import zalnetec.videoringtone.callerscreen.callerid.videocallerid.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetPhotoActivityTest {

    /**
     * Single-colour ARGB bitmap, so every shown pixel inside the mask is expected to hold that
     * exact colour after scaling.
     */
    static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static File writePng(File file, Bitmap bitmap) throws Exception {
        // Parent folders under external storage may not exist yet in a fresh test run, so they are
        // created first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static SetPhotoActivity open(Intent intent) {
        return Robolectric.buildActivity(SetPhotoActivity.class, intent).setup().get();
    }

    private static SetPhotoActivity openForContact() {
        // The number mixes spaces, parentheses and dashes; save keeps only its digits, giving
        // photo_15550102000.png.
        return open(new Intent().putExtra("fromContact", true).putExtra("number", "+1 (555) 010-2000"));
    }

    /** Picks a picture of the given colour through the gallery, as the user does. */
    private static void pickFromGallery(SetPhotoActivity activity, int color) throws Exception {
        // Writes a 40 by 30 PNG and registers its path as the only MediaStore row, so the content
        // URI returned below resolves to this file.
        File picture = writePng(new File(Environment.getExternalStorageDirectory(), "Pictures/pick.png"), solid(40, 30, color));
        TableProvider.register(MediaStore.AUTHORITY, "_data").row(picture.getPath());
        activity.findViewById(R.id.btn_gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
    }

    private static Bitmap current(Activity activity) {
        // The application-wide bitmap under edit; null before any pick and again after saving.
        return ((MyApp) activity.getApplication()).currentBitmap;
    }

    /** Taps effect tile n and waits for the effect, which runs off the UI thread. */
    private static void tapEffect(SetPhotoActivity activity, int tile) throws Exception {
        Bitmap before = current(activity);
        ((LinearLayout) activity.findViewById(R.id.ll_effects)).getChildAt(tile).performClick();
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper so the
        // effect's result posted back to the UI thread is applied; it stops once the bitmap object
        // changes and gives up silently on timeout.
        for (int i = 0; i < 500 && current(activity) == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Bitmap shown(SetPhotoActivity activity) {
        // The mask view's bitmap is the picture as displayed, after scaling and masking.
        return ((MaskImageView) activity.findViewById(R.id.img_photo)).getBitmap();
    }

    @Test
    public void galleryPictureShowsInMaskWithEffectTiles() throws Exception {
        SetPhotoActivity activity = openForContact();
        pickFromGallery(activity, Color.RED);
        Bitmap shown = shown(activity);
        // The 40 by 30 source is shown 200 pixels wide; its centre keeps the colour while a corner
        // pixel is fully transparent, cut away by the mask.
        assertEquals(200, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(100, 100));
        assertEquals(0, Color.alpha(shown.getPixel(2, 2)));
        // One tile per effect, 16 in all, present once a picture exists.
        assertEquals(16, ((LinearLayout) activity.findViewById(R.id.ll_effects)).getChildCount());
    }

    @Test
    public void cameraShotShowsInMask() throws Exception {
        // An empty MediaStore table; the camera result is read from a fixed file instead of a row.
        TableProvider.register(MediaStore.AUTHORITY, "_data");
        SetPhotoActivity activity = openForContact();
        activity.findViewById(R.id.btn_camera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The shot is expected as temp.jpg at the external storage root; PNG data under that name
        // still decodes.
        File shot = writePng(new File(Environment.getExternalStorageDirectory(), "temp.jpg"), solid(50, 50, Color.BLUE));
        // The camera returns RESULT_OK with no data intent; the file is loaded, shown and then
        // deleted.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Color.BLUE, shown(activity).getPixel(100, 100));
        assertFalse(shot.exists());
    }

    @Test
    public void shapeAndEffectPanelsToggleOnlyWithAPicture() throws Exception {
        SetPhotoActivity activity = openForContact();
        View shapes = activity.findViewById(R.id.scroll_shapes);
        View effects = activity.findViewById(R.id.scroll_effects);
        activity.findViewById(R.id.btn_shape).performClick();
        // Without a picture the shape button only warns and its panel stays hidden.
        assertEquals("Please select image first.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shapes.getVisibility());

        pickFromGallery(activity, Color.RED);
        activity.findViewById(R.id.btn_shape).performClick();
        assertEquals(View.VISIBLE, shapes.getVisibility());
        activity.findViewById(R.id.btn_effect).performClick();
        // Opening effects hides shapes, so at most one panel shows at a time, and a second tap on
        // the same button closes it.
        assertEquals(View.GONE, shapes.getVisibility());
        assertEquals(View.VISIBLE, effects.getVisibility());
        activity.findViewById(R.id.btn_effect).performClick();
        assertEquals(View.GONE, effects.getVisibility());
    }

    @Test
    public void effectTilesStackOnTheCurrentPicture() throws Exception {
        SetPhotoActivity activity = openForContact();
        pickFromGallery(activity, Color.rgb(200, 40, 90));
        Bitmap original = current(activity);
        // Tile 1 applies the filter effect and tile 7 a cyan tint, each to the result of the one
        // before; the expected value rebuilds that chain from the original.
        tapEffect(activity, 1);
        tapEffect(activity, 7);
        ImageEffects effects = new ImageEffects();
        int expected = effects.applyColorTint(effects.applyFilterEffect(original), Color.CYAN).getPixel(5, 5);
        assertEquals(expected, current(activity).getPixel(5, 5));
        assertEquals(expected, shown(activity).getPixel(100, 100));
    }

    @Test
    public void saveWritesContactPhotoOrStoresPhotoForAllCallers() throws Exception {
        SetPhotoActivity activity = openForContact();
        activity.findViewById(R.id.btn_save).performClick();
        // Saving before any pick is refused with the same toast as the panels.
        assertEquals("Please select image first.", ShadowToast.getTextOfLatestToast());
        pickFromGallery(activity, Color.RED);
        activity.findViewById(R.id.btn_save).performClick();
        // Contact mode writes a PNG under the "Video Caller Ringtone" folder named from the
        // number's digits, then finishes the screen and clears the shared bitmap.
        File saved = new File(Environment.getExternalStorageDirectory(), "Video Caller Ringtone/photo_15550102000.png");
        assertTrue(saved.exists());
        assertTrue(activity.isFinishing());
        assertNull(current(activity));

        // Main-menu mode stores the picture in CallSettings as text that ContactPhotoLoader reads
        // back, then opens the preview.
        SetPhotoActivity forAll = open(new Intent().putExtra("isfromMainMenu", true));
        pickFromGallery(forAll, Color.GREEN);
        forAll.findViewById(R.id.btn_save).performClick();
        Bitmap stored = ContactPhotoLoader.load(CallSettings.getInstance(forAll).getCallerPhoto());
        assertNotNull(stored);
        assertEquals(Color.GREEN, stored.getPixel(100, 100));
        assertEquals(PreviewActivity.class.getName(), shadowOf(forAll).getNextStartedActivity().getComponent().getClassName());
    }
}
