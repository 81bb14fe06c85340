/*
 * OpenGL ES renderer for the live wallpaper. Drawing is passed to a Square, while settings, touch
 * and scroll state are kept in statics so that ALWService and ALWPreferences can use them without
 * a reference. The constructor hashes the device's ANDROID_ID into mdIDE and asks DBAdapter
 * whether that hash is registered, which sets isok; update() inserts the hash and reads isok
 * again. PreferenceChanged maps preference keys onto the static settings. Touched turns taps into
 * a target angle (xdst) or a double-tap position (tx, ty, wasTouched).
 */
package selmeno.wallpaper.pwalw;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

import net.rbgrn.gl.GLWallpaperService;

public class ALWRenderer implements GLSurfaceView.Renderer,GLWallpaperService.Renderer  {

		/**
		 * Set to the last renderer constructed. The settings activity and the purchase handler
		 * reach the renderer through it, and it stays null until ALWService creates an engine.
		 */
		public static ALWRenderer main = null;
		public static Context acontext = null; 		
	    /**
	     * The size is 1 by 1 until onSurfaceChanged stores the real one; Touched uses it to split
	     * the screen into zones.
	     */
	    public static int surfaceWidth = 1;
	    public static int surfaceHeight = 1;
	    public static int FrameRate = 30;
	    public Square square;
	    
	    public static int Rows = 3;
	    public static int template =1;
	    public static boolean useReflections = true;
	    public static int Speed = 2;
	    public static boolean useDICM = true;
	    public static boolean useScroll = false;
	    public static boolean useDots = true;
	    public static boolean useViewer = true;
	    public static boolean useDays = true;
	    
	    public DBAdapter db;
	    
	    /**
	     * Value of Calendar.DAY_OF_WEEK, 1 to 7; in this file only secondCountDownRunner writes
	     * it.
	     */
	    public static int currentDay = 1;
	    public static String FileDir = "";
	    
	    public static int currentIndex = 0;
	    
	    /**
	     * Copied from the engine's onOffsetsChanged; 0.5 is the value for the middle home screen.
	     */
	    public static float xOffset = 0.5f;
	    public static float yOffset = 0.0f;
		public static float xOffsetStep = 0.0f;
		public static float yOffsetStep = 0.0f;
		public static int xPixelOffset = 0;
		public static int yPixelOffset = 0;
		
		/**
		 * tx and ty hold the position of a confirmed double tap; lasttx and lastty hold the first
		 * tap of a possible pair.
		 */
		public static float tx = 0.0f;
		public static float ty = 0.0f;
		public static float lasttx=0.0f;
		public static float lastty=0.0f;
		
		/**
		 * Holds the result of db.isReg(mdIDE). The gallery preference, folder selection and the
		 * purchase prompt all check it.
		 */
		public static Boolean isok = false;
		public static String mdIDE = "";
		public static String CustomerID = "";
		public static String app_ver = "";
		
		float FrameSec;  
		long ThisFrame;
		long LastFrame;
		long lastTouchTime;
	    public static final String TAG = "ALWRenderer";
	    public static final String PREFERENCES = "selmeno.wallpaper.alw";
	    
	    float light = 2.5f;
		private float lightAmbient[] = new float[] { light, light, light, 1.0f };
		private float lightDiffuse[] = new float[] { 1, 1, 1, 1 };
		private float lightPosition[] = new float[] { 0, 10, -40, 1 };
		
		private FloatBuffer lightAmbientBuffer;
		private FloatBuffer lightDiffuseBuffer;
		private FloatBuffer lightPositionBuffer;
		
		public static float xrot =0.0f;
		public static float xshift =0.0f;
		
		/**
		 * Starts at -1 before any tap on the dot row. After a tap it is a multiple of 60, and
		 * rotpos holds getShortAngle(xdst, xrot).
		 */
		public static float xdst = -1;
		public static boolean rotpos = true;
		public static long LastDst = 0;
		public static Boolean wasTouched = false;
		
		
	    Thread myRefreshThread = null;
		
