package com.lostpolygon.unity.livewallpaper;

import android.service.wallpaper.WallpaperService;

/**
 * Stand-in for the uLiveWallpaper library's wallpaper service, which is not to be had here.
 * The real one renders the Unity scene as the wallpaper; this one gives a plain engine.
 */
public class UnityWallpaperService extends WallpaperService
{
	@Override
	public Engine onCreateEngine()
	{
		return new Engine();
	}
}
