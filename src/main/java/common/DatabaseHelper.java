package common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHelper {
	/**
	 * Opens the app's database, creating TableImageList when it is missing. The same image is
	 * refused twice for one type. The caller closes the database.
	 */
	public static SQLiteDatabase openDatabase(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase("wallpaper.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS TableImageList (ImageType TEXT NOT NULL, UrlFullImage TEXT NOT NULL, "
				+ "UrlSmallImage TEXT, ImageTitle TEXT, UNIQUE (ImageType, UrlFullImage))");
		return db;
	}
}
