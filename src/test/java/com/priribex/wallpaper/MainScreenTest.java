/*
 * Robolectric tests drive the main screen of ActivityMain. They cover the chosen tab, which is
 * saved in PrefStore and reused in a category's search header. They cover the per-category
 * auto-change switch, which records an entry and starts ServiceMain, and ScreenOnOffReceiver,
 * which turns files in the auto directory into the system wallpaper. They also cover the settings
 * icon, which logs stored records and files. Each test builds a fresh activity with start() and
 * reaches views through mainFragment and categoryRow, and some serve images from a local
 * TestSupport server.
 */
package com.priribex.wallpaper;

import static com.priribex.wallpaper.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.utils.PrefStore;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Glide keeps a process-wide singleton; clearing it after each test stops the next test's
        // new Application from meeting a Glide bound to the old one.
        Glide.tearDown();
    }

    static ActivityMain start() {
        // setup() runs the activity through create, start, resume and visible, so the fragment
        // views exist by the time this returns.
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    static MainFragment mainFragment(ActivityMain activity) {
        // The main fragment is found by the tag "FragmentMain"; a null here means it was not added
        // under that tag.
        return (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("FragmentMain");
    }

    static View categoryRow(ActivityMain activity, int position) {
        ListView list = mainFragment(activity).getView().findViewById(R.id.listViewCustom);
        // Asking the adapter for the row with a null convertView builds a real row with its
        // listeners attached, without the ListView having to be laid out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void chosenTabIsKeptAndSearchedWithCategory() {
        ActivityMain activity = start();
        LinearLayout tabs = mainFragment(activity).getView().findViewById(R.id.linearLayout_Tabs);
        // Tab children sit in MainTab declaration order, so ordinal() picks the QUOTES tab view.
        tabs.getChildAt(MainFragment.MainTab.QUOTES.ordinal()).performClick();
        assertEquals(MainFragment.MainTab.QUOTES.ordinal(), PrefStore.getInt(app, AppMain.lastPictureType));

        // A second activity in the same test shares the Application's preferences, so it must
        // restore the saved tab.
        ActivityMain again = start();
        tabs = mainFragment(again).getView().findViewById(R.id.linearLayout_Tabs);
        assertTrue(tabs.getChildAt(MainFragment.MainTab.QUOTES.ordinal()).isSelected());
        assertTrue(!tabs.getChildAt(MainFragment.MainTab.WALLPAPER.ordinal()).isSelected());

        categoryRow(again, 0).performClick();
        // The category click reaches the image list through a fragment transaction, so the test
        // waits until the frame holds ImageListFragment before reading the header.
        idleUntil(() -> again.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof ImageListFragment);
        // On the quotes tab the header is the category, the word "quotes" and the stored quote
        // language, e.g. "Nature quotes " followed by that language value.
        assertEquals("Nature quotes " + PrefStore.get(app, AppMain.quoteLanguage),
                ((TextView) again.findViewById(R.id.textView_Header)).getText().toString());
    }

    @Test
    public void switchRunsServiceThatDownloadsRecordedImages() throws Exception {
        try (TestSupport server = new TestSupport()) {
            // The record must exist before the activity starts, so the service has an image URL to
            // download for the "Nature" category.
            ImageRecord.insert(app, "Nature", server.url("/img/00ff00.png"), server.url("/img/00ff00.png"), "1");
            ActivityMain activity = start();
            Switch autoChange = categoryRow(activity, 0).findViewById(R.id.switch_Auto);
            autoChange.performClick();
            // Switching on stores the category in the auto-change entry list, here as its only
            // entry.
            assertEquals(Collections.singletonList("Nature"), WallpaperHelper.loadEntries(app));

            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(ServiceMain.class.getName(), started.getComponent().getClassName());
            // Robolectric does not run started services by itself, so the service is built from
            // the captured intent and onStartCommand is called by hand.
            ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class, started).create().startCommand(0, 1);
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
            assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof ScreenOnOffReceiver));
            File dir = WallpaperHelper.getAutoDir(app);
            // The download finishes off the main thread, so the test polls until a file appears in
            // the auto directory.
            idleUntil(() -> dir.list().length > 0);
            service.destroy();
            // Downloaded files are named by category, an underscore, digits and the image
            // extension.
            assertTrue(dir.list()[0].matches("Nature_\\d+\\.png"));

            // A second click switches auto-change off: the entry is removed and the service is
            // stopped.
            autoChange.performClick();
            assertTrue(WallpaperHelper.loadEntries(app).isEmpty());
            assertEquals(ServiceMain.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
    }

    @Test
    public void screenOffSetsNextFileAndScreenOnRecordsMarker() throws Exception {
        // Two files are written straight into the auto directory with category_number names, one
        // red and one blue PNG, so the receiver has two candidates to alternate between.
        File dir = WallpaperHelper.getAutoDir(app);
        for (String name : Arrays.asList("Nature_1.png", "Nature_2.png")) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(TestSupport.png(name.contains("1") ? 0xff0000 : 0x0000ff));
            }
        }
        ScreenOnOffReceiver receiver = new ScreenOnOffReceiver();
        // Three screen-off events must give alternation: the first and third colours match and the
        // second differs, which shows the receiver cycling through both files.
        int[] colours = new int[3];
        for (int i = 0; i < 3; i++) {
            receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
            Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
            // Pixel (5, 5) is sampled as the colour of the solid-colour test image.
            colours[i] = wallpaper.getPixel(5, 5);
        }
        assertNotEquals(colours[0], colours[1]);
        assertEquals(colours[0], colours[2]);
        // Screen-off also starts a service with the action "A".
        assertEquals("A", shadowOf(app).getNextStartedService().getAction());

        // Two days in milliseconds is 2 * 24 * 60 * 60 * 1000 = 172,800,000; the long suffix keeps
        // the product in long arithmetic.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        PrefStore.put(app, AppMain.lastInterstitialAdTime, twoDaysAgo);
        // With the stored time two days old, screen-on overwrites it with about the current time,
        // which is checked to within one minute.
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        long marked = PrefStore.get(app, AppMain.lastInterstitialAdTime);
        assertTrue(System.currentTimeMillis() - marked < 60_000);
        // A second screen-on straight away leaves the stored time unchanged, so the marker is
        // rewritten only when the old one is older.
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(marked, (long) PrefStore.get(app, AppMain.lastInterstitialAdTime));
    }

    @Test
    public void settingsIconLogsRecordsAndFiles() throws Exception {
        // The record and the file are created before the activity starts, so the settings click
        // has one of each to log.
        ImageRecord.insert(app, "Cars", "http://127.0.0.1/full.png", "http://127.0.0.1/small.png", "1");
        new File(WallpaperHelper.getAutoDir(app), "Cars_5.png").createNewFile();
        ActivityMain activity = start();
        activity.findViewById(R.id.imageView_Settings).performClick();
        // Both lines are logged under the tag "ABCD1234": the record line holds index 0, the type
        // and the full URL, and each file line starts with "--->>>".
        String log = ShadowLog.getLogsForTag("ABCD1234").toString();
        assertTrue(log.contains("0 --> Cars http://127.0.0.1/full.png"));
        assertTrue(log.contains("--->>> Cars_5.png"));
    }
}
