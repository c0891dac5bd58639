/*
 * Checks the rules the screens share without starting any screen: each image effect on a small
 * two-colour bitmap, CallSettings defaults and sharing across contexts, the photo encoding round
 * trip, the all-granted permission rule and width-based resizing. Effects are checked by exact
 * pixel values on the left half, whose colour is rgb(200, 40, 40).
 */
package zalnetec.videocallerringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalnetec.videocallerringtone.d.ImageEffects;
import zalnetec.videocallerringtone.prefs.CallSettings;
import zalnetec.videocallerringtone.utils.ContactPhotoLoader;
import zalnetec.videocallerringtone.utils.ImageUtils;
import zalnetec.videocallerringtone.utils.PermissionUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Left half red, right half blue: 8 by 4. */
    private static Bitmap halves() {
        // Two known colours make every effect's output predictable channel by channel.
        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 4; y++) {
                bitmap.setPixel(x, y, x < 4 ? Color.rgb(200, 40, 40) : Color.rgb(40, 40, 200));
            }
        }
        return bitmap;
    }

    /**
     * Flattens all pixels into one string so bitmaps can be compared for equality and collected in
     * a set.
     */
    private static String pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Arrays.toString(pixels);
    }

    @Test
    public void eachEffectChangesThePictureItsOwnWayAndKeepsItsSize() {
        ImageEffects effects = new ImageEffects();
        Bitmap source = halves();
        String before = pixels(source);
        List<Bitmap> results = Arrays.asList(effects.applyFilterEffect(source),
                effects.applyToning(source, 10, 1.5d, 0.6d, 0.12d), effects.applyIntensityEffect(source, 70.0d),
                effects.applyStrengthEffect(source, 80), effects.applyColorTint(source, Color.CYAN),
                effects.applyShadeEffect(source), effects.applyRgbFactors(source, 2, 1.8d, 3),
                effects.applyBlendEffect(source));
        Set<String> distinct = new HashSet<>();
        for (Bitmap result : results) {
            assertEquals(8, result.getWidth());
            assertEquals(4, result.getHeight());
            distinct.add(pixels(result));
        }
        distinct.add(before);
        // Eight results plus the source give nine distinct strings, so every effect differs from
        // the others and from the input, and the next check shows the input was left unchanged.
        assertEquals(9, distinct.size());
        assertEquals(before, pixels(source));

        int gray = results.get(0).getPixel(0, 0);
        // The filter effect gives gray, with all three channels equal.
        assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray));
        // Toning with these arguments shifts gray g to (g+15, g+6, g+1).
        assertEquals(Color.rgb((gray & 0xff) + 15, (gray & 0xff) + 6, (gray & 0xff) + 1), results.get(1).getPixel(0, 0));
        // Worked values for the left pixel (200, 40, 40): intensity 70 gives (255, 0, 0), strength
        // 80 adds 80 and caps at 255 for (255, 120, 120), and the cyan tint gives (0, 40, 40).
        assertEquals(Color.rgb(255, 0, 0), results.get(2).getPixel(0, 0));
        assertEquals(Color.rgb(255, 120, 120), results.get(3).getPixel(0, 0));
        assertEquals(Color.rgb(0, 40, 40), results.get(4).getPixel(0, 0));
        // Shade leaves the corner pixel darker than an inner pixel of the same source colour.
        assertTrue(Color.red(results.get(5).getPixel(0, 0)) < Color.red(results.get(5).getPixel(3, 2)));
        // Factors 2, 1.8 and 3 multiply the channels and cap them: 400 becomes 255, then 72 and
        // 120; the blend gives (120, 40, 120).
        assertEquals(Color.rgb(255, 72, 120), results.get(6).getPixel(0, 0));
        assertEquals(Color.rgb(120, 40, 120), results.get(7).getPixel(0, 0));
    }

    @Test
    public void callSettingsDefaultsAndValuesReadByTheOtherScreens() {
        CallSettings settings = CallSettings.getInstance(app);
        assertFalse(settings.isCallerIdEnabled());
        assertFalse(settings.hasPermissions());
        assertTrue(settings.isDefaultVideo());
        assertEquals(0, settings.getVideoIndex());
        assertNull(settings.getCallerPhoto());

        settings.setPhoto("encoded");
        settings.setVideoPath("/sdcard/clip.mp4");
        settings.setCallerIdEnabled(true);
        // Values set through one instance are read by another obtained with the application
        // context.
        CallSettings other = CallSettings.getInstance(app.getApplicationContext());
        assertEquals("encoded", other.getCallerPhoto());
        assertEquals("/sdcard/clip.mp4", other.getVideoPath());
        assertTrue(other.isCallerIdEnabled());
    }

    @Test
    public void contactPhotoRoundTripsAndRejectsEmptyOrBadInput() {
        Bitmap photo = halves();
        Bitmap loaded = ContactPhotoLoader.load(ContactPhotoLoader.fromBitmap(photo));
        assertEquals(pixels(photo), pixels(loaded));
        // Null, empty and undecodable text all load as null rather than throwing.
        assertNull(ContactPhotoLoader.load(null));
        assertNull(ContactPhotoLoader.load(""));
        assertNull(ContactPhotoLoader.load("bm90IGEgcGljdHVyZQ=="));
        assertNull(ContactPhotoLoader.load("%%%"));
    }

    @Test
    public void verifyPermissionsNeedsEveryResultGranted() {
        // An empty answer array counts as not granted, and one denial among grants fails the whole
        // answer.
        assertFalse(PermissionUtils.verifyPermissions(new int[0]));
        assertFalse(PermissionUtils.verifyPermissions(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertTrue(PermissionUtils.verifyPermissions(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void resizeScalesByStoredScreenWidthKeepingRatio() {
        Bitmap icon = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // With no width stored in "dim" yet, the bitmap is returned as it is.
        assertSame(icon, ImageUtils.resize(icon, app, 1080));
        app.getSharedPreferences("dim", 0).edit().putInt("width", 540).commit();
        // Stored width 540 against 1080 gives a factor of 0.5, so 100 by 50 becomes 50 by 25.
        Bitmap resized = ImageUtils.resize(icon, app, 1080);
        assertEquals(50, resized.getWidth());
        assertEquals(25, resized.getHeight());
    }
}
