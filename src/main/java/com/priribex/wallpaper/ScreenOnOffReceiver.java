/*
 * ServiceMain registers this receiver for screen on and screen off broadcasts. On screen off it
 * sets the next file from the auto-change folder as the wallpaper, stepping through a shuffled
 * order that its fields keep between broadcasts. On screen on it updates the stored interstitial
 * time once a day has passed. Every broadcast then asks ServiceMain to queue download work.
 */
package com.priribex.wallpaper;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.utils.PrefStore;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ScreenOnOffReceiver extends BroadcastReceiver {
    private ArrayList<File> wallpaperFiles = new ArrayList<>(10);
    private int currentIndex = -1;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            {
                File[] list = WallpaperHelper.getAutoDir(context).listFiles();
                // Reshuffles only when the file count differs from the cached list, for example
                // after a download adds a file.
                if (wallpaperFiles.size() != list.length) {
                    wallpaperFiles.clear();
                    wallpaperFiles.addAll(Arrays.asList(list));
                    Collections.shuffle(wallpaperFiles);
                }

                currentIndex++;
                // Wraps to the start after the last file; with 3 files the index runs 0, 1, 2, 0.
                if (currentIndex >= wallpaperFiles.size()) currentIndex = 0;

                WallpaperManager wallpaperManager = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
                FileInputStream fileInputStream = null;
                try {
                    // With an empty folder, get throws inside the try, so the error is only
                    // logged.
                    fileInputStream = new FileInputStream(wallpaperFiles.get(currentIndex));
                    wallpaperManager.setStream(fileInputStream);
                } catch (Exception e) {
                    WallpaperHelper.logException(e);
                } finally {
                    try {
                        if (fileInputStream != null) fileInputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            long lastInterstitialAdShown = PrefStore.get(context, AppMain.lastInterstitialAdTime);
            // 24 * 60 * 60 * 1000 is one day in milliseconds and fits in an int. Storing the
            // current time afterwards makes this fire at most once a day.
            if ((System.currentTimeMillis() - lastInterstitialAdShown) > (24 * 60 * 60 * 1000)) {
                WallpaperHelper.logException(new Exception("ShowInterstitialAd"));
                PrefStore.put(context, AppMain.lastInterstitialAdTime, System.currentTimeMillis());
            }
        }
        ServiceMain.startWallpaperWork(context);
    }
}
