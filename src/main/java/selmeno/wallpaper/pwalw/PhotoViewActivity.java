/*
 * Decodes the entry of ALWRenderer.main.square.myFiles at ALWRenderer.currentIndex and shows it in
 * a bare ImageView; both must be set before this starts.
 */
package selmeno.wallpaper.pwalw;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/** Shows the picture behind panel ALWRenderer.currentIndex, full screen. */
public class PhotoViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Square square = ALWRenderer.main.square;
		String source = square.myFiles.get(ALWRenderer.currentIndex);
		Bitmap picture;
		// A "/drawable/" entry names a bundled image: "/drawable/image003" passes "image003" to
		// square.getResId; anything else is a file path.
		if (source.startsWith("/drawable/")) {
			picture = BitmapFactory.decodeResource(getResources(), square.getResId(source.substring("/drawable/".length())));
		} else {
			picture = BitmapFactory.decodeFile(source);
		}
		// Decoding gives null for a missing or unreadable file, which then shows nophoto.
		if (picture == null) {
			picture = BitmapFactory.decodeResource(getResources(), R.drawable.nophoto);
		}
		ImageView view = new ImageView(this);
		view.setImageBitmap(picture);
		setContentView(view);
	}
}
