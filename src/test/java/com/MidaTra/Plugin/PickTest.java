package com.MidaTra.Plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

/** Jobs that start the picker activity: gallery, camera, several files, other files */
@RunWith(RobolectricTestRunner.class)
public class PickTest
{
	private Activity unity;
	private ActivityController<ImagePicker> controller;
	private ImagePicker picker;

	/** Unity's script asks; Android starts the picker, which opens the gallery or camera */
	private Intent open(ImagePickerData data) throws Exception
	{
		// Tests that set up the package manager first start Unity's activity themselves, and that
		// one is kept.
		if (unity == null) unity = Host.startApp();
		ImagePicker.selectImage(data);
		// selectImage makes Unity's activity start the picker, and this starts it from that
		// intent.
		controller = Host.startPicker(unity);
		picker = controller.get();
		// This is the picker's own request, which receiveResult answers below.
		return shadowOf(picker).getNextStartedActivityForResult().intent;
	}

	@Test
	public void picksAnImageFromTheGallery() throws Exception
	{
		unity = Host.startApp();
		Uri photo = MediaProvider.register().add(Host.image(unity.getCacheDir(), "photo.png", 3000, 2000, Bitmap.CompressFormat.PNG), 0);

		Intent chooser = open(Host.request());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));

		String saved = Host.sent("OnPicked").get(0);
		// With no file name set, the source's name plus .jpg is used.
		assertEquals(new File(unity.getFilesDir(), "photo.png.jpg"), new File(saved));
		// 3000×2000 is halved twice, as it is for a file path.
		assertArrayEquals(new int[]{ 750, 500 }, Host.size(saved));
	}

	@Test
	public void defaultPickerCancelAndClose() throws Exception
	{
		ImagePickerData data = Host.request();
		data.useDefault = true;
		Intent documents = open(data);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.getAction());
		shadowOf(picker).receiveResult(documents, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("4001"), Host.sent("OnCancel"));

		open(Host.request());
		// Closing the picker without a result still answers Unity, with an empty string on the
		// success callback.
		controller.destroy();
		assertEquals(Arrays.asList(""), Host.sent("OnPicked"));
	}

	@Test
	public void takesAPictureWithTheCameraApp() throws Exception
	{
		unity = Host.startApp();
		// Without the camera feature, the same request ends in the no-camera error.
		shadowOf(unity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ImagePickerData data = Host.request();
		data.showCamera = true;
		data.useDefault = true;
		data.fileSubDir = "Bubbles";
		data.fileName = "shot";
		Intent capture = open(data);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera app is handed a content Uri for Pictures/Bubbles/shot.jpg, not the file's
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content://com.telbeno.realbubbles.fileprovider/external/Pictures/Bubbles/shot.jpg", output.toString());

		// the camera app writes the picture through it and answers with no data
		OutputStream out = unity.getContentResolver().openOutputStream(output);
		// Halving 1600×1200 once gives 800×600, within the bounds.
		Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// No data comes back, so the picker reads the file it handed out. The copy lands in the
		// files folder under the same folder and name.
		shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);
		String saved = Host.sent("OnPicked").get(0);
		assertEquals(new File(unity.getFilesDir(), "Bubbles/shot.jpg"), new File(saved));
		assertArrayEquals(new int[]{ 800, 600 }, Host.size(saved));
	}

	@Test
	public void offersTheCameraAppsAndSavesTheirThumbnail() throws Exception
	{
		unity = Host.startApp();
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(unity.getPackageManager()).addActivityIfNotPresent(camera);
		// An activity that takes image captures is added to the chooser as an extra choice, with
		// its own output Uri.
		shadowOf(unity.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		ImagePickerData data = Host.request();
		data.showCamera = true;
		data.fileName = "thumb";
		data.compression = -1;
		Intent chooser = open(data);
		Intent[] cameras = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(camera, cameras[0].getComponent());
		assertTrue(cameras[0].hasExtra(MediaStore.EXTRA_OUTPUT));

		shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		String saved = Host.sent("OnPicked").get(0);
		// Compression -1 gives the .png ending.
		assertEquals(new File(unity.getFilesDir(), "thumb.png"), new File(saved));
		assertArrayEquals(new int[]{ 160, 120 }, Host.size(saved));

		// with no file name set, the thumbnail is saved under a new one
		data.fileName = null;
		chooser = open(data);
		shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		assertTrue(new File(Host.sent("OnPicked").get(1)).getName().startsWith("IMG-"));
	}

	@Test
	public void reportsAMissingCamera() throws Exception
	{
		ImagePickerData data = Host.request();
		data.showCamera = true;
		data.useDefault = true;
		// No camera feature is set here, so the picker reports the error at once.
		unity = Host.startApp();
		ImagePicker.selectImage(data);
		Host.startPicker(unity);
		assertEquals(Arrays.asList("This device has no camera!"), Host.sent("OnError"));

		// Android starts the picker anew while Unity's library is not loaded: the error waits for Unity
		ImagePicker.selectImage(data);
		// With no current activity the stub's UnitySendMessage throws, as Unity does before its
		// library loads.
		UnityPlayer.currentActivity = null;
		ActivityController<ImagePicker> restarted = Host.startPicker(unity);
		// Starting Unity's activity sets currentActivity again.
		Host.startApp();
		// The waiting error goes out on resume, once Unity can take it.
		restarted.pause().resume();
		assertEquals(Arrays.asList("This device has no camera!", "This device has no camera!"), Host.sent("OnError"));
	}

	@Test
	public void picksSeveralFiles() throws Exception
	{
		unity = Host.startApp();
		ImagePickerData data = Host.request();
		data.selectMultiple = true;
		Intent chooser = open(data);
		assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

		Intent result = new Intent();
		// Several picks come as ClipData items, and each is saved and reported in item order.
		result.setClipData(ClipData.newRawUri("", Uri.fromFile(Host.image(unity.getCacheDir(), "a.png", 20, 10, Bitmap.CompressFormat.PNG))));
		result.getClipData().addItem(new ClipData.Item(Uri.fromFile(Host.image(unity.getCacheDir(), "b.png", 10, 20, Bitmap.CompressFormat.PNG))));
		shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, result);
		assertEquals(new File(unity.getFilesDir(), "a.png.jpg"), new File(Host.sent("OnPicked").get(0)));
		assertEquals(new File(unity.getFilesDir(), "b.png.jpg"), new File(Host.sent("OnPicked").get(1)));
	}

	@Test
	public void picksAFileThatIsNotAnImage() throws Exception
	{
		unity = Host.startApp();
		File pdf = new File(unity.getCacheDir(), "notes.pdf");
		pdf.createNewFile();
		// The gallery row gives the PDF's path.
		Uri document = MediaProvider.register().add(pdf, 0);
		ImagePickerData data = Host.request();
		data.type = "application/pdf";
		Intent chooser = open(data);
		shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
		// A file that is not an image is not copied, so its own path is sent.
		assertEquals(Arrays.asList(pdf.getPath()), Host.sent("OnPicked"));
	}
}
