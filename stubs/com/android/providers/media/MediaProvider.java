// Stand-in for Android's media provider, which serves MediaStore.Downloads on a device and which
// Robolectric lacks. Its rows live in an in-memory SQLite table with the columns WearCsvStore names,
// and each row's content in a file of its own. Tests register it for MediaStore.AUTHORITY.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
  private static final String TABLE = "downloads";
  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.Downloads._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + MediaStore.Downloads.DISPLAY_NAME + " TEXT, " + MediaStore.Downloads.MIME_TYPE + " TEXT, "
        + MediaStore.Downloads.RELATIVE_PATH + " TEXT)");
    return true;
  }

  /** A collection URI names no row; an item URI ends in the row's id. */
  private static boolean isItem(Uri uri) {
    return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
  }

  private static String where(Uri uri, String selection) {
    return isItem(uri) ? MediaStore.Downloads._ID + " = ?" : selection;
  }

  private static String[] args(Uri uri, String[] selectionArgs) {
    return isItem(uri) ? new String[] {uri.getLastPathSegment()} : selectionArgs;
  }

  private File fileOf(long id) {
    File dir = new File(getContext().getCacheDir(), "media");
    dir.mkdirs();
    return new File(dir, Long.toString(id));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return db.query(TABLE, projection, where(uri, selection), args(uri, selectionArgs),
        null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = db.insert(TABLE, null, values);
    return id < 0 ? null : ContentUris.withAppendedId(uri, id);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    if (isItem(uri)) fileOf(ContentUris.parseId(uri)).delete();
    return db.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return db.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!isItem(uri)) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(fileOf(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
