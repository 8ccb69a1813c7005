/*
 * Stand-in for Android's media store under Robolectric (the phone's media provider can't be had
 * here). insert takes a row's DISPLAY_NAME and RELATIVE_PATH and places the file in that public
 * folder of external storage, as the media store does; openFile opens that file, so what the app
 * writes to the row's Uri lands there.
 */
package io.dcloud.uniplugin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
  private final List<File> files = new ArrayList<>();

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // The public folder that RELATIVE_PATH names, such as DCIM.
    File folder = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    files.add(new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
    return ContentUris.withAppendedId(uri, files.size());
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    int id = (int) ContentUris.parseId(uri);
    if (id < 1 || id > files.size()) {
      throw new FileNotFoundException(uri.toString());
    }
    return ParcelFileDescriptor.open(files.get(id - 1), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
