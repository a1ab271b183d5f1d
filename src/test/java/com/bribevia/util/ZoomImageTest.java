package com.bribevia.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Both zoom views in a 1000x100 view: the fit of each bitmap, then a pinch or a drag. */
@RunWith(RobolectricTestRunner.class)
public class ZoomImageTest {

    /** Draws the view and gives the bitmap's "scale x y". */
    private static String drawn(View view) {
        // Only the matrix of the last drawBitmap call is kept.
        final float[] m = new float[9];
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                matrix.getValues(m);
            }
        };
        if (view instanceof ZoomImage) ((ZoomImage) view).onDraw(canvas);
        else ((ZoomImageView) view).onDraw(canvas);
        return m[Matrix.MSCALE_X] + " " + m[Matrix.MTRANS_X] + " " + m[Matrix.MTRANS_Y];
    }

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** An event with a pointer at each x, on y = 50. */
    private static MotionEvent touch(int action, float... xs) {
        PointerProperties[] properties = new PointerProperties[xs.length];
        PointerCoords[] coords = new PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 50;
        }
        // The pointer count is xs.length; every pointer gets its own id.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomImageFitsEachBitmapAndPinchesFromTheFit() {
        ZoomImage view = new ZoomImage(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 1000, 100);
        // overflows more in pixels across, but by the larger factor down: fitted to the height
        view.setImageBitmap(bitmap(1200, 200));
        // Factors 1000/1200 = 0.83 and 100/200 = 0.5; the smaller, 0.5, gives width 600, centred
        // at (1000 − 600) / 2 = 200.
        assertEquals("0.5 200.0 0.0", drawn(view));
        view.setImageBitmap(bitmap(2000, 50));
        // Factors 0.5 and 100/50 = 2 give 0.5; height 25, centred at (100 − 25) / 2 = 37.5.
        assertEquals("0.5 0.0 37.5", drawn(view));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 150));
        // Finger spread goes 100 → 200, doubling 0.5 to 1.0; x: 100 − 100 × 2 = −100, y about 50:
        // 50 − 12.5 × 2 = 25.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200));
        // twice the size about the fingers' centre x = 100, as wide as the view before
        assertEquals("1.0 -100.0 25.0", drawn(view));
    }

    @Test
    public void zoomImageViewFitsEachBitmapAfterADrag() {
        ZoomImageView view = new ZoomImageView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 1000, 100);
        view.setImageBitmap(bitmap(1200, 200));
        assertEquals("0.5 200.0 0.0", drawn(view));
        // A move with no preceding down.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10));
        // A new bitmap is refitted whatever came before: factors 0.25 and 1 give 0.25, height 25,
        // centred at 37.5.
        view.setImageBitmap(bitmap(4000, 100));
        assertEquals("0.25 0.0 37.5", drawn(view));
        // A lone move again leaves the fit as it was.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10));
        assertEquals("0.25 0.0 37.5", drawn(view));
    }
}
