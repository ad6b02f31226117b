/*
 * Exercises the pager's actions on a single TestSupport image: setting the wallpaper on chosen
 * screens, failures, the GIF tab's hidden actions, saving to external storage after the permission
 * round trip, sharing through the FileProvider, and AdPopup's single-instance rule. openPager,
 * popupView, popupMessage and setWallpaper are static so EditorTest drives the same flow. Actions
 * pass through a confirming AdPopup, read back as Robolectric's latest PopupWindow, and background
 * work is waited out with idleUntil rather than a fixed sleep.
 */
package com.priribex.wallpaper;

import static com.priribex.wallpaper.TestSupport.anchor;
import static com.priribex.wallpaper.TestSupport.idleUntil;
import static com.priribex.wallpaper.TestSupport.playPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ImageActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // A fresh Glide per test, as in the other tests here.
        Glide.tearDown();
        // a popup left showing belongs to this test's looper, which the next test no longer has
        AdPopup popup = AdPopup.getInstance();
        if (popup != null) popup.dismiss();
    }

    /** Results of one page, the grid's first image opened in the pager. */
    static ActivityMain openPager(MainFragment.MainTab tab, String thumb) throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Shows results for the fixed query Nature at AnySize, with false and no category as the
        // last two arguments, then idles so the fragment exists.
        activity.showImageList(tab, "Nature", MainFragment.WallpaperSize.AnySize, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        View view = ResultsTest.imageList(activity).getView();
        // Plays a page holding one anchor into the results WebView: thumbnail thumb, full image at
        // a fixed URL, declared 40x30, the 4:3 shape EditorTest relies on.
        playPage(view.findViewById(R.id.webView), anchor(thumb, "http://full.example/1.png", 40, 30));
        RecyclerView grid = view.findViewById(R.id.recyclerView);
        // Position 0 is bound only after looper work the page triggers, so the test waits for its
        // holder before clicking.
        idleUntil(() -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Returns the activity with the pager open on that image.
        return activity;
    }

    static View popupView() {
        // The content of the latest PopupWindow; once a newer popup opens, this returns that one
        // instead.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static String popupMessage() {
        return ((TextView) popupView().findViewById(R.id.textView_Message)).getText().toString();
    }

    /** Picks a target in the menu that set-wallpaper shows, then answers the confirm popup. */
    static void setWallpaper(View icon, WallpaperHelper.WallpaperTarget target) {
        icon.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item is found by id equal to the target's ordinal, so the menu's ids must follow
        // WallpaperTarget's order.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(target.ordinal()));
        // Every set first asks for confirmation; the positive button goes ahead.
        assertEquals(icon.getContext().getString(R.string.are_you_sure), popupMessage());
        popupView().findViewById(R.id.button_Positive).performClick();
    }

    @Test
    public void setWallpaperOnChosenScreens() throws Exception {
        try (TestSupport server = new TestSupport()) {
            ActivityMain activity = openPager(MainFragment.MainTab.WALLPAPER, server.url("/img/00ff00.png"));
            activity.findViewById(R.id.imageView_SetWallpaper).performClick();
            Menu targets = ShadowPopupMenu.getLatestPopupMenu().getMenu();
            // Three targets in ordinal order, the second titled Lock screen.
            assertEquals(3, targets.size());
            assertEquals("Lock screen", targets.getItem(1).getTitle().toString());
            setWallpaper(activity.findViewById(R.id.imageView_SetWallpaper), WallpaperHelper.WallpaperTarget.LockScreen);
            // Confirming a set stops ServiceMain.
            assertEquals(ServiceMain.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            idleUntil(() -> popupMessage().equals(app.getString(R.string.wallpaper_set_successfully)));
            WallpaperManager manager = WallpaperManager.getInstance(app);
            // Only the lock screen got the bitmap: its pixel matches the served image and the
            // home-screen bitmap is absent.
            assertEquals(0xff00ff00, shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK).getPixel(1, 1));
            assertNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));

            activity.findViewById(R.id.imageView_SetWallpaper).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // Choosing item 2 and then the negative button cancels, leaving no AdPopup instance.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
            popupView().findViewById(R.id.button_Negative).performClick();
            assertNull(AdPopup.getInstance());
        }
    }

    @Test
    public void imageThatFailsShowsErrorAndGifHidesWallpaperActions() throws Exception {
        try (TestSupport server = new TestSupport()) {
            ActivityMain activity = openPager(MainFragment.MainTab.WALLPAPER, server.url("/missing.png"));
            ViewPager pager = activity.findViewById(R.id.viewPager);
            // Waits for the page's second child to go, then checks its ImageView still holds a
            // drawable though the image URL failed.
            idleUntil(() -> pager.getChildCount() > 0 && ((ViewGroup) pager.getChildAt(0)).getChildAt(1).getVisibility() == View.GONE);
            ViewGroup page = (ViewGroup) pager.getChildAt(0);
            assertNotNull(((ImageView) page.getChildAt(0)).getDrawable());
            setWallpaper(activity.findViewById(R.id.imageView_SetWallpaper), WallpaperHelper.WallpaperTarget.Both);
            // Setting a wallpaper from the failed image reports error_setting_wallpaper.
            idleUntil(() -> popupMessage().equals(app.getString(R.string.error_setting_wallpaper)));

            ActivityMain gif = openPager(MainFragment.MainTab.GIF, server.url("/img/00ff00.png"));
            // On the GIF tab set-wallpaper and edit are hidden while share stays.
            assertEquals(View.GONE, gif.findViewById(R.id.imageView_SetWallpaper).getVisibility());
            assertEquals(View.GONE, gif.findViewById(R.id.imageView_Edit).getVisibility());
            assertEquals(View.VISIBLE, gif.findViewById(R.id.imageView_Share).getVisibility());
        }
    }

    @Test
    public void downloadAsksPermissionThenSavesUnderAppFolder() throws Exception {
        try (TestSupport server = new TestSupport()) {
            ActivityMain activity = openPager(MainFragment.MainTab.WALLPAPER, server.url("/img/0000ff.png"));
            activity.findViewById(R.id.imageView_Download).performClick();
            // Without the permission the click only requests WRITE_EXTERNAL_STORAGE and shows no
            // popup.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            assertNull(AdPopup.getInstance());

            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The permission result for request code 1000 is delivered by hand; with it granted,
            // the download's confirm popup appears and is accepted.
            activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            popupView().findViewById(R.id.button_Positive).performClick();
            File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
            idleUntil(() -> popupMessage().startsWith(app.getString(R.string.success)));
            // Files land in external storage under the app_name folder, and the success message
            // ends with that folder's path.
            assertTrue(popupMessage().endsWith(folder.getAbsolutePath()));
            File[] saved = folder.listFiles();
            assertEquals(1, saved.length);
            // Exactly one file, named digits plus .png, e.g. 12345.png.
            assertTrue(saved[0].getName().matches("\\d+\\.png"));
        }
    }

    @Test
    public void interruptedPermissionRequestCountsAsRefused() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ArrayList<Boolean> answers = new ArrayList<>();
        // Without the permission the call returns false and leaves the answer to the callback.
        assertFalse(activity.requestStoragePermission(answers::add));
        // Empty arrays, as an interrupted request delivers, must produce exactly one false answer.
        activity.onRequestPermissionsResult(1000, new String[0], new int[0]);
        assertEquals(java.util.List.of(false), answers);
    }

    @Test
    public void downloadServerErrorShowsError() throws Exception {
        try (TestSupport server = new TestSupport()) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityMain activity = openPager(MainFragment.MainTab.WALLPAPER, server.url("/missing.png"));
            activity.findViewById(R.id.imageView_Download).performClick();
            popupView().findViewById(R.id.button_Positive).performClick();
            // A failing download shows error_downloading_wallpaper with a visible OK button, the
            // negative one, which dismisses the popup.
            idleUntil(() -> popupMessage().equals(app.getString(R.string.error_downloading_wallpaper)));
            View ok = popupView().findViewById(R.id.button_Negative);
            assertEquals(View.VISIBLE, ok.getVisibility());
            ok.performClick();
            assertNull(AdPopup.getInstance());
        }
    }

    @Test
    public void shareWritesJpegAndStartsChooserWithContentUri() throws Exception {
        try (TestSupport server = new TestSupport()) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityMain activity = openPager(MainFragment.MainTab.WALLPAPER, server.url("/img/ff0000.png"));
            activity.findViewById(R.id.imageView_Share).performClick();
            popupView().findViewById(R.id.button_Positive).performClick();
            // Waits for the chooser the confirmed share starts.
            idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // The chooser wraps ACTION_SEND_MULTIPLE; its first stream is a content URI under the
            // app's fileprovider authority.
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
            ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            Uri uri = uris.get(0);
            assertEquals("content", uri.getScheme());
            assertEquals("com.priribex.wallpaper.fileprovider", uri.getAuthority());
            // The last path segment is resolved against filesDir; the file there must be a .jpg
            // that decodes.
            File file = new File(app.getFilesDir(), uri.getLastPathSegment());
            assertTrue(file.getName().endsWith(".jpg"));
            assertNotNull(android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath()));
        }
    }

    @Test
    public void popupHidesZeroTextsAndClosesAnEarlierOne() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View anchor = activity.findViewById(R.id.frameLayout);
        AdPopup.PopupListener listener = new AdPopup.PopupListener() {
            @Override
            public void onPositive(AdPopup current) {
            }

            @Override
            public void onNegative(AdPopup current) {
            }
        };
        new AdPopup(anchor, listener).setHeaderRes(R.string.share_image).show();
        // The first popup, shown with only a header, is captured before the second replaces it.
        PopupWindow earlier = shadowOf(app).getLatestPopupWindow();
        // Showing a second popup dismisses the earlier window and makes the new one the instance;
        // header and message resource 0 hide those text views.
        AdPopup popup = new AdPopup(anchor, listener).setHeaderRes(0).setMessageRes(0).show();
        assertFalse(earlier.isShowing());
        assertSame(popup, AdPopup.getInstance());
        assertEquals(View.GONE, popupView().findViewById(R.id.textView_Header).getVisibility());
        assertEquals(View.GONE, popupView().findViewById(R.id.textView_Message).getVisibility());
    }
}
