package com.telbeno.realbubbles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.MidaTra.Plugin.ImagePicker;
import com.MidaTra.Plugin.ImagePickerData;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Starts the app under Robolectric and does Unity's part of picking an image:
 * mvn -q test -Dtest=StartExample -Dimage=/path/photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void pickImage()
	{
		File image = new File(System.getProperty("image"));

		// Android starts the launcher and binds the wallpaper service
		Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();

		// Unity's script asks for an image
		ImagePickerData data = new ImagePickerData();
		data.gameobj = "Bubbles";
		data.callback = "OnImagePicked";
		data.maxW = 1024;
		data.maxH = 1024;
		ImagePicker.selectImage(data);

		// Android starts the picker, which opens a chooser; the gallery answers with the image
		Intent pickerIntent = shadowOf(unity).getNextStartedActivity();
		ImagePicker picker = Robolectric.buildActivity(ImagePicker.class, pickerIntent).setup().get();
		Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
		shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

		String saved = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
		{
			System.out.println("Unity was sent " + item.msg);
			saved = item.msg.substring(item.msg.indexOf(": ") + 2);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved, options);
		System.out.println("Saved copy: " + options.outWidth + " x " + options.outHeight);
	}
}
