package com.MidaTra.Plugin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media provider, as Android's was before version 10: it keeps each row
 * it is given, _data included, and opens the file that _data names.
 */
public class MediaProvider extends ContentProvider
{
	/**
	 * A row's id is its position plus one. Delete removes nothing, so ids never shift.
	 */
	final List<ContentValues> rows = new ArrayList<ContentValues>();

	static MediaProvider register()
	{
		// It is registered under the media authority, so the app's ContentResolver calls for
		// gallery Uris reach it. Each call gives a new, empty provider.
		return Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** A gallery's entry for the file */
	Uri add(File file, int orientation)
	{
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getPath());
		row.put(MediaStore.Images.Media.ORIENTATION, orientation);
		return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
	}

	private ContentValues row(Uri uri)
	{
		return rows.get((int) ContentUris.parseId(uri) - 1);
	}

	@Override
	public boolean onCreate() { return true; }

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		rows.add(values);
		// The first row gets id 1, as in /external/images/media/1.
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		ContentValues row = row(uri);
		// Selection and sort order are ignored, and a projected column the row lacks comes back
		// null.
		Object[] values = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
		MatrixCursor cursor = new MatrixCursor(projection);
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// The mode is ignored: the file is always opened read-only.
		return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.Images.Media.DATA)),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
