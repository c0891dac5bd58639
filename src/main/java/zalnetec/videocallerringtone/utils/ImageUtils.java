package zalnetec.videocallerringtone.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Scales pictures designed for a screen baseWidth pixels wide to this screen.
 */
public class ImageUtils {

    /**
     * Scales by the screen width MainActivity stores in the "dim" preferences over baseWidth,
     * keeping the aspect ratio. The bitmap is returned as is while no width is stored.
     */
    public static Bitmap resize(Bitmap bitmap, Context context, int baseWidth) {
        int screenWidth = context.getSharedPreferences("dim", Context.MODE_PRIVATE).getInt("width", 0);
        if (screenWidth <= 0) {
            return bitmap;
        }
        float scale = (float) screenWidth / baseWidth;
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
