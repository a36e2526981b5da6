package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's engine (com.unity3d.player.UnityPlayer), which is not to be had here.
 * It holds the activity that Unity runs in and hands each message meant for a scene's
 * game object on to the log under its own tag, where what Unity would receive can be read.
 * Until a Unity activity runs, the engine's library is not loaded, and a message fails
 * with an UnsatisfiedLinkError as Unity's native call does.
 */
public class UnityPlayer
{
	public static final String TAG = "UnityPlayer";

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		if (currentActivity == null) throw new UnsatisfiedLinkError("Unity's library is not loaded");
		Log.i(TAG, gameObject + "." + method + ": " + message);
	}
}
