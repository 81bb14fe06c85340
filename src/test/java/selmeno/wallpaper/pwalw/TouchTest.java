/*
 * Checks touch input both through a running engine and by calling ALWRenderer.Touched and
 * onDrawFrame directly with a RecordingGL. A tap on the dot band sets xdst, the angle to turn to;
 * frames move xrot there, then xdst returns to -1 and the carousel holds. Two taps make a picking
 * frame whose read colour selects a panel and opens PhotoViewActivity; home screen offsets are
 * checked last.
 */
package selmeno.wallpaper.pwalw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest {

	@Before
	public void setUp() {
		WallpaperHost.resetSettings();
	}

	private static MotionEvent tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
	}

	@Test
	public void aTapOnTheDotsTurnsToThatSectorAndHoldsIt() throws InterruptedException {
		WallpaperHost host = new WallpaperHost();
		try {
			// Waits until the carousel turns on its own, so holding at 180 later shows the tap
			// stopped it.
			WallpaperHost.await(() -> ALWRenderer.xrot > 1);
			// the fourth of six dots, in the band between 1/8 and 1/4 of the height
			host.engine.onTouchEvent(tap(720 * 3.5f / 6, 1280 * 3 / 16f));
			// x 420 is the middle of the fourth 120-pixel slice of 720 and y 240 lies between 160
			// and 320; that dot gives 180 degrees.
			assertEquals(180, ALWRenderer.xdst, 0);
			WallpaperHost.await(() -> ALWRenderer.xdst == -1 && ALWRenderer.xrot == 180);
			Thread.sleep(500);
			assertEquals(180, ALWRenderer.xrot, 0);
		} finally {
			host.hideAndDestroy();
		}
	}

	@Test
	public void whenStillADotTapStillTurnsToThatSector() {
		ALWRenderer renderer = new ALWRenderer(RuntimeEnvironment.getApplication());
		// No surface is created here, so the size the dot band is measured against is set by hand.
		ALWRenderer.surfaceWidth = 720;
		ALWRenderer.surfaceHeight = 1280;
		// Speed 0 stops the carousel turning by itself; only the tap's target moves it, within 30
		// frames.
		ALWRenderer.Speed = 0;
		RecordingGL device = new RecordingGL();
		renderer.Touched(tap(720 * 3.5f / 6, 1280 * 3 / 16f));
		for (int frame = 0; frame < 30; frame++) {
			renderer.onDrawFrame(device.gl);
		}
		assertEquals(-1, ALWRenderer.xdst, 0);
		assertEquals(180, ALWRenderer.xrot, 0);
	}

	@Test
	public void aDoubleTapOnAPanelDrawsOnePickingFrame() throws InterruptedException {
		WallpaperHost host = new WallpaperHost();
		try {
			host.engine.onTouchEvent(tap(300, 700));
			// One tap isn't a pick; only the second, 10 pixels off, is taken as a double tap, with
			// tx and lasttx holding the two x values.
			assertFalse(ALWRenderer.wasTouched);
			host.engine.onTouchEvent(tap(310, 705));
			assertEquals(310, ALWRenderer.tx, 0);
			assertEquals(300, ALWRenderer.lasttx, 0);
			// The render thread draws the picking frame and clears wasTouched.
			WallpaperHost.await(() -> !ALWRenderer.wasTouched);
		} finally {
			host.hideAndDestroy();
		}
	}

	@Test
	public void thePickedColourOpensThatPanelsPhotoUnlessOpenIsOff() {
		ALWRenderer renderer = new ALWRenderer(RuntimeEnvironment.getApplication());
		ALWRenderer.surfaceHeight = 1280;
		RecordingGL device = new RecordingGL();
		// green 76 is the picking colour of the sixth panel of the second row
		device.pixel[1] = 76;

		// With useViewer off, the pick starts no activity.
		ALWRenderer.useViewer = false;
		renderer.Touched(tap(300, 700));
		renderer.Touched(tap(300, 700));
		renderer.onDrawFrame(device.gl);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		ALWRenderer.useViewer = true;
		renderer.Touched(tap(300, 700));
		renderer.Touched(tap(300, 700));
		// Cleared so the checks cover just this frame.
		device.calls.clear();
		renderer.onDrawFrame(device.gl);
		// One pixel is read at the tap's x, 300; its y comes from the renderer with the
		// surfaceHeight set above.
		assertTrue(device.calls.stream().anyMatch(call -> call.startsWith("glReadPixels[300, 616, 1, 1,")));
		assertFalse(device.calls.contains("glEnable[3553]"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PhotoViewActivity.class.getName(), started.getComponent().getClassName());
		// Sixth panel of the second row, with 24 panels a row: 24 + 5 = 29.
		assertEquals(29, ALWRenderer.currentIndex);
	}

	@Test
	public void theViewerShowsABundledImageOrAPhotoFile() throws IOException {
		Square square = new ALWRenderer(RuntimeEnvironment.getApplication()).square;
		// In the free version myFiles[3] is "/drawable/image003", a bundled image of this green.
		ALWRenderer.currentIndex = 3;
		assertEquals(Color.rgb(40, 180, 60), shownPicture().getPixel(10, 10));

		File photo = WallpaperHost.photo(new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png"), Color.BLUE);
		square.myFiles.set(3, photo.getPath());
		Bitmap shown = shownPicture();
		// Width 20 shows the file itself is shown, at its own size.
		assertEquals(20, shown.getWidth());
		assertEquals(Color.BLUE, shown.getPixel(5, 5));

		square.myFiles.set(3, new File(photo.getParent(), "missing.jpg").getPath());
		// A missing file falls back to nophoto, gray 150.
		assertEquals(Color.rgb(150, 150, 150), shownPicture().getPixel(32, 32));
	}

	private static Bitmap shownPicture() {
		PhotoViewActivity viewer = Robolectric.setupActivity(PhotoViewActivity.class);
		ImageView view = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void homeScreenOffsetsReachTheRendererAndShiftTheCarouselWhenScrolling() {
		// Without WallpaperHost the engine gets no surface, so no render thread runs and the
		// frames below are drawn by hand.
		WallpaperService.Engine engine = Robolectric.buildService(ALWService.class).create().get().onCreateEngine();
		// The x arguments are offset 0.25, step 0.25 and pixel offset -180; the engine stores them
		// and derives xshift 2.5.
		engine.onOffsetsChanged(0.25f, 0f, 0.25f, 0f, -180, 0);
		assertEquals(0.25f, ALWRenderer.xOffset, 0);
		assertEquals(0.25f, ALWRenderer.xOffsetStep, 0);
		assertEquals(-180, ALWRenderer.xPixelOffset);
		assertEquals(2.5f, ALWRenderer.xshift, 0);

		RecordingGL device = new RecordingGL();
		ALWRenderer.useScroll = true;
		ALWRenderer.main.onDrawFrame(device.gl);
		// With useScroll the translation's x is xshift; without it 0, while y and z stay -1.2 and
		// -30.
		assertTrue(device.calls.contains("glTranslatef[2.5, -1.2, -30.0]"));
		ALWRenderer.useScroll = false;
		device.calls.clear();
		ALWRenderer.main.onDrawFrame(device.gl);
		assertTrue(device.calls.contains("glTranslatef[0.0, -1.2, -30.0]"));
	}
}