	    /**
	     * ALWService.onDestroy calls this to release the bitmaps and shapes held by square.
	     */
	    public void Destroy()
		{
			square.RecycleBitmaps();
			square.RecycleShapes();
		}
	    
	    public ALWRenderer(Context myContext) {
	    	main = this;
	    	LastFrame = 0;
	    	
	    	acontext = myContext;
	    	
	    	try {
				// If the package lookup fails, the version falls back to "1".
				app_ver = acontext.getPackageManager().getPackageInfo(acontext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				app_ver = "1";
			}
	    	CustomerID = android.provider.Settings.Secure.getString(this.acontext.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); 
	    	
	    	// The hash input is "real", then ANDROID_ID, then PREFERENCES, so the stored value is
	    	// tied to this device.
	    	String mString = "real"+android.provider.Settings.Secure.getString(this.acontext.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID)+ALWRenderer.PREFERENCES;
	        mdIDE = md5(mString);
	    	
	    	db = new DBAdapter(acontext);
	    	// The database is open only for these reads and writes; update() and updateSetting()
	    	// follow the same open-then-close pattern.
	    	db.open();
	    	isok = db.isReg(mdIDE);
	    	ALWRenderer.FileDir = db.getValue("Folder");    	    
	    	db.setValue("Folder", ALWRenderer.FileDir);
	    	db.close();
	    	
	    	ByteBuffer byteBuf;
	    	
			// glLightfv reads direct buffers in native byte order. Each float takes 4 bytes, and
			// position(0) rewinds after put so that GL reads from the first element.
			byteBuf = ByteBuffer.allocateDirect(lightAmbient.length * 4);
			byteBuf.order(ByteOrder.nativeOrder());
			lightAmbientBuffer = byteBuf.asFloatBuffer();
			lightAmbientBuffer.put(lightAmbient);
			lightAmbientBuffer.position(0);

			byteBuf = ByteBuffer.allocateDirect(lightDiffuse.length * 4);
			byteBuf.order(ByteOrder.nativeOrder());
			lightDiffuseBuffer = byteBuf.asFloatBuffer();
			lightDiffuseBuffer.put(lightDiffuse);
			lightDiffuseBuffer.position(0);
			
			byteBuf = ByteBuffer.allocateDirect(lightPosition.length * 4);
			byteBuf.order(ByteOrder.nativeOrder());
			lightPositionBuffer = byteBuf.asFloatBuffer();
			lightPositionBuffer.put(lightPosition);
			lightPositionBuffer.position(0);
			    	
	        square = new Square(myContext);  	       
	    }
	    
	    /**
	     * Refreshes currentDay every 3 seconds. Re-setting the interrupt flag in the catch lets
	     * the while condition see it and end the loop.
	     */
	    class secondCountDownRunner implements Runnable {
	    	   public void run() {
	    	     while( !Thread.currentThread().isInterrupted()) {
	    	    	 
	    	    	    Calendar cal = Calendar.getInstance();
		            	currentDay = cal.get(Calendar.DAY_OF_WEEK);
		            	try {
		            	    Thread.sleep(3000);
							} catch (InterruptedException e) {
		            	     Thread.currentThread().interrupt();
							}	    	    	 
	    	    	
	    	     }
	    	 }
	    	}
	    
	    /**
	     * The purchase handler calls this after a successful purchase. isok is read back from the
	     * database rather than set directly, so it always matches what was stored.
	     */
	    public void update()
		{					
				db.open();
				db.insertReg(mdIDE);
		    	isok = db.isReg(mdIDE);
		    	db.close();		    	
		}
	    
	    public void updateSetting(String SetName, String SetValue)
		{					
				db.open();
		    	db.setValue(SetName, SetValue);
		    	db.close();		    	
		}
	    
	    /**
	     * Keys are compared case-insensitively. List preferences are stored as strings and parsed
	     * with Integer.parseInt, so a non-numeric value throws NumberFormatException. Each default
	     * applies only when the key is absent.
	     */
	    public void PreferenceChanged(SharedPreferences prefs, String key)     {
	    	Boolean onPreferenceChanged=true;
	    	
		     if(key.equalsIgnoreCase("preference_template"))
		     {
		    	 template = Integer.parseInt(prefs.getString(key,"1")); 
		     }		     
		     
		     if(key.equalsIgnoreCase("preference_frame"))
		     {
		    	 // This writes GLWallpaperService.FrameRate, not the FrameRate field of this
		    	 // class.
		    	 GLWallpaperService.FrameRate = Integer.parseInt(prefs.getString(key,"25")); 
		     }
		     
		     if(key.equalsIgnoreCase("preference_reflections"))
		     {
		    	 useReflections = prefs.getBoolean(key,true);
		    	 onPreferenceChanged=false;
		     }
		     
		     if(key.equalsIgnoreCase("preference_speed"))
		     {
		    	 Speed = Integer.parseInt(prefs.getString(key,"2")); 
		     }
		     
		     if(key.equalsIgnoreCase("preference_rows"))
		     {
		    	 Rows = Integer.parseInt(prefs.getString(key,"3")); 
		     }
		     
		     if(key.equalsIgnoreCase("preference_gallery"))
		     {
		    	 // The flag is stored even without the full version; textures are reloaded only
		    	 // when isok is true.
		    	 useDICM = prefs.getBoolean(key,true);
		    	 if (isok==false){
		    		 Toast.makeText(ALWPreferences.main, "You need to purchase full version to use gallery.", Toast.LENGTH_LONG).show();
		    	 }
		    	 else{
		    		 square.LoadTextures();
		    	 }		    	 
		    	 onPreferenceChanged=false;
		     }
		     
		     if(key.equalsIgnoreCase("preference_scroll"))
		     {
		    	 useScroll = prefs.getBoolean(key,true);
		    	 onPreferenceChanged=false;
		     }
		     
		     if(key.equalsIgnoreCase("preference_dots"))
		     {
		    	 useDots = prefs.getBoolean(key,true);
		    	 onPreferenceChanged=false;
		     }
		     
		     if(key.equalsIgnoreCase("preference_open"))
		     {
		    	 useViewer = prefs.getBoolean(key,true);
		    	 onPreferenceChanged=false;
		     }
		     
		     if(key.equalsIgnoreCase("preference_days"))
		     {
		    	 // Unlike the other switches, this one defaults to false.
		    	 useDays = prefs.getBoolean(key,false);
		     }	    	     	


	     }
	    
	    /**
	     * Brings angle1 - angle2 into 0..359; adding 360 offsets Java's negative remainder.
	     * Example: (300, 20) gives 280, so false; (20, 300) gives -280 % 360 + 360 = 80, so true.
	     */
	    public Boolean getShortAngle(float angle1, float angle2)
		{
			if ((((angle1 - angle2) % 360 + 360) % 360) < 180)
			{
				//CW
				return true;
			}
			else
			{
				//CCW
				return false;
			}
			
		}
	    
	    public void Touched(MotionEvent event) {
	    	
	    	// Only presses are handled; moves and releases are ignored.
	    	if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// It's a touch-screen event, and the user just pressed it.
				
					long thisTime = System.currentTimeMillis();
					
					// The dot row lies between one eighth and one quarter of the height, using
					// integer division. For a height of 800, y must lie between 100 and 200.
					if ((event.getY()>(surfaceHeight/8)) & (event.getY()<(surfaceHeight/4)))
					{
						//Set angle
						if(useDots)
						{
							// The width is split into six 60-degree slots. For a width of 720, xf
							// is 120, and a tap at x = 250 falls in slot 2, giving xdst = 120.
							int xf = Math.round(surfaceWidth/6f);
							xdst=(int)(event.getX()/xf)*60;
							rotpos = getShortAngle(xdst,xrot);
						}
						
					}
					else
					{				
						// Two presses within 250 ms make a double tap. Setting lastTouchTime to -1
						// makes the gap to the next press large, so a third press starts a new
						// pair.
						if ((thisTime - lastTouchTime) < 250) {
					  		// Double tap
					  		lastTouchTime = -1;
					  		tx = event.getX();
					  		ty = event.getY();
					  		wasTouched=true;		  		
					  		Log.d(TAG, "Touched");
						} else {
							// Too slow
					  		lastTouchTime = thisTime;
					  		lasttx = event.getX();
							lastty = event.getY();
						}
					}
			}
	    }
	    
