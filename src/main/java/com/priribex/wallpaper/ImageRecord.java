/*
 * Rows of TableImageList in the database opened by DatabaseHelper are read and written, and each
 * row becomes a record holding its image type and two URLs. Each query method opens the database,
 * builds the list by walking a cursor, then closes the cursor and the database. insert() opens the
 * database, inserts one row and closes it again. The title column is written on insert but not
 * kept on the record.
 */
package com.priribex.wallpaper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import common.DatabaseHelper;

import java.util.ArrayList;
import java.util.Locale;

public class ImageRecord {
    /**
     * Package-private fields filled from the cursor's current row; the record holds no title.
     */
    String imageType, fullImageUrl, smallImageUrl;

    private ImageRecord(Cursor cursor) {
        this.imageType = cursor.getString(cursor.getColumnIndex("ImageType"));
        this.fullImageUrl = cursor.getString(cursor.getColumnIndex("UrlFullImage"));
        this.smallImageUrl = cursor.getString(cursor.getColumnIndex("UrlSmallImage"));
        cursor.getString(cursor.getColumnIndex("ImageTitle"));
    }

    public static ArrayList<ImageRecord> getAll(Context context) {
        SQLiteDatabase db = DatabaseHelper.openDatabase(context);
        Cursor cursor = db.rawQuery(String.format(Locale.US, "Select * From %s",
                "TableImageList"), null);
        // The capacity is taken from the cursor's row count, so the list is sized before any row
        // is read.
        ArrayList<ImageRecord> records = new ArrayList<>(cursor.getCount());
        while( cursor.moveToNext() ) {
            records.add(new ImageRecord(cursor));
        }
        cursor.close();
        db.close();
        return records;
    }

    public static ArrayList<ImageRecord> getByType(Context context, String imageType) {
        SQLiteDatabase db = DatabaseHelper.openDatabase(context);
        // The type is bound as a query argument, while the table and column names are formatted
        // into the SQL.
        Cursor cursor = db.rawQuery(String.format(Locale.US, "Select * From %s Where %s = ?",
                "TableImageList", "ImageType"), new String[]{imageType});
        ArrayList<ImageRecord> records = new ArrayList<>(cursor.getCount());
        while( cursor.moveToNext() ) {
            records.add(new ImageRecord(cursor));
        }
        cursor.close();
        db.close();
        return records;
    }

    public static ArrayList<ImageRecord> getRandom(Context context, String imageType, int limit) {
        SQLiteDatabase db = DatabaseHelper.openDatabase(context);
        // The limit is formatted into the SQL as an integer, and Locale.US keeps its digits ASCII.
        // RANDOM() reorders on every call, so repeated calls can return different rows.
        Cursor cursor = db.rawQuery(String.format(Locale.US, "SELECT * FROM %s Where %s = ? ORDER BY RANDOM() LIMIT %d",
                "TableImageList", "ImageType", limit), new String[]{imageType});
        ArrayList<ImageRecord> records = new ArrayList<>(cursor.getCount());
        while( cursor.moveToNext() ) {
            records.add(new ImageRecord(cursor));
        }
        cursor.close();
        db.close();
        return records;
    }

    public static long insert(Context context, String imageType, String fullImageUrl, String smallImageUrl, String imageTitle) {
        // The result stays 0 when a constraint rejects the row or any other exception is logged,
        // so callers get 0 for every failed insert.
        long rowId = 0;
        ContentValues cv = new ContentValues(3);
        cv.put("ImageType", imageType);
        cv.put("UrlFullImage", fullImageUrl);
        cv.put("UrlSmallImage", smallImageUrl);
        cv.put("ImageTitle", imageTitle);
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.openDatabase(context);
            rowId = db.insertOrThrow("TableImageList", null, cv);
        } catch (SQLiteConstraintException e) {
            // row violates a table constraint, nothing inserted
            return 0;
        } catch (Exception e) {
            WallpaperHelper.logException(e);
        } finally {
            // This also runs on the early return from the constraint catch, so the database is
            // closed on every path.
            if (db != null) db.close();
        }
        return rowId;
    }
}
