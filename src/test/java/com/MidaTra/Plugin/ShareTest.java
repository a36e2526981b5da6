package com.MidaTra.Plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Sharing out of the app and receiving what other apps share */
@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
	private Activity unity;

	@Before
	public void start() throws Exception
	{
		unity = Host.startApp();
	}

	private Intent sharedFromChooser()
	{
		// Sharing with no app named goes through a chooser started from Unity's activity.
		Intent chooser = shadowOf(unity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void sharesAFile() throws Exception
	{
		File own = Host.image(unity.getFilesDir(), "bubbles.png", 4, 4, Bitmap.CompressFormat.PNG);
		ImagePicker.shareFile(own.getPath(), "Share");
		Intent send = sharedFromChooser();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The type comes from the file's extension.
		assertEquals("image/png", send.getType());
		// A file in the files folder is offered as a content Uri under files/. A file in the
		// cache, below, goes under cache/.
		assertEquals(Uri.parse("content://com.telbeno.realbubbles.fileprovider/files/bubbles.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));

		File external = Host.image(unity.getCacheDir(), "bubbles.jpg", 4, 4, Bitmap.CompressFormat.JPEG);
		ImagePicker.shareFileWithApp(external.getPath(), "com.example.chat");
		send = shadowOf(unity).getNextStartedActivity();
		// Naming an app skips the chooser and sets the intent's package.
		assertEquals("com.example.chat", send.getPackage());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.parse("content://com.telbeno.realbubbles.fileprovider/cache/bubbles.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sharesText()
	{
		ImagePicker.shareText("Pop!", "Bubbles", "Share");
		Intent send = sharedFromChooser();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Pop!", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Bubbles", send.getStringExtra(Intent.EXTRA_SUBJECT));

		ImagePicker.shareTextWithApp("Pop!", null, "com.example.chat");
		send = shadowOf(unity).getNextStartedActivity();
		assertEquals("com.example.chat", send.getPackage());
		assertEquals("text/plain", send.getType());
		// A null subject leaves the extra out rather than empty.
		assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));

		ImagePicker.shareText("", "Bubbles", "Share");
		// Empty text starts nothing.
		assertNull(shadowOf(unity).getNextStartedActivity());
	}

	@Test
	public void listsTheAppsThatTakeAShare() throws Exception
	{
		ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
		IntentFilter images = new IntentFilter(Intent.ACTION_SEND);
		// The chat app takes images only, so it is listed for the default call and left out for
		// text/plain.
		images.addDataType("image/*");
		shadowOf(unity.getPackageManager()).addActivityIfNotPresent(chat);
		shadowOf(unity.getPackageManager()).addIntentFilterForActivity(chat, images);
		assertTrue(Arrays.asList(ImagePicker.getShareApps()).contains("com.example.chat"));
		assertFalse(Arrays.asList(ImagePicker.getShareApps("text/plain")).contains("com.example.chat"));
	}

	/** Another app shares: Android finds ImagePicker for the intent and starts it */
	private void share(Intent send)
	{
		// The manifest's filter must send the share to ImagePicker, which then hands over to
		// Unity's activity.
		ComponentName receiver = unity.getPackageManager().resolveActivity(send, 0).activityInfo.getComponentName();
		assertEquals(new ComponentName(unity, ImagePicker.class), receiver);
		ImagePicker picker = Robolectric.buildActivity(ImagePicker.class, send).setup().get();
		assertEquals(unity.getComponentName(), shadowOf(picker).getNextStartedActivity().getComponent());
	}

	@Test
	public void receivesWhatOtherAppsShare() throws Exception
	{
		MediaProvider media = MediaProvider.register();
		File gift = Host.image(unity.getCacheDir(), "gift.png", 40, 20, Bitmap.CompressFormat.PNG);
		// The path of this gallery entry comes from its _data column.
		Uri one = media.add(gift, 0);
		// as another app's FileProvider shares it: no _data or orientation column
		Uri provided = Uri.parse("content://com.telbeno.realbubbles.fileprovider/cache/gift.png");
		// The first share adds one file and the second adds three more, all the same gift.png, so
		// four in all.
		share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, one));
		share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(one, Uri.fromFile(gift), provided))));
		// Each text share keeps a text and a subject. The multiple text share has no subject, so
		// its second item is null.
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Pop!").putExtra(Intent.EXTRA_SUBJECT, "Bubbles"));
		share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
				.putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, new ArrayList<CharSequence>(Arrays.asList("Fizz"))));

		assertEquals(4, ImagePicker.getReceivedCount());
		assertEquals(2, ImagePicker.getReceivedTextCount());
		assertEquals(gift.getPath(), ImagePicker.getReceivedPath(0));
		assertArrayEquals(new String[]{ "Pop!", "Bubbles" }, ImagePicker.getReceivedText(0));
		assertArrayEquals(new String[]{ "Fizz", null }, ImagePicker.getReceivedText(1));

		ImagePickerData data = Host.request();
		ImagePicker.receiveFile(data, 1);
		ImagePicker.receiveAllFiles(data);
		String saved = new File(unity.getFilesDir(), "gift.png.jpg").getPath();
		// receiveFile sends its index first. receiveAllFiles then sends 0 to 3, each as index, bar
		// and path.
		assertEquals(Arrays.asList("1|", "0|", "1|", "2|", "3|"), prefixes());
		// substring(2) strips index and bar, which works only for one-digit indexes. The file Uri
		// and the FileProvider Uri both end in the same saved file.
		assertEquals(saved, new File(Host.sent("OnPicked").get(0).substring(2)).getPath());
		assertEquals(saved, new File(Host.sent("OnPicked").get(4).substring(2)).getPath());
		assertArrayEquals(new int[]{ 40, 20 }, Host.size(saved));

		// Two entries are removed from index 0, so 4 files become 2. The next line turns 2 texts
		// into 1.
		ImagePicker.removeReceivedEntry(0, 2);
		ImagePicker.removeReceivedTextEntry(0, 1);
		assertEquals(2, ImagePicker.getReceivedCount());
		assertEquals(1, ImagePicker.getReceivedTextCount());

		// indexes out of range
		assertNull(ImagePicker.getReceivedPath(2));
		assertNull(ImagePicker.getReceivedText(-1));
		// A start beyond the list removes nothing.
		ImagePicker.removeReceivedEntry(5, 1);
		assertEquals(2, ImagePicker.getReceivedCount());
		ImagePicker.receiveFile(data, 7);
		assertEquals(Arrays.asList("index: 7 for receivedFiles was invalid"), Host.sent("OnWarning"));

		// receiving all once more after they were released
		data.removeReceived = true;
		// With removeReceived set, the list empties after use, and the second call finds it empty.
		ImagePicker.receiveAllFiles(data);
		ImagePicker.receiveAllFiles(data);
		assertEquals(0, ImagePicker.getReceivedCount());
		// Text entries are kept apart from files, so one text entry is still left here.
		ImagePicker.removeReceivedTextEntry(0, 1);
	}

	private static ArrayList<String> prefixes()
	{
		ArrayList<String> prefixes = new ArrayList<String>();
		for (String message : Host.sent("OnPicked")) prefixes.add(message.substring(0, 2));
		return prefixes;
	}
}
