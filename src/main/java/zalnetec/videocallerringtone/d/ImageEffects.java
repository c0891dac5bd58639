package zalnetec.videocallerringtone.d;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Per-pixel photo effects. Each returns a new bitmap of the same size and leaves its source as
 * it is; alpha is kept.
 */
public class ImageEffects {

    private interface PixelOperation {
        int apply(int pixel, int x, int y, int width, int height);
    }

    private static Bitmap transform(Bitmap source, PixelOperation operation) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] result = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result[y * width + x] = operation.apply(pixels[y * width + x], x, y, width, height);
            }
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(result, 0, width, 0, 0, width, height);
        return output;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static int gray(int pixel) {
        return clamp(0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel));
    }

    /** Black and white: each pixel becomes its luminance. */
    public Bitmap applyFilterEffect(Bitmap source) {
        return transform(source, (p, x, y, w, h) -> {
            int g = gray(p);
            return Color.argb(Color.alpha(p), g, g, g);
        });
    }

    /** Black and white, then each channel raised by depth times its factor. */
    public Bitmap applyToning(Bitmap source, int depth, double red, double green, double blue) {
        return transform(source, (p, x, y, w, h) -> {
            int g = gray(p);
            return Color.argb(Color.alpha(p), clamp(g + depth * red), clamp(g + depth * green), clamp(g + depth * blue));
        });
    }

    /** Contrast: channels move away from mid-grey, more for a larger value (0 keeps them). */
    public Bitmap applyIntensityEffect(Bitmap source, double value) {
        double factor = Math.pow((100 + value) / 100, 2);
        return transform(source, (p, x, y, w, h) -> Color.argb(Color.alpha(p),
                clamp((Color.red(p) - 128) * factor + 128),
                clamp((Color.green(p) - 128) * factor + 128),
                clamp((Color.blue(p) - 128) * factor + 128)));
    }

    /** Brightness: value is added to every channel. */
    public Bitmap applyStrengthEffect(Bitmap source, int value) {
        return transform(source, (p, x, y, w, h) -> Color.argb(Color.alpha(p),
                clamp(Color.red(p) + value), clamp(Color.green(p) + value), clamp(Color.blue(p) + value)));
    }

    /** Each channel is multiplied by the tint's share of it, as if seen through coloured glass. */
    public Bitmap applyColorTint(Bitmap source, int color) {
        return transform(source, (p, x, y, w, h) -> Color.argb(Color.alpha(p),
                Color.red(p) * Color.red(color) / 255,
                Color.green(p) * Color.green(color) / 255,
                Color.blue(p) * Color.blue(color) / 255));
    }

    /** Shading towards the edges: the centre keeps its colour, the corners turn dark. */
    public Bitmap applyShadeEffect(Bitmap source) {
        return transform(source, (p, x, y, w, h) -> {
            double dx = (x - (w - 1) / 2.0) / (w / 2.0);
            double dy = (y - (h - 1) / 2.0) / (h / 2.0);
            double light = Math.max(0, 1 - (dx * dx + dy * dy) / 2);
            return Color.argb(Color.alpha(p), clamp(Color.red(p) * light), clamp(Color.green(p) * light),
                    clamp(Color.blue(p) * light));
        });
    }

    /** Each channel is multiplied by its own factor. */
    public Bitmap applyRgbFactors(Bitmap source, double red, double green, double blue) {
        return transform(source, (p, x, y, w, h) -> Color.argb(Color.alpha(p),
                clamp(Color.red(p) * red), clamp(Color.green(p) * green), clamp(Color.blue(p) * blue)));
    }

    /** The picture blended half and half with its own mirror image. */
    public Bitmap applyBlendEffect(Bitmap source) {
        int width = source.getWidth();
        int[] pixels = new int[width * source.getHeight()];
        source.getPixels(pixels, 0, width, 0, 0, width, source.getHeight());
        return transform(source, (p, x, y, w, h) -> {
            int mirror = pixels[y * w + w - 1 - x];
            return Color.argb(Color.alpha(p), (Color.red(p) + Color.red(mirror)) / 2,
                    (Color.green(p) + Color.green(mirror)) / 2, (Color.blue(p) + Color.blue(mirror)) / 2);
        });
    }
}
