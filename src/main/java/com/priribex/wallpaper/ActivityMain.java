/*
 * Hosts the app's one fragment container and its top bar. onCreate wires the search, help and
 * settings icons to onClick and shows MainFragment. The show methods swap screens into
 * R.id.frameLayout, and every screen except the main one goes onto the back stack. Fragments call
 * setHeader to adjust the bar, and call requestStoragePermission before writing storage; the
 * user's answer comes back through onRequestPermissionsResult to the stored callback. onResume
 * runs the native CRC check, then stops the app on debuggable builds, with ADB on, on rooted
 * devices, on emulators, or after a fixed time, using dialogs that finish the activity.
 */
package com.priribex.wallpaper;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.utils.AppUtils;
import app.utils.BooleanCallback;

import java.io.File;
import java.util.ArrayList;

public class ActivityMain extends BaseActivity implements View.OnClickListener {
    private TextView header;
    /**
     * Set only while a storage request is pending. onRequestPermissionsResult reads it and then
     * clears it. A second request made before the first answer arrives replaces the earlier
     * callback, which then never fires.
     */
    private BooleanCallback<Boolean> permissionCallback = null;

    /**
     * Returns true at once when write access is already held, and then never calls the callback.
     * Otherwise it stores the callback, asks the system with request code 1000 and returns false,
     * so the answer arrives later through the callback.
     */
    public boolean requestStoragePermission(BooleanCallback<Boolean> callback) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.permissionCallback = callback;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
            return false;
        }
        return true;
    }

    /**
     * The help and settings icons share one flag, so they are always shown or hidden together.
     * header is only assigned in onCreate, so this must not run before it.
     */
    public void setHeader(String text, boolean showSearch, boolean showHelpAndSettings) {
        this.header.setText(text);
        findViewById(R.id.imageView_Search).setVisibility(showSearch ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageView_Help).setVisibility(showHelpAndSettings ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageView_Settings).setVisibility(showHelpAndSettings ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the editor on top of the current fragment instead of replacing it. The screen
     * underneath keeps its views, and back removes just the editor.
     */
    public void showImageEditor(SearchResult item) {
        ImageEditorFragment fragment = new ImageEditorFragment();
        fragment.setWallpaperItem(item);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frameLayout, fragment, "FragmentImageEditorTemp")
                .addToBackStack("AAA")
                .commit();
    }

    /**
     * Replaces whatever is shown with a freshly configured list. Because the transaction goes on
     * the back stack, back brings back the previous screen.
     */
    public void showImageList(MainFragment.MainTab tab, String query, MainFragment.WallpaperSize size, boolean saveEnabled, MainFragment.WallpaperCategory category) {
        ImageListFragment fragment = new ImageListFragment();
        fragment.configure(tab, query, size, saveEnabled, category);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, fragment, "FragmentImageList")
                .addToBackStack("AAA")
                .commit();
    }

    /**
     * Not put on the back stack, so this is the bottom screen and back from it leaves the
     * activity. onCreate calls it on every creation, including recreation with saved state.
     */
    public void showMainFragment() {
        MainFragment fragment = new MainFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, fragment, "FragmentMain")
                .commit();
    }

    public void showSearchFragment() {
        SearchFragment fragment = new SearchFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, fragment, "FragmentSearch")
                .addToBackStack("AAA")
                .commit();
    }

    @Override
    public void onBackPressed() {
        // While AdPopup.getInstance() returns an object, the press is dropped before
        // BaseActivity's overlay handling gets a turn.
        if (AdPopup.getInstance() != null)
            return;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageView_Search) {
            showSearchFragment();
        } else if (v.getId() == R.id.imageView_Help) {
            // The help panel's buttons use this same listener, so their clicks come back into the
            // later branches of this method.
            View rootView = LayoutInflater.from(this).inflate(R.layout.panel_help, null, false);

            ((TextView) rootView.findViewById(R.id.textView_AppVersion)).setText(AppUtils.getVersionName(this));
            Button whatsApp = rootView.findViewById(R.id.button_WhatsApp);
            whatsApp.setText("WhatsApp : " + AppUtils.getSupportPhoneNumber());
            whatsApp.setOnClickListener(this);
            rootView.findViewById(R.id.button_FaceBook).setOnClickListener(this);
            rootView.findViewById(R.id.button_Twitter).setOnClickListener(this);
            rootView.findViewById(R.id.button_Email).setOnClickListener(this);

            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(rootView)
                    .show();
        } else if (v.getId() == R.id.imageView_Settings) {
            // Writes each stored image record, then each file name in the auto-change folder, to
            // the log. Nothing is shown to the user.
            ArrayList<ImageRecord> all = ImageRecord.getAll(this);
            for (int i = 0; i < all.size(); i++) {
                ImageRecord record = all.get(i);
                AppUtils.logFormatted("%d --> %s %s", i, record.imageType, record.fullImageUrl);
            }

            File file = WallpaperHelper.getAutoDir(this);
            String[] list = file.list();
            for (int i = 0; i < list.length; i++) {
                String s = list[i];
                AppUtils.logFormatted("--->>> %s", s);
            }
        } else if (v.getId() == R.id.button_WhatsApp) {
            // Copies the support number to the clipboard rather than opening another app, then
            // confirms with a toast.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Phone No.", AppUtils.getSupportPhoneNumber());
            clipboard.setPrimaryClip(clip);
            AppUtils.showLongToast(this, R.string.phone_no_copied, Gravity.CENTER);
        } else if (v.getId() == R.id.button_FaceBook) {
            AppUtils.openFacebookPage(this);
        } else if (v.getId() == R.id.button_Twitter) {
            AppUtils.openTwitterPage(this);
        } else if (v.getId() == R.id.button_Email) {
            AppUtils.sendEmail(this, "", "help@mail.example");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        header = findViewById(R.id.textView_Header);
        // Only the three top-bar icons are wired here; the help panel's buttons are wired when
        // that panel is built in onClick.
        findViewById(R.id.imageView_Search).setOnClickListener(this);
        findViewById(R.id.imageView_Help).setOnClickListener(this);
        findViewById(R.id.imageView_Settings).setOnClickListener(this);

        showMainFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission and result are read, which matches the single permission
        // requested above. An interrupted request delivers empty arrays and counts as refused.
        // The callback is cleared afterwards so it fires at most once.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            // Answers with another request code, or a non-empty answer for a different permission,
            // leave the stored callback in place.
            if (permissions.length == 0 || permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (permissionCallback != null) {
                    permissionCallback.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                }
                permissionCallback = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // verifyCrc catches and logs its own failures, so resuming goes on even when the APK entry
        // cannot be read.
        WebSearch.verifyCrc(this);
        // Read from this app's own ApplicationInfo, so it reflects how the installed package was
        // built, not the device state.
        boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // A missing setting counts as 0, which is treated as ADB off.
        boolean isAdbEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        boolean isRooted = AppUtils.isDeviceRooted(this);
        boolean isEmulator = AppUtils.isEmulator();

        // The app refuses to run on debuggable builds, with ADB enabled, on rooted devices or emulators
        boolean willExit = false;
        // The message names the first matching condition in the order debuggable, ADB,
        // root, emulator. The dialog cannot be cancelled, and OK always finishes the
        // activity.
        if (isDebuggable || isAdbEnabled || isRooted || isEmulator) {
            WallpaperHelper.logException(new Exception("temp.."));
            willExit = true;
            int resId = 0;
            if (isDebuggable)
                resId = R.string.app_will_not_start_cause_debug;
            else if (isAdbEnabled)
                resId = R.string.app_will_not_start_cause_adb;
            else if (isRooted)
                resId = R.string.app_will_not_start_cause_root;
            else if (isEmulator)
                resId = R.string.app_will_not_start_cause_emulator;

            // Copied into a final local so the anonymous listener can read it. With ADB on, OK
            // also opens developer settings before finishing.
            final boolean showAdbPopup = isAdbEnabled;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_will_not_start)
                    .setMessage(resId)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (showAdbPopup) {
                                AppUtils.openDeveloperSettings(ActivityMain.this);
                            }
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }

        // After a fixed point in time this build asks the user to update
        if (!willExit && System.currentTimeMillis() >= 1657132200000l) {
            // Skipped when the exit dialog is already showing, so at most one of the two dialogs
            // appears per resume. Because this runs in onResume, every resume after that time
            // shows it again.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.update_required)
                    .setMessage(R.string.update_required_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.openPlayStoreListing(ActivityMain.this);
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }
}
