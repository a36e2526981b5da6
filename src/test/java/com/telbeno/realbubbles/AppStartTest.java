package com.telbeno.realbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void launcherAndWallpaperStart() throws Exception
	{
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launch = pm.getLaunchIntentForPackage("com.telbeno.realbubbles");
		assertNotNull(launch);
		Activity launcher = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		assertEquals(launcher, UnityPlayer.currentActivity);

		List<ResolveInfo> wallpapers = pm.queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE).setPackage("com.telbeno.realbubbles"),
				PackageManager.GET_META_DATA);
		assertEquals(1, wallpapers.size());
		assertEquals(LiveWallpaperService.class.getName(), wallpapers.get(0).serviceInfo.name);
		assertEquals(R.xml.wallpaper, wallpapers.get(0).serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));
		WallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		assertNotNull(service.onCreateEngine());
	}
}
