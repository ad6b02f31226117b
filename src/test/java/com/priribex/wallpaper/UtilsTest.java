/*
 * Tests helpers from app.utils and the support library under Robolectric, each against the test
 * application's files directory or preferences. Bitmap sizing is checked with fixed numbers,
 * stream decoding with generated PNGs, FileDownloader against a local TestSupport server,
 * BackgroundTaskQueue with a latch that waits for three outcomes, and PrefStore by saving and
 * reading values of three types.
 */
package com.priribex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import app.utils.AppUtils;
import app.utils.DownloadListener;
import app.utils.FileDownloader;
import app.utils.PrefStore;
import app.utils.Size;

import com.priribex.support_library.BackgroundTaskQueue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * The application Robolectric creates for each test supplies the files directory and
     * preferences used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sampleSizeAndFits() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 4000x3000 requested at 1000x750 is a quarter in each dimension, so the expected sample
        // size is 4; requesting the full size expects 1.
        assertEquals(4, AppUtils.calculateInSampleSize(options, 1000, 750));
        assertEquals(1, AppUtils.calculateInSampleSize(options, 4000, 3000));

        // A 1:1 target on 400x300 grows the short side to 400; shrinkToFit instead cuts the long
        // side to 300.
        Size grown = AppUtils.growToFit(new Size(400, 300), new Size(1, 1));
        assertEquals(400, grown.width);
        assertEquals(400, grown.height);
        Size shrunk = AppUtils.shrinkToFit(new Size(400, 300), new Size(1, 1));
        assertEquals(300, shrunk.width);
        assertEquals(300, shrunk.height);
    }

    /**
     * The test passes only if the second decode throws IOException; the first decode must succeed
     * and keep the full 40x30 size for a 10x10 CENTER_CROP target.
     */
    @Test(expected = IOException.class)
    public void decodeSampledBitmapNeedsResettableStream() throws Exception {
        // ByteArrayInputStream supports mark and reset.
        Bitmap bitmap = AppUtils.decodeSampledBitmap(new ByteArrayInputStream(TestSupport.png(0xff0000)), new Size(10, 10), ImageView.ScaleType.CENTER_CROP);
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
        File file = new File(app.getFilesDir(), "a.png");
        java.nio.file.Files.write(file.toPath(), TestSupport.png(0xff0000));
        // FileInputStream does not support mark and reset, so this decode is expected to throw.
        AppUtils.decodeSampledBitmap(new FileInputStream(file), new Size(10, 10), ImageView.ScaleType.FIT_CENTER);
    }

    /** Downloads to files/d and returns what the listener heard. */
    private List<String> download(String url) {
        // The list is returned as soon as download() returns, so the callers' assertions rely on
        // the listener having already been called.
        List<String> heard = new ArrayList<>();
        // The target path has no extension; the test below expects the file to appear as d.png.
        new FileDownloader(url, new File(app.getFilesDir(), "d").getAbsolutePath(), true).download(new DownloadListener() {
            @Override
            public void onError(String url, Exception ex) {
                heard.add("error " + ex.getMessage());
            }

            @Override
            public void onProgress(String url, int writtenBytes, int totalBytes) {
                heard.add(writtenBytes + "/" + totalBytes);
            }

            @Override
            public void onCancelled(String url) {
                heard.add("cancelled");
            }
        });
        return heard;
    }

    @Test
    public void fileDownloaderNamesByTypeAndReports() throws Exception {
        try (TestSupport server = new TestSupport()) {
            int size = TestSupport.png(0x00ff00).length;
            List<String> heard = download(server.url("/img/00ff00.png"));
            // The last entry must report the whole file written, and the saved file must be
            // exactly the generated PNG's size.
            assertEquals(size + "/" + size, heard.get(heard.size() - 1));
            assertEquals(size, new File(app.getFilesDir(), "d.png").length());

            heard = download(server.url("/nothing"));
            // A 404 must reach onError with this message and leave no file named "d" behind.
            assertTrue(heard.contains("error Server Error 404 Not Found"));
            assertTrue(!new File(app.getFilesDir(), "d").exists());
        }
    }

    @Test
    public void backgroundTaskQueueRunsInOrderOnOneThreadUntilStopped() throws Exception {
        // Synchronized because the handler appends on the queue's thread while the test thread
        // reads.
        List<String> done = Collections.synchronizedList(new ArrayList<>());
        // Three outcomes are awaited: two successful tasks and one error.
        CountDownLatch latch = new CountDownLatch(3);
        BackgroundTaskQueue queue = new BackgroundTaskQueue(new BackgroundTaskQueue.TaskHandler() {
            @Override
            public void execute(BackgroundTaskQueue queue, Object... data) {
                // A null payload throws, so onError is exercised between two normal tasks.
                if (data[0] == null) throw new IllegalStateException("bad");
                done.add(data[0] + "@" + Thread.currentThread().getName());
                latch.countDown();
            }

            @Override
            public void onError(BackgroundTaskQueue queue, Exception e) {
                done.add(e.getMessage());
                latch.countDown();
            }
        });
        queue.start();
        queue.enqueue("a");
        // The cast passes one null element instead of a null varargs array.
        queue.enqueue((Object) null);
        queue.enqueue("b");
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        String thread = done.get(0).split("@")[1];
        // Both tasks must report the same thread name, and "bad" must sit between them: the
        // failure goes to onError and the queue keeps running afterwards.
        assertEquals(List.of("a@" + thread, "bad", "b@" + thread), done);

        // After stop(), the task "c" must never run; the sleeps give any remaining worker time to
        // act, and the size must stay at 3.
        queue.stop();
        Thread.sleep(100);
        queue.enqueue("c");
        Thread.sleep(100);
        assertEquals(3, done.size());
    }

    @Test
    public void prefStoreTypedByDefaultAndSetOnlyUntilSaved() {
        // The value type of each store follows its default: Long, Integer, String.
        PrefStore<Long> time = new PrefStore<>("T_Time", 5L);
        PrefStore<Integer> count = new PrefStore<>("T_Count", 2);
        PrefStore<String> text = new PrefStore<>("T_Text", "x");
        // Nothing has been saved under this key yet, so the default 2 is read.
        assertEquals(2, PrefStore.getInt(app, count));
        text.set("y");
        assertEquals("y", PrefStore.get(app, text));
        // set() changes what is read only until a value has been put; after the put, set("w")
        // still reads "z".
        PrefStore.put(app, text, "z");
        text.set("w");
        assertEquals("z", PrefStore.get(app, text));
        // 1L << 40 is beyond the int range, so reading it back checks that the value is kept as a
        // long.
        PrefStore.put(app, time, 1L << 40);
        PrefStore.put(app, count, 7);
        assertEquals(1L << 40, (long) PrefStore.get(app, time));
        assertEquals(7, PrefStore.getInt(app, count));
    }
}
