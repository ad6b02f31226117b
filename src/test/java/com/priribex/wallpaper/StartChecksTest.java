/*
 * Robolectric tests cover the checks ActivityMain runs on start and the dialogs that follow. A
 * blocking dialog names the reason the app will not start, and when the checks pass an
 * update-required dialog opens the store instead. The tests also cover the help dialog's contact
 * buttons, back handling while an AdPopup is showing, and the offline dialog. The exit test
 * switches on all four failing conditions and clears them one per round, so each fresh activity
 * reports the next one in check order.
 */
package com.priribex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartChecksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A file named su inside the directory given by the PATH environment variable; while it exists
     * the root check reports its cause.
     */
    private final File su = new File(System.getenv("PATH"), "su");

    @After
    public void tearDown() {
        // Deleted after each test so the root condition does not leak into later tests.
        su.delete();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the platform's message view inside an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void exitDialogNamesFirstFailingCondition() throws Exception {
        // Registering a resolver for the developer settings action lets startActivity resolve it,
        // so the test can see whether it was started.
        Intent developerSettings = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "DevelopmentSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(developerSettings, settingsApp);
        // All four conditions are switched on: the debuggable flag, ADB, the su file and an
        // emulator-like build fingerprint.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        su.getParentFile().mkdirs();
        su.createNewFile();
        ShadowBuild.setFingerprint("generic/sdk/generic:15");

        // The causes are listed in the order the checks report them: debug, then ADB, root and
        // emulator.
        int[] causes = {R.string.app_will_not_start_cause_debug, R.string.app_will_not_start_cause_adb,
                R.string.app_will_not_start_cause_root, R.string.app_will_not_start_cause_emulator};
        for (int i = 0; i < causes.length; i++) {
            // A fresh activity is built each round because the previous one finishes after its
            // dialog.
            ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
            AlertDialog dialog = latestDialog();
            assertEquals(app.getString(causes[i]), message(dialog));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // developer settings open whenever ADB is on
            assertEquals(i <= 1 ? developerSettings.getAction() : null, started == null ? null : started.getAction());
            assertTrue(activity.isFinishing());
            // The condition just reported is cleared after each round so the next activity reaches
            // the next check; the fingerprint stays set for the last round.
            if (i == 0) app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
            if (i == 1) Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            if (i == 2) su.delete();
        }
    }

    @Test
    public void passingChecksShowUpdateRequiredThatOpensStore() {
        // With no failing condition set, the start checks pass and an update-required dialog
        // appears.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.update_required_message), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The intent opens a market details URI for this app's id in the store app's package.
        assertEquals("market://details?id=com.priribex.wallpaper", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpDialogOffersContacts() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        activity.findViewById(R.id.imageView_Help).performClick();
        AlertDialog help = latestDialog();
        // The help dialog shows the test build's version name.
        assertEquals("1.0", ((TextView) help.findViewById(R.id.textView_AppVersion)).getText().toString());

        // The messaging button copies a phone number to the clipboard and confirms with a toast
        // instead of starting an activity.
        help.findViewById(R.id.button_WhatsApp).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+15550100123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.phone_no_copied), ShadowToast.getTextOfLatestToast());

        // Each social button starts a view intent for its profile URL.
        help.findViewById(R.id.button_FaceBook).performClick();
        assertEquals("https://www.facebook.com/sampledeveloper/", shadowOf(activity).getNextStartedActivity().getDataString());
        help.findViewById(R.id.button_Twitter).performClick();
        assertEquals("https://twitter.com/sample_developer", shadowOf(activity).getNextStartedActivity().getDataString());

        help.findViewById(R.id.button_Email).performClick();
        // Email goes through a chooser titled with send_email_via; the wrapped intent carries the
        // address and the subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getString(R.string.send_email_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject repeats the app label, then the version in brackets after "v" and the
        // Android release in brackets.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).matches("Wallpaper Finder Wallpaper Finder\\[v1\\.0\\] Android\\[.+\\]"));
    }

    @Test
    public void backIsSwallowedWhilePopupIsOpen() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        activity.showSearchFragment();
        shadowOf(Looper.getMainLooper()).idle();
        View anchor = activity.findViewById(R.id.imageView_Search);
        // show() returns the popup, so the test can dismiss it later; it is anchored to a view on
        // the search screen.
        AdPopup popup = new AdPopup(anchor, null).show();
        // While the popup is showing, back is swallowed and the search fragment stays in the
        // frame.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof SearchFragment);
        popup.dismiss();
        // After the popup is dismissed, back pops the search fragment and the main fragment
        // returns.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof MainFragment);
    }

    @Test
    public void offlineDialogSaysSo() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        WallpaperHelper.showOfflineDialog(activity);
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.internet_connection_required), message(dialog));
        // A null activity shows nothing, so the latest dialog is still the first one.
        WallpaperHelper.showOfflineDialog(null);
        assertEquals(dialog, latestDialog());
    }
}
