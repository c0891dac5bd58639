package zalnetec.videocallerringtone.Activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a photo cut to the shape of a mask (the mask's alpha). While transformation is on, the
 * user drags and pinches the photo inside the mask.
 */
public class MaskImageView extends ImageView {
    private Bitmap photo;
    private Bitmap mask;
    private Bitmap masked;
    private final Matrix photoMatrix = new Matrix();
    private boolean transformation;
    private boolean dragging;
    private float lastX, lastY;
    private final ScaleGestureDetector scaleDetector;

    public MaskImageView(Context context) {
        this(context, null);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float[] focus = toMask(detector.getFocusX(), detector.getFocusY(), false);
                photoMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), focus[0], focus[1]);
                compose();
                return true;
            }
        });
    }

    /**
     * A photo of another size than the one shown is fitted to cover the mask; one of the same
     * size, such as an effect's result, keeps the position the user gave the last one.
     */
    public void setImageWithMask(Bitmap photo, Bitmap mask) {
        if (this.photo == null || this.photo.getWidth() != photo.getWidth() || this.photo.getHeight() != photo.getHeight()) {
            float scale = Math.max((float) mask.getWidth() / photo.getWidth(), (float) mask.getHeight() / photo.getHeight());
            photoMatrix.setScale(scale, scale);
            photoMatrix.postTranslate((mask.getWidth() - photo.getWidth() * scale) / 2, (mask.getHeight() - photo.getHeight() * scale) / 2);
        }
        this.photo = photo;
        this.mask = mask;
        compose();
    }

    public void setTransformation(boolean transformation) {
        this.transformation = transformation;
    }

    /** The masked picture as shown, the size of the mask. */
    public Bitmap getBitmap() {
        return masked;
    }

    private void compose() {
        masked = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(masked);
        canvas.drawBitmap(photo, photoMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        Paint maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        setImageBitmap(masked);
    }

    /** Maps a point, or a distance when vector is true, from the view to the mask's pixels. */
    private float[] toMask(float x, float y, boolean vector) {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] values = {x, y};
        if (vector) {
            inverse.mapVectors(values);
        } else {
            inverse.mapPoints(values);
        }
        return values;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!transformation || photo == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && dragging && event.getPointerCount() == 1) {
            float[] move = toMask(event.getX() - lastX, event.getY() - lastY, true);
            photoMatrix.postTranslate(move[0], move[1]);
            compose();
        }
        // A drag goes on only from a one-finger event, so lifting one finger of a pinch does
        // not make the photo jump.
        dragging = event.getPointerCount() == 1 && action != MotionEvent.ACTION_UP;
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
