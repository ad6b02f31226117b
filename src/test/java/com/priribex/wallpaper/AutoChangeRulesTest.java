/*
 * Runs ServiceMain's automatic download passes under Robolectric against a local TestSupport
 * server and checks the state around them: the auto-change entries in preferences, ImageRecord
 * rows in wallpaper.db, and files in the auto directory. Pass-based tests start the service, let
 * half a second of wall-clock time pass, destroy it and count the server's requests.
 */
package com.priribex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.utils.PrefStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AutoChangeRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service's download passes for a while and returns what the server was asked. */
    private int runPasses(TestSupport server) throws InterruptedException {
        // create then startCommand, the order in which the system calls them.
        ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class, new Intent().setAction("A")).create().startCommand(0, 1);
        Thread.sleep(500);
        service.destroy();
        return server.requests.get();
    }

    @Test
    public void passWithoutEntriesOrNetworkFetchesNothing() throws Exception {
        try (TestSupport server = new TestSupport()) {
            ImageRecord.insert(app, "Nature", server.url("/img/00ff00.png"), "small", "1");
            // No entry chosen: a stored record alone leads to no request.
            assertEquals(0, runPasses(server));

            WallpaperHelper.addEntry(app, "Nature");
            // With an entry but no active network there are still no requests and nothing is
            // written to the auto directory.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            assertEquals(0, runPasses(server));
            assertEquals(0, WallpaperHelper.getAutoDir(app).list().length);
        }
    }

    @Test
    public void entryHoldingItsShareOfTwoHundredGetsNoMoreWhileLaterOnesFill() throws Exception {
        try (TestSupport server = new TestSupport()) {
            WallpaperHelper.addEntry(app, "Nature");
            WallpaperHelper.addEntry(app, "Cars");
            ImageRecord.insert(app, "Nature", server.url("/img/00ff00.png"), "small", "1");
            ImageRecord.insert(app, "Cars", server.url("/img/0000ff.png"), "small", "1");
            File dir = WallpaperHelper.getAutoDir(app);
            // With two entries a share of 200 is 100 each, so these 100 files fill Nature's share;
            // the pass must add none to Nature yet still download for Cars.
            for (int i = 0; i < 100; i++) new File(dir, "Nature_" + i).createNewFile();
            runPasses(server);
            assertEquals(100, WallpaperHelper.listFilesWithPrefix(app, "Nature").length);
            assertTrue(WallpaperHelper.listFilesWithPrefix(app, "Cars").length > 0);
        }
    }

    @Test
    public void passesStopWhenNothingIsAdded() throws Exception {
        try (TestSupport server = new TestSupport()) {
            WallpaperHelper.addEntry(app, "Nature");
            WallpaperHelper.addEntry(app, "Cars");
            // Only Nature has a record and its URL fails, so one request is made; since it adds
            // nothing the passes stop rather than retry.
            ImageRecord.insert(app, "Nature", server.url("/missing.png"), "small", "1");
            assertEquals(1, runPasses(server));
        }
    }

    @Test
    public void recordsKeepToTheirTypeAndOneImageOnce() {
        assertTrue(ImageRecord.insert(app, "Nature", "http://a/1", "s1", "t") > 0);
        // A repeat of type and full URL returns 0, as the table's UNIQUE (ImageType, UrlFullImage)
        // refuses it; the same URL under another type is accepted.
        assertEquals(0, ImageRecord.insert(app, "Nature", "http://a/1", "s1", "t"));
        assertTrue(ImageRecord.insert(app, "Cars", "http://a/1", "s1", "t") > 0);
        ImageRecord.insert(app, "Cars", "http://a/2", "s2", "t");

        ArrayList<ImageRecord> nature = ImageRecord.getByType(app, "Nature");
        assertEquals(1, nature.size());
        assertEquals("http://a/1", nature.get(0).fullImageUrl);
        // getRandom returns at most what exists: 5 asked of 2 Cars rows gives 2, and 1 asked gives
        // 1.
        ArrayList<ImageRecord> cars = ImageRecord.getRandom(app, "Cars", 5);
        assertEquals(2, cars.size());
        for (ImageRecord record : cars) assertEquals("Cars", record.imageType);
        assertEquals(1, ImageRecord.getRandom(app, "Cars", 1).size());
        assertEquals(3, ImageRecord.getAll(app).size());

        app.deleteDatabase("wallpaper.db");
        // A directory where the database file should be makes opening fail, and insert reports 0
        // instead of throwing.
        app.getDatabasePath("wallpaper.db").mkdirs();
        assertEquals(0, ImageRecord.insert(app, "Cars", "http://a/3", "s3", "t"));
    }

    @Test
    public void entriesAreAddedOnceAndRemovedEverywhere() {
        assertTrue(WallpaperHelper.addEntry(app, "Nature"));
        assertFalse(WallpaperHelper.addEntry(app, "Nature"));
        // A raw array holding Nature twice: removeEntry drops every occurrence and returns the
        // count left, 1 for Cars.
        PrefStore.put(app, AppMain.autoChangeableWallpaperType, "[\"Nature\",\"Cars\",\"Nature\"]");
        assertEquals(1, WallpaperHelper.removeEntry(app, "Nature"));
        assertEquals(Collections.singletonList("Cars"), WallpaperHelper.loadEntries(app));

        PrefStore.put(app, AppMain.autoChangeableWallpaperType, "not json");
        // An unparseable stored value reads as empty; addEntry then returns false and removeEntry
        // 0.
        assertTrue(WallpaperHelper.loadEntries(app).isEmpty());
        assertFalse(WallpaperHelper.addEntry(app, "Space"));
        assertEquals(0, WallpaperHelper.removeEntry(app, "Space"));
    }
}
