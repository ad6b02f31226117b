/*
 * Walks the image editor end to end: opens the pager on one TestSupport image, enters
 * ImageEditorFragment, applies preview styles and crop ratios, and checks their effect on the
 * bitmap WallpaperManager's shadow receives. The helpers reuse ImageActionsTest's menu and popup
 * steps, and main-looper idling runs the posted UI work between clicks.
 */
package com.priribex.wallpaper;

import static com.priribex.wallpaper.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.priribex.support_library.CropView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /**
     * Opens the crop menu, requires its 11 entries, and fires the listener for each item titled
     * ratio, so an absent title selects nothing; the 100 ms idle then runs the work the choice
     * posts.
     */
    private static void chooseCrop(View view, String ratio) {
        view.findViewById(R.id.imageView_Crop).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertEquals(11, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(ratio))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Sets the home screen from the editor and returns the wallpaper's width / height. */
    private static double setWallpaper(View view) {
        ImageActionsTest.setWallpaper(view.findViewById(R.id.imageView_SetWallpaper), WallpaperHelper.WallpaperTarget.HomeScreen);
        // Waits for the success message, then closes that popup with its negative button before
        // reading the home-screen bitmap.
        idleUntil(() -> ImageActionsTest.popupMessage().equals(view.getContext().getString(R.string.wallpaper_set_successfully)));
        ImageActionsTest.popupView().findViewById(R.id.button_Negative).performClick();
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(view.getContext())).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // Width over height, e.g. 1.0 for a square.
        return wallpaper.getWidth() / (double) wallpaper.getHeight();
    }

    @Test
    public void stylesAndCropReachTheWallpaperAndBackHidesCropFirst() throws Exception {
        try (TestSupport server = new TestSupport()) {
            ActivityMain activity = ImageActionsTest.openPager(MainFragment.MainTab.WALLPAPER, server.url("/img/00ff00.png"));
            activity.findViewById(R.id.imageView_Edit).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ImageEditorFragment editor = (ImageEditorFragment) activity.getSupportFragmentManager().findFragmentByTag("FragmentImageEditorTemp");
            View view = editor.getView();
            assertEquals(activity.getString(R.string.edit_image), ((TextView) activity.findViewById(R.id.textView_Header)).getText().toString());
            View progress = view.findViewById(R.id.progressBar);
            idleUntil(() -> progress.getVisibility() == View.GONE);

            LinearLayout previews = view.findViewById(R.id.linearLayout_PreviewImages);
            assertEquals(13, previews.getChildCount());
            previews.getChildAt(1).performClick();
            // A style click shows progress while it runs; the click at index 10 arrives during
            // that and only yields the please-wait toast.
            assertEquals(View.VISIBLE, progress.getVisibility());
            previews.getChildAt(10).performClick();
            assertEquals(activity.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
            idleUntil(() -> progress.getVisibility() == View.GONE);
            // the circle style makes the 4:3 image square
            assertEquals(1.0, setWallpaper(view), 0.02);

            previews.getChildAt(0).performClick();
            idleUntil(() -> progress.getVisibility() == View.GONE);
            CropView crop = view.findViewById(R.id.cropView);
            // Clear hides the crop view; a ratio title shows it again.
            chooseCrop(view, "Clear");
            assertEquals(View.GONE, crop.getVisibility());
            chooseCrop(view, "1:2");
            assertEquals(View.VISIBLE, crop.getVisibility());
            RectF rect = crop.getCropRect();
            // Fractions times view pixels give the on-screen aspect: e.g. a rect 0.2 wide and 1.0
            // high in a 1000x400 view is 200/400 = 0.5.
            assertEquals(0.5, rect.width() * crop.getWidth() / (rect.height() * crop.getHeight()), 0.02);
            // The set wallpaper keeps the 1:2 crop, checked with a looser tolerance than the
            // on-screen rect.
            assertEquals(0.5, setWallpaper(view), 0.05);

            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // The first back press only leaves crop mode and keeps the editor; the second removes
            // the editor fragment.
            assertEquals(View.GONE, crop.getVisibility());
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentImageEditorTemp"));
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentImageEditorTemp"));
        }
    }
}
