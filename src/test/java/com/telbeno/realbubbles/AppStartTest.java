package com.telbeno.realbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import com.MidaTra.Plugin.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void launcherAndWallpaperStart() throws Exception
	{
		Activity launcher = Host.startApp();
		// Starting the launcher makes it Unity's current activity.
		assertEquals(launcher, UnityPlayer.currentActivity);

		List<ResolveInfo> wallpapers = launcher.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE).setPackage("com.telbeno.realbubbles"),
				PackageManager.GET_META_DATA);
		assertEquals(1, wallpapers.size());
		assertEquals(LiveWallpaperService.class.getName(), wallpapers.get(0).serviceInfo.name);
		// Android binds a wallpaper service only if it demands BIND_WALLPAPER.
		assertEquals(Manifest.permission.BIND_WALLPAPER, wallpapers.get(0).serviceInfo.permission);
		assertEquals(R.xml.wallpaper, wallpapers.get(0).serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));
		WallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		// Against the stub this engine is plain, so this shows only that the service builds one.
		assertNotNull(service.onCreateEngine());
	}
}
