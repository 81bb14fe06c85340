/*
 * Plays Android's part for the wallpaper: the constructor takes ALWService's engine through
 * creation, a new surface, a 720x1280 size and visibility, which starts the render thread drawing.
 * hideAndDestroy reverses that and waits for the thread to end. The static helpers reset settings,
 * write test photos and poll for a condition.
 */
package selmeno.wallpaper.pwalw;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.android.vending.billing.AppStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import net.rbgrn.gl.GLWallpaperService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Android's part for the wallpaper: ALWService's engine with a 720x1280 surface, shown. */
class WallpaperHost {
	final ServiceController<ALWService> service = Robolectric.buildService(ALWService.class).create();
	final WallpaperService.Engine engine = service.get().onCreateEngine();
	final SurfaceHolder holder = engine.getSurfaceHolder();

	WallpaperHost() {
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		// The render loop waits until the engine is visible with a non-zero width, so drawing
		// starts only after both of these calls.
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
		engine.onVisibilityChanged(true);
	}

	void hideAndDestroy() {
		engine.onVisibilityChanged(false);
		// This stops and joins the render thread, so no frame runs once it returns.
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		service.destroy();
	}

	/** The settings' starting values, as a new install has them. */
	static void resetSettings() {
		ALWRenderer.template = 1;
		ALWRenderer.Rows = 3;
		ALWRenderer.Speed = 2;
		ALWRenderer.useDICM = true;
		ALWRenderer.useScroll = false;
		ALWRenderer.useViewer = true;
		ALWRenderer.xrot = 0;
		ALWRenderer.xdst = -1;
		ALWRenderer.wasTouched = false;
		GLWallpaperService.FrameRate = 25;
		AppStore.answerPurchased(false);
		// With no store, billing is unsupported until a test creates BillingService.
		BillingHelper.store = null;
	}

	/** A photo of one colour, 20x10, saved as a PNG file. */
	static File photo(File file, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms at most 500 times, about 10 s; the final assertTrue fails the test if
		// the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
