/*
 * Launches ActivityMain through Robolectric and checks the screen it opens on: a MainFragment in
 * the frame layout, the app name in the header, one list row per WallpaperCategory value, and a
 * dialog already showing on top.
 */
package com.priribex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherActivityShowsMainScreenBehindStartDialog() {
        // setup() runs create, start, resume and visible, so the fragment transaction and the
        // dialog are both in place before anything is checked.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertTrue(fragment instanceof MainFragment);
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.textView_Header)).getText().toString());
        ListView list = fragment.getView().findViewById(R.id.listViewCustom);
        // The expected count comes from the enum itself, so adding or removing a category does not
        // break the test.
        assertEquals(MainFragment.WallpaperCategory.values().length, list.getAdapter().getCount());
        // getLatestDialog returns the most recently shown dialog; the cast fails if it is not the
        // androidx AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
