/*
 * Declares the app-wide preference keys and their defaults as shared static PrefStore fields,
 * which other classes read and write through PrefStore.get and put. On each process start it
 * stores the display name of the device's language as the quote language. The default for the last
 * ad time is taken when the class loads.
 */
package com.priribex.wallpaper;

import android.app.Application;

import app.utils.PrefStore;

import java.util.Locale;

import org.json.JSONArray;

public class AppMain extends Application {
    public static final PrefStore<String> searchTextCollection = new PrefStore<>("SI_SearchTextCollection", "[]");
    public static final PrefStore<Integer> lastPictureType = new PrefStore<>("SI_LastPictureType", MainFragment.MainTab.WALLPAPER.ordinal());
    public static final PrefStore<Integer> wallpaperSize = new PrefStore<>("SI_WallpaperSize", MainFragment.WallpaperSize.FourK.ordinal());
    public static final PrefStore<String> quoteLanguage = new PrefStore<>("SI_QuoteLanguage", "");
    public static final PrefStore<String> autoChangeableWallpaperType = new PrefStore<>("SI_AutoChangeableWallpaperType", new JSONArray().toString());
    public static final PrefStore<Long> lastInterstitialAdTime = new PrefStore<>("SI_LastInterstitialAdShownFromService", System.currentTimeMillis());

    @Override
    public void onCreate() {
        super.onCreate();
        quoteLanguage.set(Locale.getDefault().getDisplayLanguage());
    }
}