	    /**
	     * Each digest byte becomes one or two hex digits through Integer.toHexString. The method
	     * returns "" if MD5 is unavailable, and getBytes uses the platform default charset.
	     */
	    public String md5(String s) {
	        try {
	            // Create MD5 Hash
	            MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	            digest.update(s.getBytes());
	            byte messageDigest[] = digest.digest();
	            // Create Hex String
	            StringBuffer hexString = new StringBuffer();
	            for (int i = 0; i < messageDigest.length; i++)
	                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	            return hexString.toString();
	 
	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	        }
	        return "";
	    }
	       
	    
	    public static void SetRGBColor(GL10 gl,float gRed, float gGreen, float gBlue) {
		    /* graphics colors are defined 0.0f to 1.0f
		     * instead of 0-255, so we convert
		     */
		 
		    float fRed = gRed * 0.003921569f;
		    // 0.003921569 is 1/255, so 255 maps to 1.0 and 128 to about 0.502; alpha is always 1.
		    float fGreen = gGreen * 0.003921569f;
		    float fBlue = gBlue * 0.003921569f;
		 
		    gl.glColor4f(fRed,fGreen, fBlue,1);
		}
		
	    public void onDrawFrame(GL10 gl) {
				
				// Each frame is drawn entirely by square.
				square.drawshape(gl);
				
	    }
	    
