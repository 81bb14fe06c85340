package selmeno.wallpaper.pwalw;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;

import net.rbgrn.gl.GLWallpaperService;

public class ALWService extends GLWallpaperService {
	public static final String PREFERENCES = "selmeno.wallpaper.pwalw";
	
    private ALWRenderer renderer; 

    @Override
    public WallpaperService.Engine onCreateEngine() {
    	
    	renderer = new ALWRenderer(this.getApplicationContext());
    	
        return new GLEngine(){
			{
				setRenderer(renderer);
				setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			}                    
        };
    }
    
    @Override
    public void onDestroy() {
    	renderer.Destroy();
    	super.onDestroy();
    }
}
