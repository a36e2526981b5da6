package com.MidaTra.Plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** Jobs that Unity's scripts call with a path: processing, textures, dimensions, video, gallery, folders, diagnostics */
@RunWith(RobolectricTestRunner.class)
public class FilesTest
{
	private Activity unity;
	private File photo;

	@Before
	public void start() throws Exception
	{
		unity = Host.startApp();
		// At 3000×2000 every expected size below comes out as a whole number.
		photo = Host.image(unity.getCacheDir(), "photo.png", 3000, 2000, Bitmap.CompressFormat.PNG);
	}

	/** Processes the file as Unity's openFile does and returns what the callback got last */
	private String open(ImagePickerData data, String path)
	{
		ImagePicker.openFile(data, path);
		// Host.sent lists every message of the test so far, so only the last one belongs to this
		// call.
		List<String> sent = Host.sent("OnPicked");
		return sent.get(sent.size() - 1);
	}

	@Test
	public void processesAnImageAtAPath()
	{
		ImagePickerData data = Host.request();
		data.fileSubDir = "out";
		data.fileName = "copy";
		String saved = open(data, photo.getPath());
		assertEquals(new File(unity.getFilesDir(), "out/copy.jpg"), new File(saved));
		// The expected 750×500 is 3000×2000 halved twice: one halving leaves 1500, still above the
		// bounds of a fresh request.
		assertArrayEquals(new int[]{ 750, 500 }, Host.size(saved));

		// An empty path reaches the error callback with the same text as a null one.
		ImagePicker.openFile(data, "");
		assertEquals(Arrays.asList("requested path string is null"), Host.sent("OnError"));
	}

	@Test
	public void scalingRules()
	{
		ImagePickerData data = Host.request();
		data.maxW = data.maxH = 4000;
		// Bounds above the picture's size leave it unscaled.
		assertArrayEquals("below the bounds", new int[]{ 3000, 2000 }, Host.size(open(data, photo.getPath())));
		data.maxW = data.maxH = 1000;
		data.bestFit = true;
		// Best fit scales exactly to the bound: 2000 × 1000 / 3000 = 666.67, kept as 666.
		assertArrayEquals("best fit", new int[]{ 1000, 666 }, Host.size(open(data, photo.getPath())));
		data.bestFit = false;
		data.maxW = data.maxH = 1024;
		// Without best fit the size only halves: the 2000×1000 crop becomes 1000×500, under 1024
		// rather than at it.
		data.SetCropRect(0, 0, 2000, 1000);
		assertArrayEquals("crop", new int[]{ 1000, 500 }, Host.size(open(data, photo.getPath())));
	}

