/*
 * Checks crop geometry three ways: CropTransformation applied to a bitmap through Glide's
 * Transformation API and its cache identity, CropView's ratio fitting and drag clamping after real
 * measure and layout, and WallpaperTarget.fromOrdinal's range. Glide is torn down after each test
 * so the next one gets a fresh instance.
 */
package com.priribex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.utils.CropTransformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.priribex.support_library.CropView;

import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropRulesTest {
    @After
    public void tearDown() {
        Glide.tearDown();
    }

    @Test
    public void cropTransformationTurnsFractionsIntoPixels() {
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        source.setPixel(100, 20, Color.RED);
        // Fractions scale by the source size: x 0.25..0.75 of 400 is 100..300 and y 0.1..0.6 of
        // 200 is 20..120, so the result is 200x100 and its pixel (0, 0) is the red source pixel
        // (100, 20).
        Resource<Bitmap> result = new CropTransformation(new RectF(0.25f, 0.1f, 0.75f, 0.6f)).transform(
                RuntimeEnvironment.getApplication(), BitmapResource.obtain(source, Glide.get(RuntimeEnvironment.getApplication()).getBitmapPool()), 400, 200);
        assertEquals(200, result.get().getWidth());
        assertEquals(100, result.get().getHeight());
        assertEquals(Color.RED, result.get().getPixel(0, 0));

        // Glide's caches tell crops apart only by equals, hashCode and the disk cache key
        CropTransformation same = new CropTransformation(new RectF(0.25f, 0.1f, 0.75f, 0.6f));
        CropTransformation other = new CropTransformation(new RectF(0f, 0.1f, 0.75f, 0.6f));
        assertEquals(same, new CropTransformation(new RectF(0.25f, 0.1f, 0.75f, 0.6f)));
        assertEquals(same.hashCode(), new CropTransformation(new RectF(0.25f, 0.1f, 0.75f, 0.6f)).hashCode());
        assertNotEquals(same, other);
        // Only left differs between the two, and that alone must change the key.
        assertNotEquals(diskCacheKey(same), diskCacheKey(other));
    }

    /**
     * Turns whatever the transformation feeds into the digest into a comparable string.
     */
    private static String diskCacheKey(CropTransformation crop) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            crop.updateDiskCacheKey(digest);
            return java.util.Arrays.toString(digest.digest());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * A down and one move at the same timestamp, with no up; the view is then laid out again at
     * 1000x400 before the rect is read.
     */
    private static void drag(CropView view, int x, int y, int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        layout(view, 1000, 400);
    }

    @Test
    public void cropViewFitsRatioAndClampsDrags() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CropView crop = new CropView(activity, null);
        layout(crop, 1000, 400);
        crop.setAspectRatio(16, 9);
        // Laid out again after setAspectRatio, as drag does, before the rect is read.
        layout(crop, 1000, 400);
        // 16:9 in 1000x400 is 711x400: 144 px on each side, and never less than 1 px
        assertEquals(new RectF(0.144f, 0.0025f, 0.856f, 0.9975f), crop.getCropRect());

        // the whole area moves, up to the view's edge
        drag(crop, 500, 200, 5000, 0);
        // The area is 0.712 wide (0.856 - 0.144); pushed 5000 px right it stops with right at
        // 0.999, 1 px short of the edge, and left at 0.999 - 0.712 = 0.287.
        assertEquals(0.287f, crop.getCropRect().left, 0.0001);
        assertEquals(0.999f, crop.getCropRect().right, 0.0001);

        // the left handle moves only the left edge, not past the view's edge
        drag(crop, 287, 200, -100, 0);
        // Grabbed at x 287, on the left edge, and dragged 100 px left: left goes to 187 / 1000 =
        // 0.187 while right stays.
        assertEquals(0.187f, crop.getCropRect().left, 0.0001);
        assertEquals(0.999f, crop.getCropRect().right, 0.0001);
        // Grabbed at 188, 1 px right of the new edge at 187, and dragged 1000 px left: left clamps
        // 1 px inside the view, at 0.001.
        drag(crop, 188, 200, -1000, 0);
        assertEquals(0.001f, crop.getCropRect().left, 0.0001);
    }

    @Test
    public void wallpaperTargetOutOfRangeIsNull() {
        // Ordinal 2 is Both; 3 and -1 give null, not an exception.
        assertEquals(WallpaperHelper.WallpaperTarget.Both, WallpaperHelper.WallpaperTarget.fromOrdinal(2));
        assertNull(WallpaperHelper.WallpaperTarget.fromOrdinal(3));
        assertNull(WallpaperHelper.WallpaperTarget.fromOrdinal(-1));
    }
}
