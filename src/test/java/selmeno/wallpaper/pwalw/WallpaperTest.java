/*
 * Checks what the wallpaper draws and frees: a running engine turns the carousel and builds 102
 * panels, and destroying the service recycles bitmaps and clears shapes. All seven templates build
 * the same shape count, and the free version fills 72 panels from ten bundled images plus
 * reflections.
 */
package selmeno.wallpaper.pwalw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

	@Before
	public void setUp() {
		WallpaperHost.resetSettings();
	}

	@Test
	public void engineDrawsAndTurnsTheCarousel() throws InterruptedException {
		WallpaperHost host = new WallpaperHost();
		try {
			// xrot passing 1 shows frames are being drawn, so shapes and textures are ready by
			// then.
			WallpaperHost.await(() -> ALWRenderer.xrot > 1);
			Square square = ALWRenderer.main.square;
			assertEquals(102, square.shapeList.size());
			assertTrue(square.texturesLoaded);
			assertEquals(720, ALWRenderer.surfaceWidth);
		} finally {
			host.hideAndDestroy();
		}
	}

	@Test
	public void destroyReleasesBitmapsAndShapes() {
		ServiceController<ALWService> service = Robolectric.buildService(ALWService.class).create();
		service.get().onCreateEngine();
		Square square = ALWRenderer.main.square;
		// Only the engine exists, with no surface, so shapes are built by this direct call.
		square.LoadShape();
		Bitmap panel = square.bitmapList.get(0);
		service.destroy();
		// Each panel bitmap is recycled, not just dropped from the list.
		assertTrue(panel.isRecycled());
		assertTrue(square.bitmapList.isEmpty());
		assertTrue(square.shapeList.isEmpty());
	}

	@Test
	public void everyTemplateBuildsAllPanelsWithBoxesForAllButTheMirrorRow() {
		Square square = new ALWRenderer(RuntimeEnvironment.getApplication()).square;
		for (int template = 1; template <= 7; template++) {
			ALWRenderer.template = template;
			// A fresh RecordingGL each pass; drawshape rebuilds rather than appends, as the size
			// stays 102 for every template.
			square.drawshape(new RecordingGL().gl);
			assertEquals(102, square.shapeList.size());
			// 78 = 102 - 24: every shape but the 24 mirror panels gets a box.
			assertEquals(78, square.myRects.size());
			// the mirror rows (72 to 95) stand below the floor, the others above it
			assertTrue(square.shapeList.get(72).get(1) < 0);
			assertTrue(square.shapeList.get(71).get(1) > 0);
		}
	}

	@Test
	public void freeVersionCyclesTheBundledImagesWithReflections() {
		Square square = new ALWRenderer(RuntimeEnvironment.getApplication()).square;
		assertFalse(ALWRenderer.isok);
		assertEquals(72, square.myFiles.size());
		assertEquals("/drawable/image000", square.myFiles.get(0));
		assertEquals("/drawable/image009", square.myFiles.get(9));
		// The ten images repeat: panel i shows image i mod 10, so 10 gives image000 and 71 gives
		// image001.
		assertEquals("/drawable/image000", square.myFiles.get(10));
		assertEquals("/drawable/image001", square.myFiles.get(71));
		// image000 is red; its reflection fades from dark red to black in the top half of panel 72
		int panel = square.bitmapList.get(0).getPixel(32, 32);
		int reflection = square.bitmapList.get(72).getPixel(32, 0);
		assertTrue(Color.red(panel) > 200 && Color.green(panel) < 40);
		assertTrue(Color.red(reflection) > 60 && Color.red(reflection) < Color.red(panel) && Color.green(reflection) < 40);
		assertEquals(Color.BLACK, square.bitmapList.get(72).getPixel(32, 40));
	}
}
