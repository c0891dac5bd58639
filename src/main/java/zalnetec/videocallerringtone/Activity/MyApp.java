package zalnetec.videocallerringtone.Activity;

import android.app.Application;
import android.graphics.Bitmap;

/**
 * Holds the pictures the screens hand each other: the one picked on the main screen and the one
 * being edited in SetPhotoActivity.
 */
public class MyApp extends Application {
    public Bitmap selectedBitmap;
    public Bitmap currentBitmap;
}
