package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class, which android-all 15
 * lacks; WallpaperManager cannot load under sdk 35 without it.
 */
public final class WallpaperDescription {
}
