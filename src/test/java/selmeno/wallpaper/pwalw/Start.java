/*
 * Runs the wallpaper for two seconds under Robolectric, then opens the settings screen and
 * destroys the engine, printing the state after each step.
 */
package selmeno.wallpaper.pwalw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android's part as the host of the wallpaper, printing what the wallpaper did. Not part
 * of the test run; README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings("deprecation")
	public void start() throws InterruptedException {
		// Sends Robolectric's log output to the console beside the prints.
		ShadowLog.stream = System.out;
		WallpaperHost host = new WallpaperHost();
		// The render thread draws during these two seconds, so xrot shows how far the carousel
		// turned.
		Thread.sleep(2000);
		Square square = ALWRenderer.main.square;
		System.out.println("Drew frames for 2 s: " + square.shapeList.size() + " panels, the carousel turned to "
				+ ALWRenderer.xrot + " degrees; full version: " + ALWRenderer.isok);
		System.out.println("Panels taken from: " + square.myFiles.subList(0, 72));

		ALWPreferences settings = Robolectric.buildActivity(ALWPreferences.class).setup().get();
		System.out.println("Settings screen open with " + settings.getPreferenceScreen().getPreferenceCount() + " settings");

		host.hideAndDestroy();
		// Read after destroy, so the counts show what the engine released.
		System.out.println("Destroyed: " + square.bitmapList.size() + " bitmaps and " + square.shapeList.size() + " panels left");
	}
}
