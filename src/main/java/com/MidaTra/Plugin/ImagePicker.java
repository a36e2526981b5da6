/*
 * Runs as an Android activity that Unity code starts to pick, capture or receive images, videos
 * and text. Each picked image is decoded, scaled, cropped and rotated, then saved as a file or
 * uploaded into a GL texture, and the result goes back to a Unity game object as a message. The
 * static entry points pack ImagePickerData into an intent and start this activity. onCreate reads
 * the data back, turns it into a request code and opens a picker, chooser or camera;
 * onActivityResult then passes the returned Uri through processResult and processImage to
 * deliverBitmap. Shared content that arrives via ACTION_SEND or ACTION_SEND_MULTIPLE is kept in
 * static lists that later static calls read, process or remove. receivedFiles, receivedTexts,
 * pendingMessages and debug are static and shared by every instance and call; messages that fail
 * because the native library isn't loaded are queued and sent again in onResume.
 */
package com.MidaTra.Plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * ImagePicker is a simple helper to use in Unity for opening apps to choose a
 * picture or video from the default gallery or camera.
 * In addition, it can be used to have images modified after the selection.
 * <p>
 * While mostly used to select images, it can also be used to pick other content.
 */
public class ImagePicker extends Activity {

	private final static String TAG = "MidaTra.ImagePicker";

