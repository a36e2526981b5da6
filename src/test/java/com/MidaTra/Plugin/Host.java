package com.MidaTra.Plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Android's and Unity's parts of the jobs: starts the app as Android does,
 * fills a request as a Unity script does and reads what Unity was sent.
 */
public final class Host
{
	/**
	 * Every request names this game object, and sent() reads only messages for it.
	 */
	static final String OBJ = "Scene";

	/** Starts the app's launcher activity, which is Unity's */
	public static Activity startApp() throws Exception
	{
		// Robolectric gives each test new folders, while FileProvider keeps the folders it saw first
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// The field is private to the library, so renaming it makes this fail with
		// NoSuchFieldException.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// a device keeps its public folders, Pictures among them, in its external storage
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launcher entry, so the test starts whatever activity
		// Android would.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	/** Starts the activity that the given one started last, as Android does */
	static ActivityController<ImagePicker> startPicker(Activity from)
	{
		// Each call takes the intent off the queue, so a second call gives the next one or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(ImagePicker.class, intent).setup();
	}

	static ImagePickerData request()
	{
		ImagePickerData data = new ImagePickerData();
		data.gameobj = OBJ;
		data.callback = "OnPicked";
		data.callbackCancel = "OnCancel";
		data.callbackWarning = "OnWarning";
		data.callbackError = "OnError";
		return data;
	}

	/** What Unity's game object was sent through the method */
	static List<String> sent(String method)
	{
		// This matches the form the UnityPlayer stub logs: object, method and message.
		String prefix = OBJ + "." + method + ": ";
		List<String> messages = new ArrayList<String>();
		// ShadowLog keeps the whole test's log, so the list holds every earlier message, oldest
		// first.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
		{
			if (item.msg.startsWith(prefix)) messages.add(item.msg.substring(prefix.length()));
		}
		return messages;
	}

	static File image(File dir, String name, int w, int h, Bitmap.CompressFormat format) throws IOException
	{
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// Quality 90 matters only for JPEG, since PNG ignores it.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 90, out);
		out.close();
		return file;
	}

	/** {width, height} of the image file */
	static int[] size(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read, so large images cost no pixel memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return new int[]{ options.outWidth, options.outHeight };
	}
}
