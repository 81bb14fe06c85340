/*
 * Builds reflected panel bitmaps by drawing a source twice, once mirrored, on a canvas over a new
 * bitmap, then darkening the lower band.
 */
package selmeno.wallpaper.pwalw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

public class BitmapEffects {
	/**
	 * A new bitmap as wide as the source and half again as tall: the source on top, below it the
	 * source upside down, fading out to black.
	 */
	public static Bitmap getReflection(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		Bitmap result = Bitmap.createBitmap(width, height + height / 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(source, 0, 0, null);
		canvas.save();
		// Mirrors about y = height, so the source drawn at 0 lands upside down from height to 2 ×
		// height; the result ends at height + height / 2, so only the source's lower half shows,
		// e.g. 64 rows give a 96-row result whose last 32 rows are the reflection.
		canvas.scale(1, -1, 0, height);
		canvas.drawBitmap(source, 0, 0, null);
		canvas.restore();
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height, 0, result.getHeight(), 0x60000000, 0xff000000, Shader.TileMode.CLAMP));
		canvas.drawRect(0, height, width, result.getHeight(), fade);
		return result;
	}
}