	@Test
	public void turnsByExifOrMediaStoreOrientation() throws Exception
	{
		File jpg = Host.image(unity.getCacheDir(), "turned.jpg", 300, 200, Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(jpg.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// A 90° turn swaps the sides, so 300×200 becomes 200×300.
		assertArrayEquals("exif", new int[]{ 200, 300 }, Host.size(open(Host.request(), jpg.getPath())));

		// For a content Uri the gallery's orientation column turns the picture: 3000×2000 turned
		// and halved twice gives 500×750.
		String gallery = MediaProvider.register().add(photo, 90).toString();
		assertArrayEquals("media store", new int[]{ 500, 750 }, Host.size(open(Host.request(), gallery)));
	}

	@Test
	public void savesJpgOrPngByCompression() throws Exception
	{
		ImagePickerData data = Host.request();
		// A name with an extension keeps it, capitals included. A name without one gets .jpg, or
		// .png when compression is -1.
		data.fileName = "shot.JPEG";
		String jpg = open(data, photo.getPath());
		data.fileName = "shot";
		data.compression = -1;
		String png = open(data, photo.getPath());
		assertEquals(Arrays.asList("shot.JPEG", "shot.png"), Arrays.asList(new File(jpg).getName(), new File(png).getName()));
		assertEquals("JPEG starts FF D8", (byte) 0xFF, Files.readAllBytes(Paths.get(jpg))[0]);
		assertEquals("PNG starts 89 P", (byte) 0x89, Files.readAllBytes(Paths.get(png))[0]);
	}

	@Test
	public void deliversIntoANativeTexture()
	{
		ImagePickerData data = Host.request();
		data.textureID = 7;
		// With a texture ID the callback gets a status text instead of a path.
		assertEquals("GLES20 Texture updated", open(data, photo.getPath()));
	}

	@Test
	public void readsImageDimensions()
	{
		assertArrayEquals(new int[]{ 3000, 2000 }, ImagePicker.getImageDimensions(photo.getPath()));
		// A missing file gives {0, 0} rather than an exception.
		assertArrayEquals(new int[]{ 0, 0 }, ImagePicker.getImageDimensions(new File(unity.getCacheDir(), "none.png").getPath()));
	}

	@Test
	public void readsVideoDurationAndPreview() throws Exception
	{
		File clip = new File(unity.getCacheDir(), "clip.mp4");
		clip.createNewFile();
		// The shadow retriever answers only from what is added for the path, so the empty file
		// needs no real video. The frame time is in microseconds, 1 s here.
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		ImagePickerData data = Host.request();
		assertEquals(4200, ImagePicker.getVideoDuration(data, clip.getPath()));
		ImagePicker.getVideoPreview(data, clip.getPath(), 1000000);
		String preview = Host.sent("OnPicked").get(0);
		// The preview takes the video's whole name plus .jpg and goes in the files folder.
		assertEquals(new File(unity.getFilesDir(), "clip.mp4.jpg"), new File(preview));
		assertArrayEquals(new int[]{ 64, 48 }, Host.size(preview));

		// -1 is returned for a file that exists but cannot be read as video, -3 for one that does
		// not exist.
		assertEquals("unreadable", -1, ImagePicker.getVideoDuration(data, photo.getPath()));
		assertEquals("missing", -3, ImagePicker.getVideoDuration(data, new File(unity.getCacheDir(), "none.mp4").getPath()));
	}

	@Test
	public void addsAnImageToTheGallery()
	{
		// With no media provider registered, the insert fails and null comes back.
		assertNull(ImagePicker.addImageToGallery(photo.getPath(), "Bubbles", "Real Bubbles"));
		MediaProvider media = MediaProvider.register();
		// The provider gives its first row id 1.
		assertEquals("/external/images/media/1", ImagePicker.addImageToGallery(photo.getPath(), "Bubbles", "Real Bubbles"));
		assertEquals(photo.getPath(), media.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
		assertEquals("Bubbles", media.rows.get(0).getAsString(MediaStore.Images.Media.TITLE));
	}

	@Test
	public void storageFoldersAndDeviceFacts()
	{
		assertEquals(unity.getFilesDir().getPath(), ImagePicker.getFileDir());
		assertTrue(new File(ImagePicker.getFileDir("saves")).isDirectory());
		assertEquals(unity.getDir("", Context.MODE_PRIVATE).getPath(), ImagePicker.getAppDir());
		assertTrue(new File(ImagePicker.getAppDir("cache")).isDirectory());
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Pictures lies in external storage because Host.startApp sets the public folders there.
		assertEquals(pictures, new File(ImagePicker.getExternalDir()));
		assertEquals(pictures.getAbsolutePath(), ImagePicker.getPicturesDir());
		// 35 is the SDK level Robolectric runs these tests at, and it changes with that level.
		assertEquals(35, ImagePicker.getAndroidAPI());
		assertEquals("Robolectric's GL has no device", 0, ImagePicker.getMaxTextureSize());
	}

	@Test
	public void reportsToUnityAndTheLogByDebugLevel()
	{
		ImagePickerData data = Host.request();
		data.callbackVerbose = "OnVerbose";
		open(data, photo.getPath());
		// The verbose callback gets a Processing line with the path as a file Uri.
		assertTrue(Host.sent("OnVerbose").contains("Processing: file://" + photo.getPath()));
		String missing = new File(unity.getCacheDir(), "none.png").getPath();
		ImagePicker.openFile(data, missing);
		assertEquals(Arrays.asList("File does not exist: " + missing), Host.sent("OnWarning"));

		// At debug level 1 a missing file is not logged. At level 2 it is logged as a warning.
		ImagePicker.debug = 1;
		ImagePicker.getImageDimensions(missing);
		assertEquals(0, ShadowLog.getLogsForTag("MidaTra.ImagePicker").size());
		ImagePicker.debug = 2;
		ImagePicker.getImageDimensions(missing);
		// debug is static, so it is reset before the check to keep level 2 out of later tests.
		ImagePicker.debug = 0;
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("MidaTra.ImagePicker").get(0).type);
	}
}
