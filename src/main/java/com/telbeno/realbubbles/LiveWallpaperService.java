/*
 * Uses the inherited Unity wallpaper service behaviour unchanged, adding nothing.
 */
package com.telbeno.realbubbles;

import com.lostpolygon.unity.livewallpaper.UnityWallpaperService;

public class LiveWallpaperService extends UnityWallpaperService
{
}