		   public void onSurfaceChanged(GL10 gl, int width, int height) {
			   // The size is stored for Touched before the viewport and projection are rebuilt.
			   surfaceWidth = width;
			   surfaceHeight = height;
			    gl.glViewport(0, 0, width, height);

			   gl.glMatrixMode(GL10.GL_PROJECTION);
			    gl.glLoadIdentity();
			    // how big the camera view is (think of frustrum)
			    GLU.gluPerspective(gl, 45.0f, ((float) width) / height, .1f, 500);

			    gl.glMatrixMode(GL10.GL_MODELVIEW);
			    gl.glLoadIdentity();
			}
	    
	    public void onSurfaceCreated(GL10 gl, EGLConfig eglconfig) {
	    	// The renderer refuses contexts without GL11Ext by throwing instead of drawing.
	    	if (!(gl instanceof GL11Ext))
			{
				throw new RuntimeException("GL11Ext not supported");
			}
	    	   // Light 0 takes its ambient, diffuse and position values from the buffers filled in
	    	   // the constructor.
	    	   gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbientBuffer);
   			   gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuseBuffer);
   			   gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPositionBuffer);
   		  	   gl.glEnable ( GL10.GL_LIGHT0 );

			    gl.glShadeModel(GL10.GL_SMOOTH);
			    // Clears to black with alpha 0.5.
			    gl.glClearColor(0.0f, 0.0f, 0.0f, .5f);

			    gl.glClearDepthf(1.0f);
			    
			    gl.glEnable(GL10.GL_DEPTH_TEST);
			    // With a clear depth of 1.0, LEQUAL still lets fragments exactly at the far plane
			    // pass.
			    gl.glDepthFunc(GL10.GL_LEQUAL);

			    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_NICEST);

	    }
	      
	 }
