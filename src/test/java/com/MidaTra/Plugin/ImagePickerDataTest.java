package com.MidaTra.Plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerDataTest
{
	@Test
	public void normalizeFixesFoldersAndDefaults()
	{
		ImagePickerData data = new ImagePickerData();
		// Backslashes become slashes, and the folder gets a slash at each end.
		data.fileSubDir = "saves\\shots";
		data.fileName = "";
		// Zero and negative bounds both fall back to 1024.
		data.maxW = 0;
		data.maxH = -5;
		data.dialog = null;
		data.type = null;
		data.normalize();
		assertEquals("/saves/shots/", data.fileSubDir);
		assertNull(data.fileName);
		assertEquals(1024, data.maxW);
		assertEquals(1024, data.maxH);
		assertEquals("Open Image", data.dialog);
		assertEquals("image/*", data.type);
		// An empty folder becomes a lone slash.
		data.fileSubDir = "";
		data.normalize();
		assertEquals("/", data.fileSubDir);
	}

	@Test
	public void travelsThroughTheIntentsExtras() throws Exception
	{
		ImagePickerData sent = Host.request();
		sent.bestFit = sent.showCamera = sent.useDefault = sent.selectMultiple = sent.removeReceived = sent.crop = true;
		sent.type = "video/*";
		sent.fileSubDir = "/clips/";
		sent.fileName = "clip";
		sent.maxW = 640;
		sent.maxH = 480;
		sent.compression = -1;
		sent.mode = 2;
		sent.textureID = 3;
		sent.SetCropRect(1, 2, 3, 4);
		sent.callbackVerbose = "OnVerbose";
		Intent intent = new Intent();
		sent.toExtras(intent);
		ImagePickerData got = new ImagePickerData();
		got.fromExtras(intent);
		// Only public fields are compared, so each public field added must also travel through the
		// extras.
		for (java.lang.reflect.Field field : ImagePickerData.class.getFields())
		{
			assertEquals(field.getName(), field.get(sent), field.get(got));
		}
	}
}
