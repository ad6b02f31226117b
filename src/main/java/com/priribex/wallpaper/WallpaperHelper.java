/*
 * Static helpers for a wallpaper app. They keep a string list stored as a JSON array in PrefStore
 * under AppMain.autoChangeableWallpaperType, and they run three confirm-then-act flows: download,
 * set as wallpaper, and share. Each flow opens an AdPopup asking for confirmation, switches it to
 * a progress state on "yes", and loads the image through FileDownloader or Glide. Results from the
 * loader callbacks are posted back to update the same popup with a success or error message.
 * Smaller helpers send analytics and Crashlytics reports, build the target-choice menu, find files
 * in the private "auto" folder and show simple dialogs.
 */
package com.priribex.wallpaper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.priribex.support_library.BackgroundTaskQueue;

import app.utils.AppUtils;
import app.utils.BooleanCallback;
import app.utils.Callback;
import app.utils.CropTransformation;
import app.utils.DownloadListener;
import app.utils.FileDownloader;
import app.utils.PrefStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class WallpaperHelper {

    /**
     * Places a wallpaper can be applied to. Each constant holds the string resource for its menu
     * label, and its ordinal is used as the menu item id by createTargetMenu, so fromOrdinal maps
     * a clicked item back to a constant.
     */
    public enum WallpaperTarget {
        HomeScreen(R.string.set_as_home_screen),
        LockScreen(R.string.set_as_lock_screen),
        Both(R.string.set_both);

        int labelRes;

        /**
         * Linear search over values(), returning null for an ordinal with no constant. For
         * example, 2 gives Both, while 3 or -1 gives null, so callers must handle null.
         */
        static WallpaperTarget fromOrdinal(int ordinal) {
            for (int i = 0; i < values().length; i++) {
                if (values()[i].ordinal() == ordinal) {
                    return values()[i];
                }
            }
            return null;
        }

        WallpaperTarget(int labelRes) {
            this.labelRes = labelRes;
        }
    }

    // Returns false when the entry is already stored
    static boolean addEntry(Context context, String entryString) {
        // The list is loaded first only to reject duplicates by exact string equality; the stored
        // JSON is then parsed a second time to append.
        ArrayList<String> list = loadEntries(context);
        if (list.contains(entryString)) {
            return false;
        }
        // If the stored value does not parse as a JSON array, the exception is logged and false is
        // returned, the same result as for a duplicate, so a caller cannot tell the two apart.
        try {
            String jsonObjectString = PrefStore.get(context, AppMain.autoChangeableWallpaperType);
            JSONArray array = new JSONArray(jsonObjectString);
            array.put(entryString);
            // The whole array is written back as one string, so the newest entry always ends up
            // last.
            PrefStore.put(context, AppMain.autoChangeableWallpaperType, array.toString());
            return true;
        } catch (Exception e) {
            WallpaperHelper.logException(e);
        }
        return false;
    }

    public static void downloadWallpaper(final ActivityMain activity, final View view, final SearchResult item, final Transformation<Bitmap> photoTransformation, final CropTransformation cropTransformation) {
        if (activity == null) {
            return;
        }
        // When permission is not yet granted the call returns false and this method stops. The
        // callback re-runs the whole method once the user answers, but only when the answer is
        // true.
        boolean allowed = activity.requestStoragePermission(new BooleanCallback<Boolean>() {
            @Override
            public void onResult(Boolean param) {
                if (param) {
                    WallpaperHelper.downloadWallpaper(activity, view, item, photoTransformation, cropTransformation);
                }
            }
        });
        if (!allowed) {
            return;
        }
        new AdPopup(view, new AdPopup.PopupListener() {
            @Override
            public void onPositive(final AdPopup popup) {
                // The buttons are hidden (0, 0) while the download runs, so the user cannot
                // confirm twice or cancel mid-way.
                popup.setMessageRes(R.string.please_wait).showProgress(true, true).setButtonLabels(0, 0);
                // The download runs as the single task of a BackgroundTaskQueue. The queue is
                // started and then given one task with no parameters, and the task stops its own
                // queue once download() returns.
                BackgroundTaskQueue queue = new BackgroundTaskQueue(new BackgroundTaskQueue.TaskHandler() {
                    @Override
                    public void execute(BackgroundTaskQueue queue, Object... params) {
                        // The file name is the current time in milliseconds, written with
                        // Locale.US so the digits are always ASCII, and it has no extension.
                        String title = String.format(Locale.US, "%d", System.currentTimeMillis());
                        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.app_name));
                        // The result of mkdirs is ignored; if the folder cannot be created, the
                        // failure shows up later through onError.
                        file.mkdirs();
                        final File wallpaperFile = new File(file, title);
                        FileDownloader downloader = new FileDownloader(item.url, wallpaperFile.getAbsolutePath(), true);
                        downloader.download(new DownloadListener() {
                            @Override
                            public void onCancelled(String requestedUrl) {

                            }

                            @Override
                            public void onError(String requestedUrl, Exception e) {
                                e.printStackTrace();
                                // Views are changed on the main thread, as in onProgress. OK
                                // closes the popup.
                                AppUtils.runDelayed(0, new Callback() {
                                    @Override
                                    public void call() {
                                        popup.showProgress(false, false).setMessageRes(R.string.error_downloading_wallpaper).setButtonLabels(0, R.string.ok);
                                    }
                                });
                            }

                            @Override
                            public void onProgress(String requestedUrl, final int progress, final int total) {
                                // The last report, where progress equals total, switches the popup
                                // to the success message with an OK button. The message shows the
                                // folder path, not the file name.
                                if (progress == total) {
                                    AppUtils.runDelayed(0, new Callback() {
                                        @Override
                                        public void call() {
                                            popup.setMessage(activity.getString(R.string.success) + "\nDownloaded in " + file.getAbsolutePath()).setButtonLabels(0, R.string.ok);
                                        }
                                    });
                                } else {
                                    AppUtils.runDelayed(0, new Callback() {
                                        @Override
                                        public void call() {
                                            // Byte counts are turned into a percent of 100. For
                                            // example, 512 of 2048 gives round(0.25 * 100) = 25.
                                            popup.setProgress(Math.round((progress / (float) total) * 100), 100);
                                        }
                                    });
                                }
                            }
                        });
                        queue.stop();
                    }
                });
                queue.start();
                queue.enqueue();
            }

            @Override
            public void onNegative(AdPopup popup) {
                popup.dismiss();
            }
        })
                .setHeaderRes(R.string.download_image)
                .setMessageRes(R.string.are_you_sure)
                .showProgress(true, false)
                .setButtonLabels(R.string.yes, R.string.no)
                .show();
    }

    /**
     * Returns the stored entries in their saved order. When the value is missing or not a JSON
     * array the list is empty. When a later element fails, the entries read before it are still
     * returned.
     */
    static ArrayList<String> loadEntries(Context context) {
        ArrayList<String> list = new ArrayList<>();
        try {
            String jsonObjectString = PrefStore.get(context, AppMain.autoChangeableWallpaperType);
            JSONArray array = new JSONArray(jsonObjectString);
            for (int i = 0; i < array.length(); i++) {
                String entryString = array.getString(i);
                list.add(entryString);
            }
        } catch (Exception e) {
            WallpaperHelper.logException(e);
        }
        return list;
    }

    public static File getAutoDir(Context context) {
        // The folder lies in app-private storage and mkdirs runs on every call; the File is
        // returned even if creating it failed.
        File file = new File(context.getFilesDir(), "auto");
        file.mkdirs();
        return file;
    }

    static File[] listFilesWithPrefix(Context context, final String prefix) {
        File file = WallpaperHelper.getAutoDir(context);
        // File.listFiles returns null when the folder cannot be read, so callers must handle null
        // as well as an empty array. An empty prefix matches every file.
        return file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.startsWith(prefix)) {
                    return true;
                }
                return false;
            }
        });
    }

    public static boolean isServiceRunning(Context context, Class serviceClass) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services, so the search is not cut short. The
        // match is by the fully qualified class name.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        if (services != null) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).service.getClassName().equals(serviceClass.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a "my_search" event with the search text. The size parameter is added only when a size
     * filter is set, using that filter's label.
     */
    public static void logSearch(Context context, String searchText, MainFragment.WallpaperSize sizeFilter) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("search_text", searchText);
        if (sizeFilter != null) {
            params.putString("size", sizeFilter.label);
        }
        analytics.logEvent("my_search", params);
    }

    static void logException(Exception e) {
        logExceptionWithKey(e, null, null);
    }

    /**
     * A custom key is set only when both key and value are non-null and the value's class is
     * exactly one of the six boxed types below. For example, an Integer 3 sets an int key, while a
     * Short is silently skipped. The exception itself is recorded in every case.
     */
    static void logExceptionWithKey(Exception e, String key, Object value) {
        try {
            e.printStackTrace();
            if (key != null && value != null) {
                if (value.getClass().equals(Boolean.class)) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, (Boolean) value);
                } else if (value.getClass().equals(String.class)) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, (String) value);
                } else if (value.getClass().equals(Double.class)) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, (Double) value);
                } else if (value.getClass().equals(Float.class)) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, (Float) value);
                } else if (value.getClass().equals(Integer.class)) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, (Integer) value);
                } else if (value.getClass().equals(Long.class)) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, (Long) value);
                }
            }
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the array without every element equal to entryString, so duplicates are all
     * removed. It returns how many remain, which is 0 both when the list becomes empty and when
     * reading or writing fails.
     */
    static int removeEntry(Context context, String entryString) {
        try {
            String jsonObjectString = PrefStore.get(context, AppMain.autoChangeableWallpaperType);
            JSONArray array = new JSONArray(jsonObjectString);
            JSONArray result = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                if (!array.get(i).equals(entryString)) {
                    result.put(array.getString(i));
                }
            }
            PrefStore.put(context, AppMain.autoChangeableWallpaperType, result.toString());
            return result.length();
        } catch (Exception e) {
            WallpaperHelper.logException(e);
        }
        return 0;
    }

    public static void setWallpaper(final ActivityMain activity, final View view, final WallpaperTarget target, final SearchResult item, final Transformation<Bitmap> photoTransformation, final CropTransformation cropTransformation) {
        if (activity == null) {
            return;
        }
        new AdPopup(view, new AdPopup.PopupListener() {
            @Override
            public void onPositive(final AdPopup popup) {
                // ServiceMain is stopped before the new wallpaper is applied, using the view's
                // context.
                ServiceMain.stop(view.getContext());
                popup.showProgress(true, true).setMessageRes(R.string.please_wait).setButtonLabels(0, 0);
                // The bitmap is sized to the screen height, with the width taken from the item's
                // aspect ratio. For example, a height of 1920 and a ratio of 0.5625 give a width
                // of 1080.
                int height = AppUtils.getScreenSize(activity).height;
                int width = Math.round(height * item.ratio);
                RequestBuilder<Bitmap> request = Glide.with(view.getContext()).asBitmap();
                // A time-based signature plus DiskCacheStrategy.NONE makes every request a fresh
                // load instead of reusing a cached bitmap.
                request = request.signature(new ObjectKey(System.currentTimeMillis()));
                request = request.load(item.url);
                request = request.diskCacheStrategy(DiskCacheStrategy.NONE);
                // When both transformations are given they run in the order crop, then photo. With
                // neither, the image is used as loaded.
                if (cropTransformation != null && photoTransformation != null) {
                    request = request.transform(new MultiTransformation<>(cropTransformation, photoTransformation));
                } else if (cropTransformation != null) {
                    request = request.transform(cropTransformation);
                } else if (photoTransformation != null) {
                    request = request.transform(photoTransformation);
                }
                request.listener(new RequestListener<Bitmap>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> bitmapTarget, boolean isFirstResource) {
                        WallpaperHelper.logException(e);
                        AppUtils.runDelayed(0, new Callback() {
                            @Override
                            public void call() {
                                popup.showProgress(true, false).setMessageRes(R.string.error_setting_wallpaper).setButtonLabels(0, R.string.ok);
                            }
                        });
                        // Returning false lets Glide continue its normal handling of the failure
                        // after the popup has been updated.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> bitmapTarget, DataSource dataSource, boolean isFirstResource) {
                        try {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
                            // Separate home and lock screen targets need API 24. Both calls
                            // setBitmap twice, once per flag. On older versions the target is
                            // ignored and only the single setBitmap(resource) call is made.
                            if (Build.VERSION.SDK_INT  >= 24) {
                                if (target == WallpaperTarget.Both || target == WallpaperTarget.HomeScreen) {
                                    wallpaperManager.setBitmap(resource, null, false, WallpaperManager.FLAG_SYSTEM);
                                }
                                if (target == WallpaperTarget.Both || target == WallpaperTarget.LockScreen) {
                                    wallpaperManager.setBitmap(resource, null, false, WallpaperManager.FLAG_LOCK);
                                }
                            } else {
                                wallpaperManager.setBitmap(resource);
                            }
                            AppUtils.runDelayed(0, new Callback() {
                                @Override
                                public void call() {
                                    popup.showProgress(true, false).setMessageRes(R.string.wallpaper_set_successfully).setButtonLabels(0, R.string.ok);
                                }
                            });
                        } catch (Exception e) {
                            WallpaperHelper.logException(e);
                            AppUtils.runDelayed(0, new Callback() {
                                @Override
                                public void call() {
                                    popup.showProgress(true, false).setMessageRes(R.string.error_setting_wallpaper).setButtonLabels(0, R.string.ok);
                                }
                            });
                        }
                        return false;
                    }
                }).override(width, height).submit();
            }

            @Override
            public void onNegative(AdPopup popup) {
                popup.dismiss();
            }
        })
                .setHeaderRes(R.string.set_wallpaper)
                .setMessageRes(R.string.are_you_sure)
                .showProgress(true, false)
                .setButtonLabels(R.string.yes, R.string.no)
                .show();
    }

    public static void shareImage(final ActivityMain activity, final View view, final SearchResult item, final Transformation<Bitmap> photoTransformation, final CropTransformation cropTransformation) {
        if (activity == null) {
            return;
        }
        // No callback is passed, so unlike downloadWallpaper the flow does not restart itself
        // after permission is granted; the user has to tap share again.
        boolean allowed = activity.requestStoragePermission(null);
        if (!allowed) {
            return;
        }
        new AdPopup(view, new AdPopup.PopupListener() {
            @Override
            public void onPositive(final AdPopup popup) {
                popup.setMessageRes(R.string.please_wait).showProgress(true, true).setButtonLabels(0, 0);
                RequestBuilder<Bitmap> request = Glide.with(view.getContext()).asBitmap();
                request = request.signature(new ObjectKey(System.currentTimeMillis()));
                request = request.load(item.url);
                request = request.diskCacheStrategy(DiskCacheStrategy.NONE);
                if (cropTransformation != null && photoTransformation != null) {
                    request = request.transform(new MultiTransformation<>(cropTransformation, photoTransformation));
                } else if (cropTransformation != null) {
                    request = request.transform(cropTransformation);
                    AppUtils.logMessage("-->>> set cropTransformation");
                } else if (photoTransformation != null) {
                    request = request.transform(photoTransformation);
                    AppUtils.logMessage("-->>> set photoTransformation");

                }
                request.listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        WallpaperHelper.logException(e);
                        // A Handler on the main looper plays the same role as runDelayed
                        // elsewhere: the popup is updated on the UI thread.
                        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                popup.setMessageRes(R.string.error_downloading_wallpaper).showProgress(true, false).setButtonLabels(0, R.string.ok);
                                return false;
                            }
                        });
                        handler.sendEmptyMessage(0);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        File file = null;
                        // The JPEG is written to app-private storage under a millisecond timestamp
                        // name, so each share creates a new file.
                        String fileName = String.format(Locale.US, "%d.jpg", System.currentTimeMillis());
                        String mimeType = "image/*";
                        File dir = activity.getFilesDir();
                        file = new File(dir, fileName);
                        final String filePath = file.getAbsolutePath();
                        FileOutputStream out = null;
                        Exception writeError = null;
                        try {
                            out = new FileOutputStream(file);
                            // Quality 100 keeps full detail. A false return from compress is
                            // turned into an IOException so it takes the same error path as a
                            // stream failure.
                            if (!resource.compress(Bitmap.CompressFormat.JPEG, 100, out))
                                throw new IOException("The image was not written");
                        } catch (Exception e) {
                            writeError = e;
                        } finally {
                            // Close errors are ignored so they cannot hide the write error
                            // captured above.
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // The error is copied into a final local so the main-thread callback below
                        // can read it.
                        final Exception error = writeError;
                        AppUtils.runDelayed(0, new Callback() {
                            @Override
                            public void call() {
                                ArrayList<String> files = new ArrayList<>(1);
                                files.add(filePath);
                                // sendFiles reports failure by returning the exception instead of
                                // throwing. Null means the share was started, so the popup is
                                // closed. Nothing is shared when the file could not be written.
                                Exception e = (error != null) ? error : AppUtils.sendFiles(activity, "", files, mimeType);
                                if (e != null) {
                                    WallpaperHelper.logException(e);
                                    popup.setMessageRes(R.string.can_not_share_the_image).showProgress(true, false).setButtonLabels(0, R.string.ok);
                                } else {
                                    popup.dismiss();
                                }
                            }
                        });
                        return false;
                    }
                }).submit();
            }

            @Override
            public void onNegative(AdPopup popup) {
                popup.dismiss();
            }
        })
                .setHeaderRes(R.string.share_image)
                .setMessageRes(R.string.are_you_sure)
                .showProgress(true, false)
                .setButtonLabels(R.string.yes, R.string.no)
                .show();
    }

    /**
     * Does nothing without an activity. The OK listener is empty because the dialog closes itself
     * when a button is clicked.
     */
    public static void showOfflineDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.device_offline)
                .setMessage(R.string.internet_connection_required)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    public static PopupMenu createTargetMenu(View view, PopupMenu.OnMenuItemClickListener listener) {
        // Items are added in the order home, lock, both. Each item's id is the constant's ordinal,
        // so the listener can call WallpaperTarget.fromOrdinal(item.getItemId()).
        PopupMenu menu = new PopupMenu(view.getContext(), view);
        menu.getMenu().add(Menu.NONE, WallpaperTarget.HomeScreen.ordinal(), 0, WallpaperTarget.HomeScreen.labelRes);
        menu.getMenu().add(Menu.NONE, WallpaperTarget.LockScreen.ordinal(), 1, WallpaperTarget.LockScreen.labelRes);
        menu.getMenu().add(Menu.NONE, WallpaperTarget.Both.ordinal(), 2, WallpaperTarget.Both.labelRes);
        menu.setOnMenuItemClickListener(listener);
        // The menu is shown right away; it is also returned in case the caller needs to dismiss
        // it.
        menu.show();
        return menu;
    }

    static void setHeader(Fragment fragment, String text, boolean showSearch, boolean showHelpAndSettings) {
        // Assumes the host is an ActivityMain. When getActivity() returns null nothing happens.
        ActivityMain activity = (ActivityMain) fragment.getActivity();
        if (activity != null) {
            activity.setHeader(text, showSearch, showHelpAndSettings);
        }
    }

}