	/**
	 * Projection that resolvePath tries in order when naming a saved file after its source: the
	 * first non-null value among data path, title and display name wins.
	 */
	private final static String[] mediaColumns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE,
			MediaStore.Images.Media.DISPLAY_NAME };

    /**
     * Single-column projection used wherever only the file path behind a content Uri is wanted.
     */
    private final static String[] dataColumn = { MediaStore.Images.Media.DATA };

	/**
	 * Log threshold: above 0 errors are logged, above 1 warnings, above 2 info and extra
	 * diagnostics, above 3 also stack traces of logged exceptions.
	 */
	public static int debug = 0;

	/**
	 * Per-activity parameters filled from the launching intent in onCreate; callbacks, size
	 * limits, output names and modes all come from here.
	 */
	private final ImagePickerData pickerData = new ImagePickerData();

	/**
	 * Starts as the request code chosen in onCreate and grows by 1000, 4000 or 13370 whenever a
	 * result or cancel has been sent to Unity; onDestroy sends an empty callback only while it is
	 * still below 1000.
	 */
	private int resultCode = 0;

	private boolean hasProgressBar = false;

	/**
	 * Uris shared into the app, appended by onCreate and kept across activity instances until
	 * removed or cleared by receiveAllFiles; null until the first file arrives.
	 */
	private static ArrayList<Uri> receivedFiles = null;

	/**
	 * Each entry is {body, subject}; either element may be null, but not both.
	 */
	private static ArrayList<String[]> receivedTexts = null;

	/**
	 * Triplets of {gameObject, method, message} whose send failed with UnsatisfiedLinkError;
	 * onResume replays them.
	 */
	private static ArrayList<String[]> pendingMessages = null;

	/**
	 * Opens the picker from Unity's current activity.
	 */
	public static void selectImage(ImagePickerData data) {
		// Image and file selection share one path; what kind of content is offered depends on the
		// type carried in data.
		selectFile(UnityPlayer.currentActivity, data);
	}

	/**
	 * Opens the picker from Unity's current activity.
	 */
	public static void selectFile(ImagePickerData data) {
		selectFile(UnityPlayer.currentActivity, data);
	}

	/**
	 * Opens the picker from the given activity.
	 */
	public static void selectImage(Activity activity, ImagePickerData data) {
		selectFile(activity, data);
	}

	/**
	 * Opens the picker from the given activity.
	 */
	public static void selectFile(Activity activity, ImagePickerData data) {
		// Explicit intent back to this class; SHOW_PICKER is the action onCreate checks, and the
		// picker settings travel as extras that onCreate restores with fromExtras.
		Intent pickerIntent = new Intent(activity, ImagePicker.class);
		pickerIntent.setAction( ImagePickerData.SHOW_PICKER);
		data.toExtras( pickerIntent);
		try {
			activity.startActivity(pickerIntent);
		} catch( Exception e) {
			// A launch failure is only logged, so Unity gets no callback in this case.
			logError("Picker could not be launched: ", e);
		}
	}

	/**
	 * Shares a file through the system chooser with the given title; nothing is launched when
	 * attachFile finds no file at the path.
	 */
	public static void shareFile(String filepath, String dialog) {
		Intent sendIntent = new Intent();
		if( attachFile(filepath, sendIntent)) {
			sendIntent.setAction(Intent.ACTION_SEND);
			try {
				// Show the chooser dialog
				UnityPlayer.currentActivity.startActivity(Intent.createChooser(sendIntent, dialog));
			} catch( Exception e) {
				logError("Share dialog could not be launched: ", e);
			}
		}
	}

	/**
	 * Sends straight to one package and skips the chooser; if that package has no matching
	 * activity the start fails and is only logged.
	 */
	public static void shareFileWithApp(String filepath, String appName) {
		Intent sendIntent = new Intent();
		if( attachFile(filepath, sendIntent)) {
			sendIntent.setPackage(appName);
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				UnityPlayer.currentActivity.startActivity(sendIntent);
			} catch( Exception e) {
				logError("Could not share with ", appName, " ", e);
			}
		}
	}

	/**
	 * Empty or null text is refused in attachText, so no dialog opens.
	 */
	public static void shareText(String text, String subject, String dialog) {
		Intent sendIntent = new Intent();
		if( attachText(text, subject, sendIntent)) {
			sendIntent.setAction(Intent.ACTION_SEND);
			try {
				// Show the chooser dialog
				UnityPlayer.currentActivity.startActivity(Intent.createChooser(sendIntent, dialog));
			} catch( Exception e) {
				logError("Share dialog could not be launched: ", e);
			}
		}
	}

	public static void shareTextWithApp(String text, String subject, String appName) {
		Intent sendIntent = new Intent();
		if( attachText(text, subject, sendIntent)) {
			sendIntent.setPackage(appName);
			sendIntent.setAction(Intent.ACTION_SEND);
			try {
				UnityPlayer.currentActivity.startActivity(sendIntent);
			} catch( Exception e) {
				logError("Could not share with ", appName, " ", e);
			}
		}
	}

	/**
	 * Defaults to the image wildcard type.
	 */
	public static String[] getShareApps() {
		return getShareApps( "image/*");
	}

	/**
	 * Collects the package name of each activity that answers ACTION_SEND for the type, so a
	 * package with several such activities appears more than once.
	 */
	public static String[] getShareApps( String type) {
		Intent shareIntent = new Intent();
		shareIntent.setType(type);
		shareIntent.setAction(Intent.ACTION_SEND );
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, PackageManager.GET_ACTIVITIES);
		ArrayList<String> list = new ArrayList<String>();
		for( ResolveInfo ri : resInfo) {
			String pname = ri.activityInfo.packageName;
			if( pname != null) {
				list.add( pname);
			}
		}
		return list.toArray( new String[list.size()]);
	}

	/**
	 * Returns 0 instead of failing while nothing has been received yet.
	 */
	public static int getReceivedCount() {
		int size = 0;
		if( receivedFiles != null) {
			logInfo("received file count: ", receivedFiles.size());
			size = receivedFiles.size();
		}
		return size;
	}

	public static int getReceivedTextCount() {
		int size = 0;
		if( receivedTexts != null) {
			logInfo("received text count: ", receivedTexts.size());
			size = receivedTexts.size();
		}
		return size;
	}

	/**
	 * Removes count entries starting at index; later entries shift down, so each step removes the
	 * same position. Only the start index is checked, so index plus count must not exceed the
	 * size, or remove throws IndexOutOfBoundsException.
	 */
	public static void removeReceivedEntry( int index, int count) {
		if( (receivedFiles == null) || (index < 0) || (index >= receivedFiles.size())) {
			return;
		}
		while( count > 0) {
			receivedFiles.remove( index);
			count--;
		}
	}

	public static void removeReceivedTextEntry( int index, int count) {
		if( (receivedTexts == null) || (index < 0) || (index >= receivedTexts.size())) {
			return;
		}
		while( count > 0) {
			receivedTexts.remove( index);
			count--;
		}
	}

	/**
	 * Resolves the stored Uri to a file path on each call; returns null with a warning for a
	 * missing list or bad index, and null when resolution throws.
	 */
	public static String getReceivedPath(int index) {
		String result = null;
		if( receivedFiles == null) {
			logWarning("No received files");
		} else if( (index < 0) || (index >= receivedFiles.size())) { 
			logWarning("Received file index out of bounds");
		} else {
			try {
				result = resolvePath( receivedFiles.get(index), dataColumn);
			} catch (Exception e) {
				logError("invalid received file entry at: ", index, " of ", receivedFiles.size(), e);
			}
		}
		return result;
	}

	/**
	 * Returns the stored {body, subject} array itself, so changes to it show in later calls.
	 */
	public static String[] getReceivedText(int index) {
		String[] result = null;
		if( receivedTexts == null) {
			logWarning("No received texts");
		} else if( (index < 0) || (index >= receivedTexts.size())) { 
			logWarning("Received text index out of bounds");
		} else {
			result = receivedTexts.get(index);
		}
		return result;
	}

	/**
	 * Processes the specified file for the receivedFiles field
	 * using the specified processing parameters in the ImagePickerData
	 */
	public static void receiveFile( ImagePickerData data, int index) {
		// Uses the configured fileName as the base name for the numbered overload.
		data.normalize();
		receiveFile( data, data.fileName, index);
	}

	/**
	 * Processes the specified file for the receivedFiles field
	 * using the specified processing parameters in the ImagePickerData
	 */
	public static void receiveFile(ImagePickerData data, String filename, int index) {
		data.normalize();
		Uri targetUri = null;
		try {
			// A null receivedFiles throws here; the catch below reports it as an empty Uri.
			if( (index < 0) || (index >= receivedFiles.size())) {
				logWarning(data, "index: ", index, " for receivedFiles was invalid");
			} else {
				targetUri = receivedFiles.get( index);
				if( targetUri == null) {
					logWarning(data, "index: ", index, " for receivedFiles did not contain a valid filepath");
				} else {
					// copy the filename:
					if( (filename != null) && (index > 0)) {
						// Entries after the first get a numbered name: base 'shot' at index 2
						// becomes 'shot3', while index 0 keeps 'shot'.
						data.fileName = filename + (index +1);
					}
					logVerbose(data, "Processing #", index, " at ", targetUri.getPath());
					// The message is 'index|result'; processImage returns null on failure, so the
					// result part then reads 'null'.
					sendUnityMessage( data, data.callback, index + "|" + processImage( data, targetUri));
					// free up local data here and now
					if( data.removeReceived) {
						// Removing shifts later entries down, which is why receiveAllFiles turns
						// removal off while it loops.
						receivedFiles.remove( index);
					}
					// restore the filename:
					data.fileName = filename;
				}
			}
		} catch (Exception e) {
			if( targetUri != null) {
				logError(data, "Could not process: ", targetUri.getPath(), e);
			} else {
				logError(data, "Could not process empty Uri", e);
			}
		}
	}

	/**
	 * processes all received files and delivers them to the callback
	 */
	public static void receiveAllFiles( ImagePickerData data) {
		data.normalize();
		logVerbose(data, "Received images processing: ", getReceivedCount());
		// Removal is switched off so the loop's indices stay valid; if it was requested, the whole
		// list is dropped after the loop instead.
		boolean wasRemove = data.removeReceived;
		data.removeReceived = false;
		String baseName = data.fileName;
		for( int i= 0; (receivedFiles != null) && (i < receivedFiles.size()); i++) {
			// receiveFile restores fileName after each entry, so every index is numbered from the
			// same base.
			receiveFile(data, baseName, i);
		}
		data.fileName = baseName;
		if( wasRemove && (receivedFiles != null)) {
			// release the reference:
			receivedFiles.clear();
			receivedFiles = null;
		}
		logVerbose(data, "done processing received");
	}

	/**
	 * Gets the dimensions of the image stored at the filepath or Uri
	 * 
	 * @param filepath - either a local filepath or a content Uri
	 * @return index 0 AND 1 are 0 if failed, 0 = width, 1 = height
	 */
	public static int[] getImageDimensions( String filepath) {
		// Both entries stay 0 when the path gives no Uri or can't be opened; inJustDecodeBounds
		// reads only the header, so no pixel memory is used.
		int[] result = new int[2];
		try {
			Uri targetUri = toUri( null, filepath);
			if( targetUri != null) {
				ContentResolver cr = UnityPlayer.currentActivity.getContentResolver();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				InputStream is = cr.openInputStream( targetUri);
				BitmapFactory.decodeStream( is, null, options);
				is.close();
				result[0] = options.outWidth;
				result[1] = options.outHeight;
			}
		} catch(FileNotFoundException e) {
			logError("Could not access: ", filepath, e);
		} catch(IOException e) {
			logError("IO Failure accessing: ", filepath, e);
		}
		return result;
	}

	/**
	 * Gets the video duration in milliseconds
	 */
	public static long getVideoDuration(ImagePickerData data, String filepath) {
		logVerbose(data, "Reading video duration for: " + filepath);
		Uri targetUri = toUri(data, filepath);
		// Return codes: -3 no Uri, -2 path not resolved, -1 metadata failure, otherwise the
		// duration in milliseconds.
		long result = -3;
		if( targetUri == null) {
			return result;
		}
		// MediaMetadataRetriever is given a path string, so content Uris go through resolvePath
		// first; when no column holds a path, the Uri string itself is passed on.
		String videoPath = resolvePath(targetUri, dataColumn);
		if( isNotEmpty(videoPath)) {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(videoPath);
				// A missing duration comes back as null, which parseLong rejects with
				// NumberFormatException, giving -1.
				result = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				retriever.release();
			} catch( Exception e) {
				logError(data, "Could not retrieve video duration from ", filepath, e);
				result = -1;
			}
		} else {
			logError(data, "Could not process path ", filepath);
			result = -2;
		}
		return result;
	}

	/**
	 * Creates a default preview image for the video
	 * at the specified filepath
	 */
	public static void getVideoPreview(ImagePickerData data, String filepath) {
		getVideoPreview( data, filepath, -1);
	}

	/**
	 * Creates a preview image at the specified time within the video
	 * at the specified filepath
	 * @param micros - microseconds into the video when to create the preview;
	 *               if negative a default thumbnail is created
	 */
	public static void getVideoPreview(ImagePickerData data, String filepath, long micros) {
		logVerbose(data, "Creating preview for " + filepath);
		Bitmap bmp = null;
		Uri targetUri = toUri( data, filepath);
		if( targetUri != null) {
			String videoPath = resolvePath(targetUri, dataColumn);
			if( isNotEmpty(videoPath)) {
				// A negative time takes the platform's mini thumbnail; otherwise the frame at
				// micros is fetched, with data.mode passed as the retrieval option.
				if( micros < 0) {
					// extract with SDK: 
					bmp = ThumbnailUtils.createVideoThumbnail( videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
				} else { // retrieve with metadata:
					logVerbose(data, "At ", micros);
					try {
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						retriever.setDataSource(videoPath);
						bmp = retriever.getFrameAtTime(micros, data.mode);
						retriever.release();
					} catch( Exception e) {
						logError(data, "Attempt to read video frame at ", micros, " returned an error", e);
					}
				}
				if( bmp == null) {
					logError(data, "Could not create a preview for ", filepath);
				} else {
					// The preview is delivered like a picked image: uploaded into the texture, or
					// saved under a name taken from the source.
					String returnedValue = deliverBitmap(data, targetUri, bmp);
					// Only a non-empty result is sent; a failure reaches Unity through the error
					// callback instead.
					if( isNotEmpty(returnedValue)) {
						sendUnityMessage( data, data.callback, returnedValue);
					}
				}
			} else {
				logError(data, "Could not process path ", filepath);
			}
		}
	}

	/**
	 * Processes and delivers the file at the filepath using the current
	 * processing parameters.
	 */
	public static void openFile( ImagePickerData data, String filePath) {
		Uri imageUri = toUri( data, filePath);
		if( imageUri != null) {
			// BitmapRegionDecoder exists only from GINGERBREAD_MR1, so this only warns and
			// processing goes on with the crop rectangle.
			if( (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) && (data.cropRect != null)) {
				logWarning(data, "Cropping not supported on this platform");
			}
			data.normalize();
			try {
				String result = processImage(data, imageUri);
				// Unlike processResult, a failed image is sent as an empty string, so Unity always
				// hears back when no exception occurs.
				sendUnityMessage( data, data.callback, (result == null) ? "" : result);
			} catch( Exception e) {
				logError(data, "Error processing file: ", filePath, e);
			}
		}
	}

	/**
	 * Reads GL_MAX_TEXTURE_SIZE from the GL context that is current on the calling thread.
	 */
	public static int getMaxTextureSize() {
		IntBuffer intBuffer = IntBuffer.allocate( 1);
		GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_SIZE, intBuffer );
		return intBuffer.get(0);
	}

	public static int getAndroidAPI() {
		return Build.VERSION.SDK_INT;
	}

	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		// try enabling the Progress bar:
		hasProgressBar = requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS) ||
			requestWindowFeature( Window.FEATURE_PROGRESS);
		Intent intent = getIntent();
		pickerData.fromExtras( intent);
		// allow override
		int overrideMode = 0; // default
		// An explicit mode wins; otherwise image types map to 1, or to 2 when bestFit is set, and
		// other types to 3. This value is the request code, and processResult decodes 1 and 2 as
		// images and returns a raw path for anything else.
		if( pickerData.mode != 0) {
			overrideMode = pickerData.mode;
		} else {
			// determine from the content type:
			if (pickerData.type.startsWith("image")) {
				overrideMode = (pickerData.bestFit) ? 2 : 1;
			} else {
				overrideMode = 3;
			}
		}
		if( overrideMode != 0) {
			logVerbose(pickerData, "Mode override: ", overrideMode);
		}
		resultCode = overrideMode;
		String action = intent.getAction();
		// A recreated instance does not open the picker again; the pending result still arrives in
		// onActivityResult, with pickerData rebuilt from the same intent.
		if( savedInstanceState != null) {
			logVerbose(pickerData, "Resuming ImagePicker ", pickerData.fileName);
		} else if( Intent.ACTION_SEND.equals( action)) {
			logInfo("receiving single");
			// One shared item carries either a stream Uri or text; when a Uri is present the text
			// is ignored.
			Uri received = intent.getParcelableExtra( Intent.EXTRA_STREAM);
			if( received != null) {
				logInfo("receiving file");
				if( receivedFiles == null) {
					receivedFiles = new ArrayList<Uri>();
				}
				receivedFiles.add( received);
			} else {
				logInfo("receiving text");
				CharSequence title = intent.getCharSequenceExtra( Intent.EXTRA_SUBJECT);
				CharSequence body = intent.getCharSequenceExtra( Intent.EXTRA_TEXT);
				String titleStr = null;
				if (title != null) {
					titleStr = title.toString ();
				}
				String bodyStr = null;
				if (body != null) {
					bodyStr = body.toString ();
				}
				// Body is stored first and subject second; nothing is stored when both are absent.
				if( (bodyStr != null) || (titleStr != null)) {
					if( receivedTexts == null) {
						receivedTexts = new ArrayList<String[]>();
					}
					receivedTexts.add( new String[]{bodyStr, titleStr});
				}
			}
			// Brings the main app to the front and finishes this activity, so Unity can then read
			// the received lists.
			relaunchApp();
		} else if( Intent.ACTION_SEND_MULTIPLE.equals( action)) {
			logInfo("receiving multiple");
			ArrayList<Uri> receivedFileList = intent.getParcelableArrayListExtra( Intent.EXTRA_STREAM);
			if( receivedFileList != null) {
				logInfo("receiving files");
				if( receivedFiles == null) {
					// The first incoming list is kept as it is and later batches are appended to
					// it.
					receivedFiles = receivedFileList;
				} else {
					receivedFiles.addAll( receivedFileList);
				}
			} else {
				ArrayList<CharSequence> titles = intent.getCharSequenceArrayListExtra( Intent.EXTRA_SUBJECT);
				ArrayList<CharSequence> bodies = intent.getCharSequenceArrayListExtra( Intent.EXTRA_TEXT);
				logInfo("receiving texts");
				if( receivedTexts == null) {
					receivedTexts = new ArrayList<String[]>();
				}
				// Bodies and subjects are paired by index, and only when no subjects came or the
				// counts match; otherwise nothing is stored.
				if( (titles == null) || (titles.size() == bodies.size())) {
					for( int i=0;i< bodies.size(); i++) {
						receivedTexts.add( new String[]{bodies.get( i).toString(), (titles == null) ? null : titles.get( i).toString()} );
					}
				}
			}
			relaunchApp();
		} else if( ImagePickerData.SHOW_PICKER.equals( action)) {
			// useDefault opens the camera or the system picker directly; otherwise a chooser is
			// built, and camera apps can be added to it.
			if( pickerData.useDefault) {
				if( pickerData.showCamera) {
					boolean dismiss = launchCamera(overrideMode, intent);
					if(dismiss) {
						// launchCamera returns true when no camera could be started; the activity
						// ends and onDestroy sends the empty callback, since resultCode is still
						// below 1000.
						finish();
					}
				} else {
					// From KitKat on ACTION_OPEN_DOCUMENT is used, otherwise ACTION_GET_CONTENT.
					boolean kitkat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
					Intent chooserIntent = createPickerIntent( kitkat);
					try {
						startActivityForResult(chooserIntent, overrideMode);
					}
					catch( Exception e) {
						logError(pickerData, "Failed to open picker dialog ", e);
					}
				}
			} else {
				// The chooser path always uses ACTION_GET_CONTENT, whatever the API level.
				Intent pickerIntent = createPickerIntent( false);
				Intent chooserIntent = Intent.createChooser( pickerIntent, pickerData.dialog);
				if( pickerData.showCamera) {
					Intent[] cameraIntents;
					if( pickerData.type.startsWith("video")) {
						Intent captureIntent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE);
						// Quality 1 asks for high-quality capture.
						captureIntent.putExtra( MediaStore.EXTRA_VIDEO_QUALITY, 1);
						// No output Uri is set, so the video app picks the location and reports it
						// in the result intent.
						cameraIntents = createTargetedIntents( captureIntent, null);
					} else {
						String newFilename = buildFileName(pickerData);
						Uri targetUri = toOutputUri( pickerData, newFilename);
                        logVerbose(pickerData, "Camera output : ", targetUri.toString());
                        // The output Uri is also stored on this activity's own intent, so
                        // onActivityResult can find it through getIntent when the camera returns
                        // no intent.
                        intent.putExtra( MediaStore.EXTRA_OUTPUT, targetUri);
						intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent captureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntents = createTargetedIntents( captureIntent, targetUri);
					}
					// Camera apps are listed in the chooser next to the picker apps.
					chooserIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS, cameraIntents);
				}
				try {
					startActivityForResult( chooserIntent, overrideMode);
				} catch( Exception e) {
					logError(pickerData, "Failed to open picker dialog ", e);
				}
			}
		} else {
			logInfo("No response to: ", action);
		}
	}

	/**
	 * Sends the messages that were queued while the Unity library
	 * was not loaded.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if( pendingMessages != null) {
			// messages that fail again are queued anew
			ArrayList<String[]> queued = pendingMessages;
			pendingMessages = null;
			for( String[] contents : queued) {
				sendToScene( contents[0], contents[1], contents[2]);
			}
			queued.clear();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Every path that reports a result or cancel adds at least 1000, so this fires only when
		// nothing was sent, such as after a failed launch or a cancel with no cancel callback.
		if( resultCode < 1000) { // unmodified and never set:
			// cancelled event
			sendUnityMessage( pickerData, pickerData.callback, "");
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent) {
		logVerbose( pickerData, "onResult: ", Integer.toString(resultCode) );
		// A cancel goes to the separate cancel callback with the request code plus 4000, for
		// example 4002 for a best-fit image pick; with no such callback, onDestroy later sends an
		// empty result.
		if( resultCode == Activity.RESULT_CANCELED) {
			if( pickerData.callbackCancel != null) {
				this.resultCode += 4000;
				sendUnityMessage( pickerData,
						pickerData.callbackCancel, Integer.toString(this.resultCode));
			}
		} else if(resultCode == Activity.RESULT_OK) {
			try {
				if( intent == null) {
					// failsafe for unsupportive intents:
					intent = getIntent();
					logVerbose( pickerData, "Received a null Intent" );
					// The launch intent carries EXTRA_OUTPUT when a camera was set up with an
					// output Uri, so the check below can still find the capture.
					if( intent == null) {
						logError( pickerData, "no information from source, failsafe failed. Aborting without result" );
						finish();
						return;
					}
					logWarning( pickerData, "no information from source, using failsafe" );
				}
				if( hasProgressBar) {
					logInfo("displaying indeterminate progresbar");
					setProgressBarIndeterminate( true);
					setProgressBarIndeterminateVisibility( true);
					setProgressBarVisibility( true);
				}
				Uri targetUri;
				// EXTRA_OUTPUT is checked before data, so a preset camera file wins over any
				// inline thumbnail or data Uri.
				if( intent.hasExtra(MediaStore.EXTRA_OUTPUT)) {
					targetUri = intent.getParcelableExtra( MediaStore.EXTRA_OUTPUT);
					logVerbose( pickerData, "Extra result: ", targetUri);
				} else if( intent.hasExtra( "data")) {
					// Inline thumbnail bitmap from a capture app; it has no source Uri, so
					// deliverBitmap builds a new name, and 13370 is added so onDestroy stays
					// silent.
					Bitmap bmp = intent.getParcelableExtra( "data");
					String returnedValue = deliverBitmap(pickerData, null, bmp);
					this.resultCode += 13370;
					sendUnityMessage( pickerData,
							pickerData.callback, (returnedValue == null) ? "" : returnedValue);
					if( hasProgressBar) {
						setProgressBarIndeterminateVisibility( false);
						setProgressBarVisibility( false);
					}
					finish();
					return;
				} else if( intent.getData() != null) {
					targetUri = intent.getData();
					logVerbose( pickerData, "Data result: ", targetUri);
				} else {
					// Above debug level 2 every extra is logged, which shows where an unusual app
					// put its result.
					if( debug > 2) {
						Bundle bundled = intent.getExtras();
						if( bundled != null) {
							logInfo( "Extra data:" );
							for( String key : bundled.keySet()) {
								logInfo(key, " ", bundled.get( key));
							}
						}
					}
					// Multiple selections come back as ClipData; each item is processed and sent
					// separately, and each one adds 1000 to resultCode.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// expecting JellyBean+ to deliver clipdata from now on
						ClipData clipData = intent.getClipData();
						if( clipData != null) {
							for( int i=0;i<clipData.getItemCount();i++) {
								ClipData.Item item = clipData.getItemAt( i);
								if( item != null) {
									processResult( requestCode, item.getUri());
								}
							}
						}
					} else {
						logWarning( pickerData, "ImagePicker received no data" );
					}
					// cleanup
					finish();
					return;
				}
				processResult( requestCode, targetUri);
			} catch( Exception e) {
				logError(pickerData, "ImagePicker received invalid data", e);
			}
			if( hasProgressBar) {
				setProgressBarIndeterminateVisibility( false);
				setProgressBarVisibility( false);
			}
		}
		// Every path ends the activity, which runs the cancel check in onDestroy.
		finish();
	}

	/**
	 * Builds an openable-content intent, copies the picker data into its extras, and adds crop and
	 * multi-select extras when they are requested.
	 */
	private Intent createPickerIntent(boolean kitkat) {
		Intent pickerIntent;
		if (kitkat) {
            pickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            pickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
		pickerIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
		pickerData.toExtras( pickerIntent);
		if( pickerData.crop) {
			applyCropExtras(pickerIntent);
		}
		if( pickerData.selectMultiple) {
			pickerIntent.putExtra( Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		return pickerIntent;
	}

	/**
	 * Request codes 1 and 2 decode and deliver the image; any other code returns the resolved path
	 * without decoding. A null Uri still sends a callback, which sendToScene turns into an empty
	 * string.
	 */
	private void processResult( int requestcode, Uri targetUri) throws Exception {
		String returnedValue = null;
		if( targetUri != null) {
			switch( requestcode) {
				case 1:
				case 2:
					returnedValue = processImage( pickerData, targetUri);
					break;
				default:
					returnedValue = resolvePath( targetUri, dataColumn);
					break;
			}
		} else {
			logWarning(pickerData, "ImagePicker received invalid input");
		}
		// Marks a result as sent, so onDestroy does not also send an empty callback.
		this.resultCode += 1000;
		sendUnityMessage( pickerData,
				pickerData.callback,  returnedValue);
	}

	/**
	 * Content Uris are parsed as they are; anything else is treated as a file path that must
	 * exist, otherwise null is returned after a warning.
	 */
	private static Uri toUri( ImagePickerData pData, String filepath) {
		Uri targetUri = null;
		if( !isNotEmpty( filepath)) {
			logError( pData, "requested path string is null" );
		} else if( filepath.startsWith( "content:")) {
			targetUri = Uri.parse( filepath);
		} else {
			File file = new File( filepath);
			if( file.exists()) {
				targetUri = Uri.fromFile( file);
			} else {
				logWarning( pData, "File does not exist: ", filepath);
			}
		}
		return targetUri;
	}

	private static boolean attachFile(String filepath, Intent sendIntent) {
		boolean done = false;
		Uri shareTarget;
		File shareFile = new File( filepath);
		if( shareFile.exists()) {
			Context cxt = UnityPlayer.currentActivity;
			// Files in the app's files directory, or any file from Android 7 on, go through the
			// package's '.fileprovider' authority; the other case keeps a plain file Uri.
			if( filepath.startsWith( getFileDir()) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
				try {
					shareTarget = FileProvider.getUriForFile(cxt,
							buildMessage( cxt.getPackageName(), ".fileprovider"), shareFile);
				} catch( IllegalArgumentException e) {
					// not supported by this provider:
					if( debug > 1) {
						logWarning("No sharing allowed for folder: " + shareFile.getParentFile().getName());
						logInfo("for file " + filepath);
					}
					// FileProvider throws IllegalArgumentException when its configured paths don't
					// cover the file, so a plain file Uri is used instead.
					shareTarget = Uri.fromFile( shareFile);
				}
			} else {
				logInfo("Sharing external file " + filepath);
				shareTarget = Uri.fromFile( shareFile);
			}
			sendIntent.putExtra( Intent.EXTRA_STREAM, shareTarget);
			// The read grant lets the receiving app open a provider Uri.
			sendIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
			setMimeType(filepath, sendIntent);
			done = true;
		} else {
			logWarning( "Could not find: " + filepath);
		}
		return done;
	}

	/**
	 * Returns false for null or empty text, so no share happens; an empty subject is just left
	 * out.
	 */
	private static boolean attachText(String text, String subject, Intent sendIntent) {
		boolean ok = true;
		if(isNotEmpty(text)) {
			sendIntent.putExtra( Intent.EXTRA_TEXT, text);
			if( isNotEmpty( subject)) {
				sendIntent.putExtra( Intent.EXTRA_SUBJECT, subject);
			}
			sendIntent.setType( "text/plain");
		} else {
			logInfo("Abort: Sending an empty string is not allowed");
			ok = false;
		}
		return ok;
	}

	private static void setMimeType(String filepath, Intent sendIntent) {
		// The extension is the text after the last dot, so 'a/b.photo.png' gives 'png'; with no
		// dot, lastIndexOf gives -1 and the whole path is looked up, and an unknown extension sets
		// a null type.
		String extension = filepath.substring( filepath.lastIndexOf(".") + 1);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension);
		sendIntent.setType(mime);
	}

	/**
	 * relaunches the main activity after receiving shared content
	 */
	private void relaunchApp() throws ActivityNotFoundException {
		try {
			String packageName = getPackageName();
			logInfo("Launching ", packageName);
			PackageManager pm = getPackageManager();
			Intent startApp = pm.getLaunchIntentForPackage(packageName);
			logInfo("launchMain flags ", startApp.getFlags());
			// SINGLE_TOP reuses the main activity if it is already on top instead of stacking a
			// new copy.
			startApp.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(startApp);
		} catch( Exception e) {
			logError("Failed to lauch activity.", e);
		}
		finish();
	}

	/**
	 * Attempts to launch the default camera
	 * 
	 * @param pickIntent - receives the camera output Uri for images
	 * @return true if the camera could not be launched
	 */
	private boolean launchCamera(int requestCode, Intent pickIntent ) {
		boolean dismiss = true;
		int ncam = Camera.getNumberOfCameras();
		boolean hcam = getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA);
		// Either a positive camera count or the camera feature flag is enough to try.
		if( (ncam > 0) || hcam) {
			logVerbose( pickerData, "Camera available: ", hcam, " " , ncam);
			Intent captureIntent;
			if( pickerData.type.startsWith("video")) {
				captureIntent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE);
				captureIntent.putExtra( MediaStore.EXTRA_VIDEO_QUALITY, 1);
			} else {
				captureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
				String newFilename = buildFileName(pickerData);
				// Only image capture gets a preset output file; the same Uri goes onto pickIntent,
				// the activity's own intent, so onActivityResult can recover it if the camera
				// returns no intent.
				Uri targetUri = toOutputUri( pickerData, newFilename);
				logVerbose( pickerData, "Camera output:", targetUri.toString());
				captureIntent.putExtra( MediaStore.EXTRA_OUTPUT, targetUri);
				captureIntent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				applyCropExtras(captureIntent);
				pickIntent.putExtra( MediaStore.EXTRA_OUTPUT, targetUri);
			}
			try {
				startActivityForResult(captureIntent, requestCode );
				// Set only after a successful start; any failure leaves true, so onCreate finishes
				// the activity.
				dismiss = false;
			} catch( Exception e) { // device does not support - skip
				logError( pickerData, "Default camera could not be launched: ", e);
			}
		} else {
			logError( pickerData, "This device has no camera!");
		}
		return dismiss;
	}

	/**
	 * Adds crop extras: output size from maxW and maxH, a 1:1 aspect, no inline data, and JPEG
	 * when compression is positive, else PNG. Does nothing unless crop is set.
	 */
	private void applyCropExtras(Intent captureIntent) {
		if( pickerData.crop) {
			captureIntent.putExtra("crop", true);
			captureIntent.putExtra("outputX", pickerData.maxW );
			captureIntent.putExtra("outputY", pickerData.maxH );

			captureIntent.putExtra( "aspectX", 1.0);
			captureIntent.putExtra( "aspectY", 1.0);
			captureIntent.putExtra("return-data", false);
			if( pickerData.compression > 0) {
				captureIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			} else {
				captureIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
			}
		}
	}

	/**
	 * Creates a list of intents using pre-set values
	 * 
	 * @param preTarget - the intent to target at each matching activity
	 * @param outputUri - optional output location
	 * @return Intent array to be injected into the chooser dialog
	 */
	private Intent[] createTargetedIntents(Intent preTarget, Uri outputUri) {
		PackageManager pm = getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities( preTarget, 0);
		ArrayList<Intent> finalTargets = new ArrayList<Intent>( resInfo.size());
		for( ResolveInfo res : resInfo ) {
			String packageName = res.activityInfo.packageName;
			// Copies the template for each resolved activity and pins the copy to that component
			// and package, so the chooser lists each app on its own.
			Intent targetedIntent = new Intent( preTarget);
			targetedIntent.setComponent( new ComponentName( packageName,
					res.activityInfo.name));
			targetedIntent.setPackage(packageName);
			// Video capture passes no Uri, so only image intents get the output file, the write
			// grant and the crop extras.
			if( outputUri != null) {
				targetedIntent.putExtra( MediaStore.EXTRA_OUTPUT, outputUri);
				targetedIntent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				applyCropExtras(targetedIntent);
			}
			finalTargets.add( targetedIntent);
		}
		return finalTargets.toArray( new Intent[0]);
	}

	/**
	 * Uses fileName when set and adds '.mp4' for video. For images quality falls back to 90 when
	 * compression is negative, so an image name always ends in '.jpg' or keeps '.jpeg': 'pic'
	 * becomes 'pic.jpg'.
	 */
	private static String buildFileName(ImagePickerData pData) {
		String newFilename;
		if( isNotEmpty( pData.fileName)) {
			newFilename = pData.fileName;
			if( pData.type.startsWith("video")) {
				if( !newFilename.endsWith( ".mp4")) {
					newFilename += ".mp4";
				}
			} else {
				int quality = 90;
				if( pData.compression >= 0) {
					quality = pData.compression;
				}
				newFilename = ensureExtension( quality, pData.fileName);
			}
		} else {
			// Without a name, a timestamp is used: day, month, two-digit year, 12-hour clock time
			// and milliseconds.
			String tstamp = "IMG-" + new SimpleDateFormat( "ddMMyy-hhmmss-SSS").format( new Date());
			if( pData.type.startsWith("video")) {
				newFilename = tstamp + ".mp4";
			} else {
				newFilename = tstamp + ".jpg";
			}
		}
		return newFilename;
	}

	private static Uri toOutputUri( ImagePickerData pData, String name) {
		// Camera output goes into the public Pictures directory, under fileSubDir if one is given,
		// which is created if absent.
		File authorisedPath = getPicturesSubDir( pData.fileSubDir);
		File imageFile = new File( authorisedPath, name);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// other apps may not be handed file Uris from Android 7 on
			Context cxt = UnityPlayer.currentActivity;
			return FileProvider.getUriForFile( cxt, buildMessage( cxt.getPackageName(), ".fileprovider"), imageFile);
		}
		return Uri.fromFile( imageFile);
	}

	private static File getPicturesSubDir(String subDir) {
		return getSubDir( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES), subDir);
	}

	/**
	 * A null or empty subDir returns dir itself; the mkdirs result is ignored, and saveBitmap
	 * checks exists() afterwards.
	 */
	private static File getSubDir(File dir, String subDir) {
		if( isNotEmpty( subDir)) {
			dir = new File( dir, subDir);
		}
		dir.mkdirs();
		return dir;
	}

	/**
	 * @return the public "Pictures" path
	 */
	public static String getExternalDir() {
		// Above debug level 2 the storage state is logged first; the Pictures directory is created
		// if absent.
		if( debug > 2) {
			logInfo("Storage State: ", Environment.getExternalStorageState());
		}
		return getPicturesSubDir( null).getPath();
	}

	public static String getFileDir() {
		// Internal files directory; attachFile compares paths against it to choose the provider
		// route.
		File dir = UnityPlayer.currentActivity.getFilesDir();
		return dir.getPath();
	}

	public static String getFileDir( String subDir) {
		File dir = UnityPlayer.currentActivity.getFilesDir();
		return getSubDir( dir, subDir).getPath();
	}

	public static String getAppDir() {
		// getDir with an empty name returns the platform's 'app_'-prefixed directory under the app
		// data folder, created if needed.
		File dir = UnityPlayer.currentActivity.getDir( "", Context.MODE_PRIVATE);
		return dir.getPath();
	}

	public static String getAppDir( String subDir) {
		File dir = UnityPlayer.currentActivity.getDir( "", Context.MODE_PRIVATE);
		return getSubDir( dir, subDir).getPath();
	}

	public static String getPicturesDir() {
		// Unlike getExternalDir this returns the absolute path and does not create the directory.
		return Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}

	/**
	 * Generates a proper form of filepath from the Uri.
	 * Returns the decoded path, the original Uri string if no column
	 * holds a path, or null if the Uri could not be resolved.
	 */
	private static String resolvePath(Uri uri, String[] projection) {
		String resolvedPath = null;
		String scheme = uri.getScheme();
		// File Uris return their path directly and skip the query; any scheme other than file or
		// content gives null.
		if (scheme.equals("file")) {
			resolvedPath = uri.getPath();
		} else if( scheme.equals("content")) {
			ContentResolver contentResolver = UnityPlayer.currentActivity.getContentResolver();
			String selection = null;
			String[] selectionArgs = null;
			// Document Uris end in 'type:id', for example 'image:42'; the part after the colon
			// becomes a _ID selection, so the query returns that row.
			String[] ids = uri.getLastPathSegment().split(":");
			if( ids.length >= 2) {
				selection = BaseColumns._ID + "=?";
				selectionArgs = new String[]{ ids[1] };
			}
			if( selection != null) logInfo("ID for content: ", selection, " ", ids[1]);

			Cursor cursor = contentResolver.query( uri, projection, selection, selectionArgs, null);
			String[] resolves;
			if( cursor != null && cursor.moveToFirst()) {
				resolves = new String[projection.length];

				// A missing column gives null, so the loop below picks the first projection column
				// that exists and has a value.
				for( int i=0; i< projection.length; i++) {
					int column = cursor.getColumnIndex( projection[i]);
					resolves[i] = (column < 0) ? null : cursor.getString( column);
				}
				cursor.close();
			} else {
				logError("Cursor failed to resolve for ", uri);
				resolves = null;
			}

			if( resolves == null) {
				logError("failed to resolve ", uri);
				return null;
			}
			for( int i=0;i<projection.length;i++) {
				if( resolves[i] != null) {
					resolvedPath = resolves[i];
					break;
				}
			}

			if (resolvedPath == null) {
				logInfo("No alternative path was found for: ", uri);
				return uri.toString();
			} else {
				logInfo(uri, " resolved to: ", resolvedPath);
			}
		} else {
			logInfo("Unknown Uri scheme ", uri);
			return null;
		}
		String decodedPath = null;
		try {
			// Decoded three times: twice as Uri escapes and once as form encoding, so '%2520'
			// becomes a space after the two Uri steps, and the last step also turns '+' into a
			// space.
			decodedPath = URLDecoder.decode(Uri.decode(Uri.decode(resolvedPath)), "UTF-8");
			logInfo( "to ", decodedPath);
		} catch(UnsupportedEncodingException e) {
			if( debug > 0) {
				logError("Failed to decode ", resolvedPath, e);
			}
		}
		return decodedPath;
	}

	/**
	 * Process and optionally saves an image from camera or gallery.
	 * 
	 * @param pData - processing parameters
	 * @param targetUri - source of the image
	 * @return the delivered result, or null on failure
	 */
	private static String processImage( ImagePickerData pData, Uri targetUri) {
		try {
			Bitmap processedBmp = null;
			logVerbose( pData, "Processing: ", targetUri);
			ContentResolver cr = UnityPlayer.currentActivity.getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the header to learn the size; the stream is opened again for
			// the real decode because the first one has been read.
			options.inJustDecodeBounds = true;

			InputStream is = cr.openInputStream( targetUri);
			BitmapFactory.decodeStream( is, null, options);
			is.close();

			boolean resize = true;
			// A non-image gives no size and leaves processedBmp null, so the raw-path fallback
			// below can run.
			if (options.outHeight > 0 && options.outWidth > 0) {
				is = cr.openInputStream( targetUri);
				logVerbose( pData, "Source ", options.outMimeType, " h:", options.outHeight, " w:", options.outWidth);

				// find the power of two sample size that fits the requested bounds
				int scale = 1;
				// Doubles scale until the source, or the crop rectangle, divided by it fits maxW
				// by maxH; for example 4000x3000 into 1024x1024 goes 1, 2, 4, giving 1000x750.
				if( pData.cropRect != null) {
					int h = pData.cropRect.height();
					int w = pData.cropRect.width();
					while( ((h / scale) > pData.maxH) || ((w / scale) > pData.maxW)) {
						scale *= 2;
					}
				} else {
					while( (options.outHeight / scale > pData.maxH) || (options.outWidth / scale > pData.maxW)) {
						scale *= 2;
					}
				}
				options.inSampleSize = scale;
				options.inPurgeable = false;
				options.inJustDecodeBounds = false;
				// Without bestFit the power-of-two result is final, even when it is well under the
				// limit. With bestFit and no exact match, scale is halved so the decode comes out
				// larger and createScaledBitmap trims it: the example above decodes at 2 to
				// 2000x1500, then scales to 1024x768.
				if( scale == 1) {
					resize = false;
					logVerbose( pData, "Image is below requested size, no scaling required");
				} else if( !pData.bestFit) {
					resize = false;
					logVerbose( pData, "Scale down 1 : ", scale);
				} else if( (pData.maxH == (options.outHeight / scale)) &&
						(pData.maxW == (options.outWidth / scale))) {
					logVerbose( pData, "Scale matches perfectly");
					resize = false;
				} else {
					// decode one step larger and scale down exactly afterwards
					scale >>= 1;
					options.inSampleSize = scale;
				}
				logVerbose( pData, "Best fit 1 : ", scale, " h:",(options.outHeight / scale), " w:", (options.outWidth / scale));
				if( pData.cropRect != null) {
					// With a crop only that region is decoded, at the chosen sample size.
					BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
					processedBmp = decoder.decodeRegion( pData.cropRect, options);
					decoder.recycle();
				} else {
					processedBmp = BitmapFactory.decodeStream( is, null, options);
				}
				is.close();
				if( resize) {
					Point outSize = new Point( processedBmp.getWidth(), processedBmp.getHeight());
					Point imgSize = new Point( pData.maxW, pData.maxH);
					Bitmap scaledBmp;
					Point dimension = new Point( outSize.x, outSize.y);
					// Fits the width first, then the height if it is still too tall, keeping the
					// aspect ratio with integer division.
					if( outSize.x > imgSize.x) { // downscale the image
						dimension.x = imgSize.x;
						dimension.y = (dimension.x * outSize.y) / outSize.x;
					}if( dimension.y > imgSize.y) { // downscale the image
						dimension.y = imgSize.y;
						dimension.x = (dimension.y * outSize.x) / outSize.y;
					}
					logVerbose( pData, "Best fit 2 : h:", dimension.y, " w: ", dimension.x);
					scaledBmp = Bitmap.createScaledBitmap( processedBmp, dimension.x, dimension.y, true);
					// createScaledBitmap may return the same object when the size is unchanged, so
					// the source is recycled only when it is a different object.
					if( processedBmp != scaledBmp) {
						processedBmp.recycle();
					}
					processedBmp = scaledBmp;
				}
			}
			if( processedBmp != null) {
				// read from gallery:
				String[] orientationColumn = { MediaStore.Images.ImageColumns.ORIENTATION };

				// The MediaStore orientation column, in degrees, is tried first; the Exif tag is
				// read only when that column is unavailable.
				Cursor cursor = cr.query( targetUri, orientationColumn, null, null, null);
				int rotation = -1;
				if( cursor != null) {
					int column = cursor.getColumnIndex(orientationColumn[0]);
					if( cursor.moveToFirst() && (column >= 0)) {
						rotation = cursor.getInt( column);
					}
					cursor.close();
				}
				if ( rotation != -1 ) {
					Matrix matrix = new Matrix();
					matrix.postRotate( rotation);
					logVerbose( pData, "Content rotation =", rotation);
					Bitmap rotatedBmp = Bitmap.createBitmap( processedBmp, 0, 0, processedBmp.getWidth(),
							processedBmp.getHeight(), matrix, true);
					if( rotatedBmp != processedBmp) {
						processedBmp.recycle();
						processedBmp = rotatedBmp;
					}
				} else {
					ExifInterface exif;
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// content Uris have no file path to read
						is = cr.openInputStream( targetUri);
						exif = new ExifInterface( is);
						is.close();
					} else {
						// ExifInterface's stream constructor exists only from API 24, so older
						// versions read from the Uri's path.
						exif = new ExifInterface( targetUri.getPath());
					}
					rotation = exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL );
					logVerbose( pData, "Exif rotation =", rotation);
					processedBmp = rotateBitmap( processedBmp, rotation, pData);
				}
				return deliverBitmap( pData, targetUri, processedBmp);
			} else if( !pData.type.startsWith( "image/")){
				// if it was not an image - return raw.
				// this may be a selection request for something else (media)
				logVerbose( pData, "Returning raw filepath as it is not a valid image");
				return resolvePath(targetUri, dataColumn);
			}
		} catch (Exception e) {
			logError( pData, "Error Processing: ", e);
		}
		logWarning( pData, "Caching: ", targetUri, " : Failed, not an image?");
		return null;
	}

	/**
	 * Delivers the image either into the native texture or as a saved file
	 * 
	 * @param targetUri - source used to name the file if no filename is set, null for a new name
	 * @param imageData - the image to deliver
	 * @return a status text for textures, otherwise the saved path
	 */
	private static String deliverBitmap( ImagePickerData pData,
			Uri targetUri, Bitmap imageData) {
		String returnedValue;

		// A positive textureID uploads into that GL texture, which needs the GL context that owns
		// it to be current on this thread; otherwise the bitmap is written to a file.
		if( pData.textureID > 0) {
			try{
				logVerbose( pData, "Result through native texture ", pData.textureID);

				// access the file and write to texture
				Bitmap flipped = rotateBitmap( imageData, ExifInterface.ORIENTATION_FLIP_VERTICAL, pData);

				// Each glGetError call both returns and clears the pending error, so each log
				// shows the outcome of the step before it.
				logVerbose( pData, "flush: ", GLES20.glGetError());
				GLES20.glBindTexture(GL10.GL_TEXTURE_2D, pData.textureID);
				logVerbose( pData, "glbind: ", GLES20.glGetError());

				GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				logVerbose( pData, "min: ", GLES20.glGetError());
				GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				logVerbose( pData, "mag: ", GLES20.glGetError());
				GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				logVerbose( pData, "wrap s: ", GLES20.glGetError());
				GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
				logVerbose( pData, "wrap t: ", GLES20.glGetError());
				// Uploads level 0 using the bitmap's own size and format.
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, flipped, 0);
				logVerbose( pData, "native said: ", GLES20.glGetError());
				flipped.recycle();
				returnedValue = "GLES20 Texture updated";
			} catch (Exception e) {
				logError( pData, "Failed to set nativetexture", e);
				returnedValue ="GLES20 Texture failed";
			}
		} else {
			String newFilename;
			// A set fileName wins; with no source Uri a fresh name is built; otherwise the
			// source's path, title or display name is used after its last slash, so
			// '/sdcard/DCIM/a.jpg' becomes 'a.jpg'.
			if( pData.fileName != null) {
				newFilename = pData.fileName;
				logVerbose( pData, "to : ", newFilename);
			} else if( targetUri == null) {
				newFilename = buildFileName( pData);
			} else {
				newFilename = resolvePath( targetUri, mediaColumns);
				if( newFilename != null) {
					newFilename = newFilename.substring( newFilename.lastIndexOf('/') + 1);
				}
			}
			returnedValue = saveBitmap( pData, newFilename, imageData);
		}
		return returnedValue;
	}

	/**
	 * Rotates or mirrors the supplied bmp using the Exif orientation parameter
	 */
	private static Bitmap rotateBitmap( Bitmap bmp, int orientation, ImagePickerData pData) {
		// Maps each Exif orientation to a matrix; NORMAL, UNDEFINED and unknown values return the
		// input untouched. Otherwise the input is recycled when a new bitmap is made, so callers
		// must use only the returned bitmap.
		Matrix matrix = new Matrix();
		switch( orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_UNDEFINED:
				logVerbose( pData, "no rotation");
				return bmp;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				logVerbose( pData, "FLIP VERTICAL");
				matrix.postScale( 1, -1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				logVerbose( pData, "ROTATE 180");
				// Scaling by -1 on both axes is the same as a 180-degree turn.
				matrix.postScale( -1, -1);
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				logVerbose( pData, "FLIP HORIZONTAL");
				matrix.postScale( -1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				logVerbose( pData, "TRANSPOSE");
				matrix.postRotate( 90 );
				matrix.postScale( 1, -1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				logVerbose( pData, "ROTATE 270");
				matrix.postRotate( 270 );
				// no scaling change needed:
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				logVerbose( pData, "TRANSVERSE");
				matrix.postRotate( 270 );
				matrix.postScale( 1, -1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				logVerbose( pData, "ROTATE 90");
				matrix.postRotate(90);
				// no scaling change needed:
				break;
			default:
				logWarning( pData, "Unknown rotation");
				return bmp;
		}
		// Filtering smooths the pixels while the matrix is applied.
		Bitmap rotated = Bitmap.createBitmap( bmp,0,0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		if( rotated != bmp) {
			bmp.recycle();
			bmp = rotated;
		}

		return bmp;
	}	

	/**
	 * ensures the filename has valid extension based on the
	 * requested quality mode:
	 * 
	 * @param quality - negative for png, otherwise jpg
	 * @param filename
	 * @return the filename with a matching extension
	 */
	private static String ensureExtension(int quality, String filename) {
		String newname;
		// The check ignores case but keeps the original casing: 'Photo.JPG' stays as it is, and
		// 'photo' becomes 'photo.jpg'.
		String test = filename.toLowerCase();
		if( quality < 0) {
			if( !test.endsWith( ".png")) {
				newname = filename + ".png";
			} else {
				newname = filename;
			}
		} else {
			if( !test.endsWith( ".jpg") && !test.endsWith( ".jpeg")) {
				newname = filename + ".jpg";
			} else {
				newname = filename;
			}
		}
		return newname;
	}

	/**
	 * Saves the given Bitmap to the app's files directory
	 * 
	 * @return the saved path, or null on failure
	 */
	private static String saveBitmap( ImagePickerData pData, String name, Bitmap imageData) {
		String returnedValue = null;
		// compression sets both the extension and the format: a negative value gives PNG, anything
		// else gives JPEG at that quality, from 0 to 100.
		String newFilename = ensureExtension( pData.compression, name);
		// Files go into internal storage, under fileSubDir when one is given.
		File mediaStorageDir = getSubDir( UnityPlayer.currentActivity.getFilesDir(), pData.fileSubDir);
		File imageFile = new File( mediaStorageDir, newFilename);
		String imagePath = imageFile.getPath(); // save the path

		logVerbose( pData, "Caching to: ", imagePath);

		// This is the only check on the directory that getSubDir tried to create.
		if( !mediaStorageDir.exists()) {
			logError( pData, "Error: No permissions to path: ", mediaStorageDir);
		} else if( imageData != null) {
			try {
				FileOutputStream out = new FileOutputStream( imageFile);
				if( pData.compression >= 0) {
					imageData.compress( Bitmap.CompressFormat.JPEG, pData.compression, out);
				} else {
					imageData.compress( Bitmap.CompressFormat.PNG, 0, out);
				}
				// The bitmap is recycled once written, so callers can't use it after a successful
				// save.
				imageData.recycle();
				out.close();
				returnedValue = imagePath;
			} catch (Exception e) {
				logError( pData, "Error occurred while saving image", e);
			}
		} else {
			logWarning( pData, "savePicture image parsing error");
		}
		return returnedValue;
	}

	/**
	 * Adds the image from a filepath to the gallery provider.
	 * 
	 * @param filepath
	 * @param title
	 * @return the path of the inserted content Uri, or null on failure
	 */
	public static String addImageToGallery( String filepath,
			String title, String description) {
		// Registers an existing file with the MediaStore by its path; description is not stored.
		// Returns the path part of the new content Uri, and if insert returns null, getPath throws
		// and null is returned.
		String returnedValue;
		try {
			ContentResolver contentResolver = UnityPlayer.currentActivity.getContentResolver();
			// Create a content values object holding data for the media store
			ContentValues cv = new ContentValues( 3);
			cv.put( MediaStore.Images.Media.TITLE, title);
			cv.put( MediaStore.Images.Media.DISPLAY_NAME, title);
			cv.put( MediaStore.Images.Media.DATA, filepath );
			Uri contentUri = contentResolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					cv);
			// Log the path to the newly submitted image
			logInfo("Added to Gallery: ", filepath);
			returnedValue = contentUri.getPath();
		} catch( Exception ex) {
			logError( "Could not add ", filepath, " to the Gallery: ", ex);
			returnedValue = null;
		}
		return returnedValue;
	}

	private static void sendUnityMessage(ImagePickerData data, String method, String message) {
		// A null data object sends nothing and logs nothing.
		if( data != null) {
			logVerbose( data, "Call Unity ",data.gameobj, ".",method,": ", message);
			sendToScene( data.gameobj, method, message);
		}
	}

	private static void sendToScene(String gameObject, String method, String message) {
		// UnitySendMessage needs both a game object and a method name; if either is empty the
		// message is only logged at info level. UnsatisfiedLinkError means the native library
		// isn't loaded yet, so the message is queued for onResume; other failures are only logged.
		if( isNotEmpty( gameObject) && isNotEmpty( method) ) {
			try {
				UnityPlayer.UnitySendMessage( gameObject, method,
						(message == null) ? "" : message);
			} catch( UnsatisfiedLinkError e) {
				logWarning("Delaying message to onResume as library is not loaded.");
				if( pendingMessages == null) {
					pendingMessages = new ArrayList<String[]>();
				}
				// Stored as it is; on replay a null message is again turned into an empty string.
				pendingMessages.add( new String[]{gameObject, method, message});
			} catch( Exception e) {
				// can no longer access gameobject:
				logError( "Could not communicate with Scene ", e);
			}
		} else {
			logInfo( message);
		}
	}

	private static void logError(ImagePickerData data, Object...messages) {
		// Sends the error to Unity's error callback whenever one is set, whatever the debug level,
		// then also logs it locally.
		if( data != null && isNotEmpty( data.callbackError)) {
			sendToScene( data.gameobj, data.callbackError, buildMessage( messages));
		}
		logError( messages);
	}

	private static void logError(Object... messages ) {
		if( debug > 0) {
			Log.e( TAG, buildMessage( messages));
			if( debug > 3) {
				for( Object data : messages) {
			        if( data instanceof Exception) {
				        ((Exception)data).printStackTrace();
			        }
				}
			}
		}
	}

	private static void logWarning(ImagePickerData data, Object...messages) {
		// Sends the warning to the warning callback when set, and also logs it locally above debug
		// level 1.
		if( data != null && isNotEmpty( data.callbackWarning)) {
			sendToScene( data.gameobj, data.callbackWarning, buildMessage( messages));
		}
		logWarning( messages);
	}

	private static void logWarning(Object... messages ) {
		if( debug > 1) {
			Log.w( TAG, buildMessage( messages));
		}
	}
	
	private static void logVerbose(ImagePickerData data, Object...messages) {
		// Unlike the error and warning forms, a verbose callback replaces local logging instead of
		// adding to it.
		if( data != null && isNotEmpty( data.callbackVerbose)) {
			sendToScene( data.gameobj, data.callbackVerbose, buildMessage( messages));
		} else {
			logInfo( messages);
		}
	}

	private static void logInfo(Object... messages ) {
		if( debug > 2) {
			Log.i( TAG, buildMessage( messages));
		}
	}

    private static boolean isNotEmpty(String message) {
        return message != null && message.length() > 0;
    }

    /**
     * Appends each part with no separator; null prints ' NULL ', and other objects, exceptions
     * included, print their toString.
     */
    private static String buildMessage( Object... messages ) {
		StringBuilder message = new StringBuilder();
		for(Object data : messages) {
	        if( data == null) {
	        	message.append( " NULL ");
	        } else if( data.getClass().isInstance(Exception.class)) {
		        message.append(((Exception)data).getMessage());
	        } else {
	        	message.append( data.toString());
	        }
		}
		return message.toString();
	}
}
