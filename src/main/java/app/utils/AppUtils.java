/*
 * Static helpers for an Android app: toasts and keyboard control, share, email and link intents,
 * package and device info, network and emulator checks, logging, delayed main-thread callbacks,
 * and bitmap sizing. The bitmap path runs decodeSampledBitmap through getImageSize for the bounds,
 * then shrinkToFit or growToFit for the target box, then calculateInSampleSize for the
 * power-of-two divisor, and finally decodes again from the reset stream. sendFiles turns file
 * paths into provider URIs and hands them to sendUris; both report failure by returning the
 * exception rather than throwing it. getDeviceInfo combines getAppName and getVersionNameSafe and
 * becomes the subject in sendEmail.
 */
package app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.library.RootChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class AppUtils {
	/**
	 * Single tag for every info-level line written by logMessage and logFormatted.
	 */
	private static final String LOG_TAG = "ABCD1234";

	/**
	 * textId is a string resource id; the gravity places the toast with zero x and y offsets.
	 */
	public static void showShortToast(Context context, int textId, int gravity) {
		Toast t = Toast.makeText(context, textId, Toast.LENGTH_SHORT);
		t.setGravity(gravity, 0, 0);
		t.show();
	}

	public static void showLongToast(Context context, int textId, int gravity) {
		Toast t = Toast.makeText(context, textId, Toast.LENGTH_LONG);
		t.setGravity(gravity, 0, 0);
		t.show();
	}

	/**
	 * Returns null once the chooser is started, otherwise the caught exception. One example is the
	 * IllegalArgumentException from getUriForFile when a path lies outside what the provider under
	 * authority packageName + ".fileprovider" is configured to share.
	 */
	public static Exception sendFiles(AppCompatActivity activity, String title, ArrayList<String> filePaths, String sendFileType)
	{
		try
		{
			ArrayList<Uri> fileUris = new ArrayList<Uri>(filePaths.size());
			for (int i = 0; i < filePaths.size(); i++)
			{
				Uri fileUri = FileProvider.getUriForFile(activity,
						activity.getApplicationInfo().packageName + ".fileprovider",
						new File(filePaths.get(i)));
				
				fileUris.add(fileUri);
			}
			
			return sendUris(activity, fileUris, title, sendFileType);
		}
		catch (Exception e)
		{
			return e;
		}
	}
	
	public static Exception sendUris(AppCompatActivity activity, ArrayList<Uri> fileUris,
			String title, String sendFileType)
	{
		try
		{
			Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			// Read permission on the content URIs lets the chosen receiving app open the files.
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sendIntent.setType(sendFileType);
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
			// The chooser makes the user pick a target; if startActivity throws, the exception is
			// returned instead of null.
			activity.startActivity(Intent.createChooser(sendIntent, title));
			
			return null;
		}
		catch (Exception e)
		{
			return e;
		}
	}

	public static void sendEmail(Activity launcherActivity, String messageBody,
			String receiverEmail) {
		// Constructing the message
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("message/rfc822");
		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { receiverEmail });
		// The subject is the device info line built by getDeviceInfo.
		mailIntent.putExtra(Intent.EXTRA_SUBJECT,
				AppUtils.getDeviceInfo(launcherActivity));

		String body = messageBody;
		mailIntent.putExtra(Intent.EXTRA_TEXT, body);

		// Open email application
		launcherActivity.startActivity(Intent.createChooser(mailIntent, launcherActivity.getString(StringResources.chooserTitleRes)));
	}

	/**
	 * Options must already hold outWidth and outHeight from a bounds-only decode. The loop doubles
	 * while both halves divided by the divisor stay at or above the request. Example: 4000x3000
	 * with request 1000x750 has halves 2000 and 1500. It doubles at divisor 1 (2000, 1500) and at
	 * 2 (1000, 750), then stops at 4 (500, 375), so it returns 4 and the decode is 1000x750. An
	 * image already within the request returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device
	 * density.
	 * 
	 * @param dp
	 *            A value in dp (density-independent pixels) unit. Which we need
	 *            to convert into pixels
	 * @return An int value to represent px equivalent to dp depending on
	 *         device density
	 */
	public static int dpToPx(int dp) {
		// Uses the system display metrics, not a context. The cast truncates, so 3 dp at density
		// 2.625 is 7.875 and returns 7.
		float px = dp * Resources.getSystem().getDisplayMetrics().density;
		return (int) px;
	}

	/**
	 * Deletes all files from the specified directory
	 * 
	 * @param dir
	 *            Specify the location of the directory whose files should be
	 *            deleted
	 */
	public static void clearDirectory(File dir) {
		// listFiles returns null when dir is missing or is not a directory, and then nothing is
		// deleted. Only direct entries are removed and delete results are ignored. A subdirectory
		// that still has contents stays, because File.delete fails on it.
		File[] fileList = dir.listFiles();
		if (fileList != null) {
			for (int ctr = 0; ctr < fileList.length; ctr++) {
				fileList[ctr].delete();
			}
		} else {
			return;
		}
	}

	/**
	 * Get the app name of the application
	 * 
	 * @param context
	 * @return Return the app name
	 */
	public static String getAppName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		return context.getString(stringId);
	}

	/**
	 * Get the version name of the application
	 * 
	 * @param context
	 * @return Return the version name
	 */
	public static String getVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			// Any lookup failure yields this marker text. getVersionNameSafe returns a
			// version-shaped fallback instead, and that is the one getDeviceInfo uses.
			return "Error!";
		}
	}

	public static String getVersionNameSafe(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			return "0.0.00";
		}
	}

	/**
	 * With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without allocating
	 * pixels, but it consumes the stream. A null options object is replaced by a fresh one. A
	 * passed one is left with inJustDecodeBounds true, so a caller decoding with it afterwards
	 * must clear it. On a decode error BitmapFactory reports -1 for both sizes.
	 */
	public static Size getImageSize(InputStream dataStream,
			Options decodeOptions) {
		// First decode with inJustDecodeBounds=true to check dimensions
		if (decodeOptions == null) {
			decodeOptions = new BitmapFactory.Options();
		}
		decodeOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(dataStream, null, decodeOptions);

		return new Size(decodeOptions.outWidth, decodeOptions.outHeight);
	}

	/**
	 * Returns the DisplayMetrics associated with a Context.
	 * 
	 * @param context
	 *            A Context object representing the application
	 * @return A DisplayMetrics object associated with the Context
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Returns null when the window service is unavailable; getScreenSize maps that case to
		// 0x0.
		if (wm == null)
			return null;

		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();

		display.getMetrics(displayMetrics);

		return displayMetrics;
	}

	/**
	 * Smallest box with the expected aspect ratio that covers currentSize, keeping one of its
	 * sides. Example: current 4000x3000, expected 200x100 (ratio 2). Width 4000 gives height 2000,
	 * which is below 3000, so the height becomes 3000 and the width 6000.
	 */
	public static Size growToFit(Size currentSize, Size expectedSize) {
		float expectedRatio = (float) expectedSize.width / expectedSize.height;

		int newWidth = currentSize.width;
		int newHeight = Math.round(newWidth / expectedRatio);

		if (newHeight < currentSize.height) {
			newHeight = currentSize.height;
			newWidth = Math.round(newHeight * expectedRatio);
		}

		return new Size(newWidth, newHeight);
	}

	/**
	 * Largest box with the expected aspect ratio that fits inside currentSize. Example: current
	 * 4000x3000 with expected 200x100 gives height 2000, which fits, so the result is 4000x2000. A
	 * square expected size gives 4000 > 3000, so the result is 3000x3000.
	 */
	public static Size shrinkToFit(Size currentSize, Size expectedSize) {
		float expectedRatio = (float) expectedSize.width / expectedSize.height;

		int newWidth = currentSize.width;
		int newHeight = Math.round(newWidth / expectedRatio);

		if (newHeight > currentSize.height) {
			newHeight = currentSize.height;
			newWidth = Math.round(newHeight * expectedRatio);
		}

		return new Size(newWidth, newHeight);
	}

	/**
	 * The stream must support reset back to the start of the image, because the bounds pass
	 * consumes it; without that, reset throws IOException.
	 */
	public static Bitmap decodeSampledBitmap(InputStream dataStream,
			Size expectedSize, ScaleType scaleType) throws IOException {
		Options decodeOptions = new BitmapFactory.Options();
		Size origSize = getImageSize(dataStream, decodeOptions);

		// Scale types that show the whole image size the target inside the original. The rest,
		// such as CENTER_CROP and MATRIX, size it to cover the original.
		if (scaleType == ScaleType.CENTER
				|| scaleType == ScaleType.CENTER_INSIDE
				|| scaleType == ScaleType.FIT_CENTER
				|| scaleType == ScaleType.FIT_START
				|| scaleType == ScaleType.FIT_END
				|| scaleType == ScaleType.FIT_XY) {
			expectedSize = shrinkToFit(origSize, expectedSize);
		} else {
			expectedSize = growToFit(origSize, expectedSize);
		}

		// The divisor applies to both dimensions, so 2 decodes a quarter of the pixels.
		decodeOptions.inSampleSize = calculateInSampleSize(decodeOptions,
				expectedSize.width, expectedSize.height);
		// Must be cleared, or the second decode would again return only bounds and a null bitmap.
		decodeOptions.inJustDecodeBounds = false;

		// Rewinds so the pixel decode starts again at the image header.
		dataStream.reset();
		Bitmap resultBitmap = BitmapFactory.decodeStream(dataStream, null,
				decodeOptions);
		return resultBitmap;
	}

	/**
	 * Returns the screen Size in pixels. wrapper of getDisplayMetrics()
	 * 
	 * @return A Size object with width and height of the screen
	 * @see getDisplayMetrics()
	 */
	public static Size getScreenSize(Context context) {
		DisplayMetrics displayMetrics = getDisplayMetrics(context);
		if (displayMetrics == null)
			return new Size(0, 0);

		return new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	public static String getDeviceInfo(Context context) {
		String androidOs = Build.VERSION.RELEASE;
		String appName = AppUtils.getAppName(context);
		// Locale.US keeps the digit formatting fixed whatever the device locale. The result has
		// the form "<appNameRes text> <label>[v<version>] Android[<release>]".
		return String.format(Locale.US, "%s %s[v%s] Android[%s]", context.getString(StringResources.appNameRes), appName, getVersionNameSafe(context), androidOs);
	}

	public static void hideKeyboard(View target) {
		// Unset the focus to any editable plain text
		target.clearFocus();

		Context context = target.getContext();

		// Apply the command to hide the keyboard
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The window token identifies the view's window; flag 0 requests no special hide
			// behaviour.
			imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
		}
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means there is no default network, and a non-null one must also report
		// isConnected.
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		return ((networkInfo != null) && networkInfo.isConnected());
	}

	public static boolean isEmulator() {
		// Heuristic checks on build properties; the method returns true if any single one matches.
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE
						.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT);
	}

	public static boolean isDeviceRooted(Context context) {
		RootChecker checker = new RootChecker(context);
		return checker.isRooted();
	}

	public static void openFacebookPage(AppCompatActivity appLauncher) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK starts the link's handler in its own task, and any app that handles the web URI
		// may open it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("https://www.facebook.com/sampledeveloper/"));
		appLauncher.startActivity(intent);
	}

	public static void openPlayStoreListing(AppCompatActivity appLauncher) {
		// The market URI names this package, and setPackage restricts resolution to the named
		// store package. If that package is absent, startActivity throws
		// ActivityNotFoundException.
		Uri uri = Uri.parse("market://details?id="
				+ appLauncher.getApplicationInfo().packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setPackage("com.android.vending");
		appLauncher.startActivity(intent);
	}

	public static void openTwitterPage(AppCompatActivity appLauncher) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("https://twitter.com/sample_developer"));
		appLauncher.startActivity(intent);
	}

	public static void logMessage(String message) {
		Log.i(LOG_TAG, message);
	}

	public static void logFormatted(String format, Object... args) {
		// Locale.US keeps the number formatting independent of the device locale.
		logMessage(String.format(Locale.US, format, args));
	}

	/**
	 * Posts one empty message to a Handler on the main looper, so callback.call runs on the main
	 * thread about delay milliseconds later, whatever thread calls this. The callback returns
	 * false, so the plain Handler's own handleMessage, which does nothing, also runs.
	 */
	public static void runDelayed(long delay, Callback callback) {
		Handler.Callback handlerCallback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {
				callback.call();
				return false;
			}
		};

		Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
		handler.sendEmptyMessageDelayed(0, delay);
	}

	public static void openDeveloperSettings(Activity callerActivity) {
		try {
			Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
			// resolveActivity skips devices with no matching settings screen. Any other exception
			// is swallowed, so the call may silently do nothing.
			if (intent.resolveActivity(callerActivity.getPackageManager()) != null)
				callerActivity.startActivity(intent);

		} catch (Exception e) {
		}
	}

	public static String getSupportPhoneNumber() {
		return "+15550100123";
	}

	public static void showKeyboard(View targetView) {
		// The view takes focus first so the input method has a target. SHOW_IMPLICIT marks the
		// request as not explicitly made by the user, so the system may decline it.
		targetView.requestFocus();
		InputMethodManager imgr = (InputMethodManager) targetView.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imgr != null) {
			imgr.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static float toRadians(float angle) {
		// Multiplies by 2π/360 radians per degree, so 90 gives about 1.5708 and 180 about 3.1416.
		return angle * (2f * (float) Math.PI / 360f);
	}
}
