/*
 * Runs in the foreground while automatic wallpaper changing is on. It owns the screen receiver and
 * a BackgroundTaskQueue whose handler downloads images. start, stop and startWallpaperWork are the
 * entry points, and only intents with action "A" make onStartCommand queue a download pass. Each
 * pass takes one random stored record for each tag below its share of the folder and downloads it
 * under a name that starts with the tag. The screen receiver then rotates through those files and
 * asks for more work on each screen event.
 */
package com.priribex.wallpaper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.utils.AppUtils;
import app.utils.DownloadListener;
import app.utils.FileDownloader;

import com.priribex.support_library.BackgroundTaskQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ServiceMain extends Service {
    private ScreenOnOffReceiver screenReceiver = null;

    private BackgroundTaskQueue backgroundTask = new BackgroundTaskQueue(new BackgroundTaskQueue.TaskHandler() {
        @Override
        public void execute(BackgroundTaskQueue queue, Object... params) {
            // With no network the pass ends without queuing another. Downloads resume only when
            // startWallpaperWork is called again, for example by the screen receiver.
            if (!AppUtils.isNetworkConnected(ServiceMain.this)) {
                return;
            }

            File downloadFolder = WallpaperHelper.getAutoDir(ServiceMain.this);
            ArrayList<String> tags = WallpaperHelper.loadEntries(ServiceMain.this);

            // No tags means nothing to download; this also keeps the division below from dividing
            // by zero.
            if (tags.size() == 0) return;

            // Up to 200 images in total, shared evenly between the tags
            final int localMax = 200 / tags.size();
            // Counted before any download, so the check at the end can tell whether this pass
            // added files.
            final int imageCount = downloadFolder.list().length;

            for (int i = 0; i < tags.size(); i++) {
                String tag = tags.get(i);

                {
                    File[] localImages = WallpaperHelper.listFilesWithPrefix(ServiceMain.this, tag);
                    // A tag holding its share is skipped; later tags still get their turn.
                    if (localImages.length == localMax)
                        continue;

                    // Only tags below their share fetch anything, one image per pass. For example,
                    // with 3 tags the share is 200 / 3 = 66, so a tag holding 40 images gets one
                    // more image on each pass.
                    if (localImages.length < localMax) {
                        ArrayList<ImageRecord> list = ImageRecord.getRandom(ServiceMain.this, tag, 1);
                        if (list.size() == 0) continue;

                        // The name starts with the tag, which listFilesWithPrefix is given when
                        // counting, and ends with the current time so each download gets a
                        // different name.
                        final String fileName = String.format(Locale.US, "%s_%d", tag, System.currentTimeMillis());
                        FileDownloader downloader = new FileDownloader(list.get(0).fullImageUrl, new File(downloadFolder, fileName).getAbsolutePath(), true);
                        downloader.download(new DownloadListener() {
                            @Override
                            public void onError(String url, Exception e) {
                                WallpaperHelper.logException(e);
                            }

                            @Override
                            public void onProgress(String url, int total, int progress) {
                                // Dividing by the total as a float gives the fraction done; 512 of
                                // 2048 logs 0.25.
                                AppUtils.logFormatted("Downloading.. %f %s", progress / ((float) total), fileName);
                            }

                            @Override
                            public void onCancelled(String url) {

                            }
                        });
                    }
                }
            }

            // Queues another pass while this one added images. Once no tag below its share gets
            // an image, the passes wait for the next screen event.
            if (downloadFolder.list().length > imageCount) {
                queue.enqueue();
                AppUtils.logMessage("requestBackgroundWork");
            }
        }

        @Override
        public void onError(BackgroundTaskQueue queue, Exception e) {
            WallpaperHelper.logException(e);
        }
    });

    /**
     * A null context is ignored. The action marks the intent so that onStartCommand queues a pass,
     * and startService creates the service first if it is not running.
     */
    public static void startWallpaperWork(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, ServiceMain.class);
        intent.setAction("A");
        context.startService(intent);
    }

    /**
     * Without requestBackgroundWork, the plain intent only makes sure the service is running;
     * onStartCommand queues nothing for it.
     */
    public static void start(Context context, boolean requestBackgroundWork) {
        if (context == null) return;
        if (requestBackgroundWork) {
            startWallpaperWork(context);
        } else {
            context.startService(new Intent(context, ServiceMain.class));
        }
    }

    public static void stop(Context context) {
        if (context == null) return;
        context.stopService(new Intent(context, ServiceMain.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The current time modulo 100000, so the id lies between 0 and 99999.
        int notificationId = (int) (System.currentTimeMillis() % 100000);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The package name is the channel id here, and the branch for older versions reuses it
            // when building the notification.
            String channelId = getPackageName();
            String channelName = "Auto wallpaper change";
            NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.enableVibration(false);
            chan.enableLights(false);
            chan.setShowBadge(false);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            startForeground(notificationId, new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.wallpaper)
                            .setContentTitle(getString(R.string.change_wallpaper_automatically))
                            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ActivityMain.class), 0))
                            .setCategory("transport")
                    .build());
        } else {
            startForeground(notificationId, new NotificationCompat.Builder(this, getPackageName())
                    .setSmallIcon(R.drawable.wallpaper)
                    .setContentTitle(getString(R.string.change_wallpaper_automatically))
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ActivityMain.class), 0))
                    .setCategory("transport")
                    .build());
        }

        // Screen on and off broadcasts reach only receivers registered in code, so the wallpaper
        // rotation works only while this service is alive; onDestroy unregisters the receiver.
        screenReceiver = new ScreenOnOffReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
        backgroundTask.start();
    }

    @Override
    public void onDestroy() {
        // Stops the queue first, then unregisters the receiver, then lets Service finish its own
        // teardown.
        backgroundTask.stop();
        if (screenReceiver != null)
            unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "A".equals(intent.getAction())) {
            backgroundTask.enqueue();
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the restart
        // delivers a null intent, which the null check above handles.
        return START_STICKY;
    }
}
