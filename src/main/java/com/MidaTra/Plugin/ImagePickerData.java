/*
 * Carries the options of one image-pick request across an Intent. toExtras writes every field as
 * an extra under a fixed key and sets the Intent's MIME type. fromExtras reads the type and extras
 * back through fromBundle, then normalize replaces missing or out-of-range values with defaults
 * before the type is written back. The keys in toExtras and fromBundle must stay identical, or a
 * value silently falls back to its default.
 */
package com.MidaTra.Plugin;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;

public class ImagePickerData
{
	protected static final String SHOW_PICKER = "MidaTra.ImagePicker.Select";

	public boolean crop = false;
	public boolean bestFit = false;
	public boolean showCamera = false;

	public boolean removeReceived = false;
	public boolean useDefault = false;

	public boolean selectMultiple = false;

	public String callback;
	public String callbackCancel;

	public String callbackVerbose;
	public String callbackWarning;
	public String callbackError;

	public String gameobj;

	public String fileSubDir = "/";
	public String fileName = null;

	public String type = "image/*";
	public String dialog = "Open Image";

	public int maxH = 1024;
	public int maxW = 1024;
	public int compression = 90;
	public int mode = 0;
	public int textureID = 0;

	/**
	 * Optional crop bounds; sent as a Parcelable extra and cleared by normalize on platforms older
	 * than GINGERBREAD_MR1.
	 */
	public Rect cropRect = null;

	public void ClearCropRect()
	{
		cropRect = null;
	}

	public void SetCropRect(int l, int t, int r, int b)
	{
		cropRect = new Rect(l, t, r, b);
	}

	protected void toExtras(Intent i)
	{
		i.putExtra("MidaTra.ImagePicker.Crop", crop);
		i.putExtra("MidaTra.ImagePicker.BestFit", bestFit);
		i.putExtra("MidaTra.ImagePicker.Camera", showCamera);
		i.putExtra("MidaTra.ImagePicker.RemoveReceived", removeReceived);
		i.putExtra("MidaTra.ImagePicker.UseDefault", useDefault);
		i.putExtra("MidaTra.ImagePicker.MultipleSelect", selectMultiple);
		i.putExtra("MidaTra.ImagePicker.Callback", callback);
		i.putExtra("MidaTra.ImagePicker.Cancel", callbackCancel);
		i.putExtra("MidaTra.ImagePicker.Verbose", callbackVerbose);
		i.putExtra("MidaTra.ImagePicker.Warning", callbackWarning);
		i.putExtra("MidaTra.ImagePicker.Error", callbackError);
		i.putExtra("MidaTra.ImagePicker.Obj", gameobj);
		i.putExtra("MidaTra.ImagePicker.MaxW", maxW);
		i.putExtra("MidaTra.ImagePicker.MaxH", maxH);
		i.putExtra("MidaTra.ImagePicker.FileSub", fileSubDir);
		i.putExtra("MidaTra.ImagePicker.FileName", fileName);
		i.putExtra("MidaTra.ImagePicker.COMPRESS", compression);
		i.putExtra("MidaTra.ImagePicker.DIALOG", dialog);
		i.putExtra("MidaTra.ImagePicker.Mode", mode);
		i.putExtra("MidaTra.ImagePicker.TextureID", textureID);
		i.putExtra("MidaTra.ImagePicker.CropSize", cropRect);

		// The MIME type travels on the Intent itself, not in the extras, so fromExtras reads it
		// back with getType.
		i.setType(type);
	}

	protected void fromExtras(Intent i)
	{
		this.type = i.getType();

		Bundle b = i.getExtras();

		// String extras come back null when missing, since fromBundle gives them no default;
		// normalize runs next to refill them.
		fromBundle(b);

		normalize();

		i.setType(type);
	}

	protected void fromBundle(Bundle b)
	{
		crop = b.getBoolean("MidaTra.ImagePicker.Crop", false);
		bestFit = b.getBoolean("MidaTra.ImagePicker.BestFit", false);
		showCamera = b.getBoolean("MidaTra.ImagePicker.Camera", false);
		removeReceived = b.getBoolean("MidaTra.ImagePicker.RemoveReceived", false);
		useDefault = b.getBoolean("MidaTra.ImagePicker.UseDefault", false);
		selectMultiple = b.getBoolean("MidaTra.ImagePicker.MultipleSelect", false);

		maxH = b.getInt("MidaTra.ImagePicker.MaxH", 1024);
		maxW = b.getInt("MidaTra.ImagePicker.MaxW", 1024);

		compression = b.getInt("MidaTra.ImagePicker.COMPRESS", 90);

		mode = b.getInt("MidaTra.ImagePicker.Mode", 0);
		textureID = b.getInt("MidaTra.ImagePicker.TextureID", 0);
		// getParcelable returns null when the key is absent, which leaves no crop area.
		cropRect = b.getParcelable("MidaTra.ImagePicker.CropSize");

		callback = b.getString("MidaTra.ImagePicker.Callback");
		callbackCancel = b.getString("MidaTra.ImagePicker.Cancel");

		callbackVerbose = b.getString("MidaTra.ImagePicker.Verbose");
		callbackWarning = b.getString("MidaTra.ImagePicker.Warning");
		callbackError = b.getString("MidaTra.ImagePicker.Error");

		gameobj = b.getString("MidaTra.ImagePicker.Obj");

		fileName = b.getString("MidaTra.ImagePicker.FileName");
		fileSubDir = b.getString("MidaTra.ImagePicker.FileSub");

		dialog = b.getString("MidaTra.ImagePicker.DIALOG");
	}

	final void normalize()
	{
		// Settings that must be non-null or within range

		if (maxH <= 0) maxH = 1024;
		// Zero or negative limits fall back to 1024, the same default the fields and fromBundle
		// use.
		if (maxW <= 0) maxW = 1024;

		if (dialog == null) dialog = "Open Image";
		if (type == null) type = "image/*";
		// An empty file name is treated as no name at all.
		if (fileName != null && fileName.length() == 0) fileName = null;

		// Empty or null becomes the root "/". Otherwise separators are unified and the path is
		// wrapped in slashes, so "photos\new" becomes "/photos/new/".
		if (fileSubDir == null || fileSubDir.length() <= 0)
		{
			fileSubDir = "/";
		}
		else
		{
			fileSubDir = fileSubDir.replace('\\', '/');
			if (!fileSubDir.startsWith("/")) fileSubDir = "/" + fileSubDir;
			if (!fileSubDir.endsWith("/")) fileSubDir += "/";
		}


		// Platform-sensitive settings
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			if (cropRect != null)
			{
				cropRect = null;
			}
		}
	}
}
