/*
 * Live-wallpaper service. Every engine it creates gets a new ALWRenderer that draws continuously,
 * passes touches to ALWRenderer.Touched and copies the home-screen scroll offsets into the
 * renderer's static fields.
 */
package selmeno.wallpaper.pwalw;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import net.rbgrn.gl.GLWallpaperService;

public class ALWService extends GLWallpaperService {
	public static final String PREFERENCES = "selmeno.wallpaper.pwalw";
	
    /**
     * Holds only the newest renderer. Each onCreateEngine call replaces it, and onDestroy releases
     * only that one.
     */
    private ALWRenderer renderer; 

    @Override
    public WallpaperService.Engine onCreateEngine() {
    	
    	renderer = new ALWRenderer(this.getApplicationContext());
    	
        return new GLEngine(){
			{
				setRenderer(renderer);
				setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				// Without this, onTouchEvent receives no events.
				setTouchEventsEnabled(true);
			}

			@Override
			public void onTouchEvent(MotionEvent event) {
				renderer.Touched(event);
			}

			@Override
			public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
				// The values go into statics, so they apply to whichever renderer reads them.
				ALWRenderer.xOffset = xOffset;
				ALWRenderer.yOffset = yOffset;
				ALWRenderer.xOffsetStep = xOffsetStep;
				ALWRenderer.yOffsetStep = yOffsetStep;
				ALWRenderer.xPixelOffset = xPixelOffset;
				ALWRenderer.yPixelOffset = yPixelOffset;
				// 0 at the middle screen; the carousel moves sideways as the home screens scroll
				ALWRenderer.xshift = (0.5f - xOffset) * 10f;
			}
        };
    }
    
    @Override
    public void onDestroy() {
    	renderer.Destroy();
    	super.onDestroy();
    }
}
