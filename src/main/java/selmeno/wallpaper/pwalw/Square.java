/*
 * Builds and draws a ring-shaped wallpaper scene of photo panels with OpenGL ES 1.x, and maps a
 * touch back to the panel under it. LoadTextures fills 96 off-screen 64x64 bitmaps from image
 * files or bundled drawables. LoadShape builds one four-vertex buffer per panel, and
 * loadGLTextures uploads the bitmaps into 98 GL textures. Each frame, drawshape rebuilds whatever
 * ALWRenderer's static settings have invalidated, advances the shared rotation ALWRenderer.xrot,
 * and draws. On a touch it draws flat picking colors instead, and ReadPixel decodes the pixel
 * under the finger into ALWRenderer.currentIndex before opening the photo viewer.
 */
package selmeno.wallpaper.pwalw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.gl.GLWallpaperService;

public class Square {

    /** The buffer holding the vertices */
    private FloatBuffer vertexBuffer;
    /** The buffer holding the color values */
    private FloatBuffer colorBuffer;
    /** The buffer holding the indices */
    private ShortBuffer indexBuffer;
    /** The buffer holding the texture coordinates */
    private FloatBuffer mTextureBuffer;
    private FloatBuffer mlineTextureBuffer;
    /** The initial vertex definition */
    float[] colors = { 1f,0f,0f,1f,0f,1f,0f,1f,0f,0f,1f,1f,1f,0f,1f,1f };
    /**
     * Half-size of the initial square; it places the square's corners at ±8.5 on x and y, at z =
     * -5.
     */
    float gp=8.5f;
    float[] vertices = new float[] 
    {
            -1f*gp, -1f*gp, -5f,
             1f*gp, -1f*gp, -5f,
            -1f*gp,  1f*gp, -5f, 
             1f*gp,  1f*gp, -5f
    };
 
    /** The initial texture coordinates (u, v) */	
         float[] textureCoordinates = new float[] 
         {   
                 0f, 1f,
                 1f, 1f,
                 0f, 0f,
                 1f, 0f,
         };
         float[] linetextureCoordinates = new float[] 
         {   
                 0f, 1f,
                 1f, 1f,
                 0f, 0f,
                 1f, 0f,
         };
    Boolean repeatX=false;
    Boolean repeatY=false;
    Boolean isNext=false;
    /**
     * Setting in force at the last LoadTextures; drawshape reloads the images when
     * ALWRenderer.useDICM no longer matches it.
     */
    boolean useDICM=true;
	ByteBuffer pixelBuffer;
    /**
     * After LoadShape this holds 102 buffers in draw order: indices 0-23, 24-47, 48-71 and 72-95
     * are rows 0-3, and 96-101 are the six dot panels.
     */
    public ArrayList<FloatBuffer> shapeList = null;
    /**
     * Indices 0-71 hold the photo images for rows 0-2; indices 72-95 receive the reflections of
     * row 0.
     */
    public ArrayList<Bitmap> bitmapList=null;
    /**
     * One path per panel 0-71 once LoadTextures has run, so index i names the source of panel i;
     * entries starting with "/drawable/" mark bundled images.
     */
    public ArrayList<String> myFiles =null;
    /**
     * Per-panel bounding boxes {xmin,xmax,ymin,ymax,zmin,zmax}; row 3 is skipped, so this holds 78
     * entries rather than 102.
     */
    public ArrayList<Float[]> myRects =null;
    @SuppressWarnings("unused")
	private int mTextureId = -1;
    private int mlineTextureId = -1;
    private ShortBuffer indexBuffer2;
    /** The initial indices definition */
    private short[] indices = {0, 1, 2,
                               1, 3, 2 };
    public Bitmap mBitmap;
    public Bitmap mSavedBM;
    public Bitmap mlineBitmap;
    
	private Context acontext;
	long lasttime;
	long roz;
    /**
     * Slots 0-95 hold the panel images, 96 holds dot1 and 97 holds dot2.
     */
    int[] textures = new int[98];
    int index;
    public Boolean mShouldLoadTexture = false;
    public Boolean mlineShouldLoadTexture = false;
	FloatBuffer currentShape;
	float fraction;
	/**
	 * The last layout built; it is compared with ALWRenderer.template so that LoadShape runs only
	 * when the layout changes.
	 */
	private int template=0;
	public String DisplayText="";
	public MatrixGrabber mg = new MatrixGrabber();
	Paint mypaint=new Paint();
	float mycolor=0;
	/**
	 * False means bitmapList has new content that still has to be uploaded on the next frame that
	 * has a GL handle.
	 */
	Boolean texturesLoaded=false;
	Boolean touchmode;
    int frameBuffer;
    public Bitmap dot1;
    public Bitmap dot2;
    Rect[] dotRects=new Rect[6];
    /**
     * Time the last drag target was reached; auto-rotation stays paused for 3000 ms after it.
     */
    long LastDst=0;
    /**
     * True until the first upload; later uploads reuse the generated texture names and their
     * storage.
     */
    boolean isFirstLoad=true;
	/** The constructor - setup the buffers */
    public Square(Context myContext) {
    	acontext=myContext;
    	lasttime=0;
        shapeList = new ArrayList<FloatBuffer>();
        bitmapList = new ArrayList<Bitmap>();
        myFiles = new ArrayList<String>();
        myRects = new ArrayList<Float[]>();
        CreateBitmaps();
        for (int i=0; i<6; i++ ){
        	dotRects[i]=new Rect();
        }
        dot1 = BitmapFactory.decodeResource(acontext.getResources(), R.drawable.dot1);
        dot2 = BitmapFactory.decodeResource(acontext.getResources(), R.drawable.dot2);
        mypaint.setTextSize(48);
        mypaint.setARGB(255, 255, 255, 255);
        // Only the bitmaps are prepared here, because no GL10 handle exists yet; texturesLoaded is
        // false, so the first drawshape performs the upload.
        LoadTextures();
           
        // float has 4 bytes
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        // GL reads these buffers directly, so they must be direct and use the platform's byte
        // order.
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length * 4);
        cbb.order(ByteOrder.nativeOrder());
        colorBuffer = cbb.asFloatBuffer();
        colorBuffer.put(colors);
        colorBuffer.position(0);
        
        // Each index is a 2-byte short.
        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);

        setTextureCoordinates(textureCoordinates);
        setlineTextureCoordinates(linetextureCoordinates);
    }
    public void CreateBitmaps(){
    	// Only tops the list up to 96, so calling this again on a full list allocates nothing;
    	// after RecycleBitmaps it rebuilds all 96.
    	while (bitmapList.size()<96){
    		 Bitmap myBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.RGB_565);
    		 bitmapList.add(myBitmap);
    	}
    }
    public int getResId(String variableName) {
        // getIdentifier returns 0 when no drawable has this name.
        return acontext.getResources().getIdentifier(variableName, "drawable",  "selmeno.wallpaper.pwalw");
    }
    /**
     * Frees every bitmap and empties the list; CreateBitmaps must run before the list is indexed
     * again.
     */
    public void RecycleBitmaps(){
    	for (int i=0; i<bitmapList.size(); i++){
    		Bitmap myBitmap=bitmapList.get(i);
    		myBitmap.recycle();
    	}
		bitmapList.clear();
    }
    private void RecurDir(String base,ArrayList<String> myFiles){
    	
		// Depth-first collection that stops descending once more than 72 paths are known; a single
		// directory can still push the total past 72.
		if (myFiles.size()<=72){
			File f = new File(base);
			String[] fd = f.list(new FilenameFilter() {
		        public boolean accept(File dir, String name) 
		        {
		            File tf = new File(dir.getPath()+"/"+name);
		            return tf.isDirectory();
		        }
		    });
			
		    if (fd!=null) {  
		    	if (fd.length!=0) {
			    	// Subdirectories are visited from the last listed to the first, and the loop
			    	// stops as soon as 72 paths are held.
			    	for (int i=fd.length-1; ((i>=0)&&(myFiles.size()<72)); i--) {
			    		RecurDir(base+'/'+fd[i],myFiles);
			    	}
		    	}

				fd = f.list(new FilenameFilter() {
			        public boolean accept(File dir, String name) {
			            // The match is case-sensitive, so names ending in ".JPG" or ".PNG" are not
			            // collected.
			            return((name.endsWith(".jpg"))||(name.endsWith(".png")));
			        }
			    });
				// Files in the current directory are added after those of all its visited
				// subdirectories.
				for (int i=0; i<fd.length; i++) { 
					myFiles.add(base+"/"+fd[i]);
				}
		    }
		    
		}
    	
    }
	public void LoadTextures(){
		int ran=0;
		Rect src=new Rect();
		Rect dst=new Rect();
		int di=0;
		lasttime=0;
		useDICM=ALWRenderer.useDICM;
		Bitmap myBitmap;
        // Cleared so that myFiles[i] can again line up with panel i.
        myFiles.clear();
		if (ALWRenderer.isok){
			if (ALWRenderer.useDICM){
				File images = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				RecurDir(images.getAbsolutePath(),myFiles);
			}else{
				RecurDir(ALWRenderer.FileDir,myFiles);
			}
		}
		CreateBitmaps();
		
    	// Only rows 0-2 (panels 0-71) are decoded here; 72-95 receive reflections below.
    	for (int i=0; i<72; i++){
    		
    		myBitmap=bitmapList.get(i);
    		
    		Canvas canvas=new Canvas(myBitmap);
    		Bitmap sourceBitmap=null;
    		boolean booleanValue=ALWRenderer.isok;
    		// When files were found, di advances once per panel, so di always equals i.
    		if (((myFiles.size()>0))&booleanValue){
    			
    			sourceBitmap = BitmapFactory.decodeFile(myFiles.get(di), null);
    			di++;
    			// Pads the list with its last path so the next panel reuses it; for example, with
    			// 3 files, panels 2 through 71 all show the third file.
    			if (di>=myFiles.size()){
    				myFiles.add(myFiles.get(di-1));
    			}
    		}else{
    			if (!ALWRenderer.isok){
		    		// Panels cycle through the drawables image000 to image009.
		    		String Source="image00"+Integer.toString(ran);
			    	sourceBitmap=BitmapFactory.decodeResource(acontext.getResources(), getResId(Source)); 
		    		myFiles.add("/drawable/"+Source);
			    	ran++;
			    	if (ran>9){ran=0;}
    			}else{
    				sourceBitmap=BitmapFactory.decodeResource(acontext.getResources(), R.drawable.nophoto); 
    				myFiles.add("/drawable/nophoto");
    			}
    		}

	    	// A failed decode falls back to the placeholder and records it at index i, which works
	    	// because myFiles[i] always belongs to panel i here.
	    	if (sourceBitmap==null){
	    		sourceBitmap=BitmapFactory.decodeResource(acontext.getResources(), R.drawable.nophoto); 
	    		myFiles.set(i, "/drawable/nophoto");
	    	}
		    
		    src=new Rect();
		    src.left=0;
		    src.top=0;
		    src.right=sourceBitmap.getWidth();
		    src.bottom=sourceBitmap.getHeight();
		    dst=new Rect();
		    dst.left=0;
		    dst.top=0;
		    dst.right=myBitmap.getWidth();
		    dst.bottom=myBitmap.getHeight();

	    	canvas.drawBitmap(sourceBitmap, src, dst, null);
	    	
    		// the first row also gets a reflection in the bitmaps from 72 on
    		if (i<24){
		    	Bitmap refBitmap=BitmapEffects.getReflection(myBitmap);
	    		Bitmap myBitmap2=bitmapList.get(i+72);
	    		Canvas canvas2 = new Canvas(myBitmap2);
	    		src=new Rect();
			    src.left=0;
			    // Copies the part of the reflection image that lies below the original's 64-pixel
			    // height into the top half of the matching bitmap 72-95.
			    src.top=dst.height();
			    src.right=refBitmap.getWidth();
			    src.bottom=refBitmap.getHeight();
			    dst=new Rect();
			    dst.left=0;
			    dst.top=0;
			    dst.right=myBitmap2.getWidth();
			    dst.bottom=myBitmap2.getHeight()/2;
		    	canvas2.drawBitmap(refBitmap, src, dst, null);    
		    	refBitmap.recycle();
	    		
    		}

	    	
	    	// Only the decoded source is freed; myBitmap stays in bitmapList for the GL upload.
	    	sourceBitmap.recycle();

    	}
		// Forces drawshape to upload the new images on the next frame.
		texturesLoaded=false;

	}

	public float distance(float px , float py , float qx, float qy) {
		float dx = px - qx;
		float dy = py - qy;
		float dist = (float) Math.sqrt(dx*dx + dy*dy);
		return dist;
	}
	
	/**
	 * FloatBuffer.clear only resets position and limit; the loop also reuses the field index that
	 * drawmodel iterates with.
	 */
	public void RecycleShapes(){
		for (index = 0; index < shapeList.size(); index++) {
			FloatBuffer shape=shapeList.get(index);
			shape.clear();
		}
		shapeList.clear();

	}
	public void LoadShape(){
		int onside=24;
		float M_PI=3.14f;
		float ms=10f;
			float margin=0.2f;
			int sides=24;
			myRects.clear();
			shapeList.clear();
			
			if (template==2)sides=2;
			if (template==3)sides=8;
			if (template==4)sides=6;
			if (template==5)sides=4;
			if (template==6)sides=3;
			// Every row keeps 24 panels: sides polygon edges times onside panels per edge, for
			// example template 5 gives 4 edges × 6 = 24.
			onside=24/sides;
				
				for (int r=0; r<5; r++){
					// Template 7 stacks a 24-gon of radius 10, a 12-gon of radius 8 with 2 panels
					// per edge, an 8-gon of radius 6 with 3 per edge, and row 3 again as a 24-gon.
					if (template==7){
						if ((r==0)||(r==3)){
							sides=24;
							ms=10F;
							onside=1;
						}
						if (r==1) { sides=24/2;ms=8F;onside=2; }
						if (r==2) { sides=24/3;ms=6F;onside=3; }
						

					}

					// The dot row always uses 24 edges at radius 10, whatever the template.
					if (r==4){
						sides=24;
						ms=10F;
						onside=1;
					}
					
					// the last row holds only six panels
					for (int i=0; ((i<sides) & (!((i>=6) & (r==4)))); ++i)
					{
						
						for (int seg=0; seg<onside; seg++){
							
							// Rows are 2 units high with 0.2 gaps: row 0 spans y 0-2, row 1
							// 2.2-4.2 and row 2 4.4-6.4.
							float y1 = r * (2f+margin);
							float y2 = r * (2f+margin) + 2f;
							// Row 3, the reflection row, is moved below row 0 to y -2.1 to -0.1.
							if (r==3){
								y1=-2f-margin/2;
								y2=0f-margin/2;
							}
							// Row 4 takes the height slot that row 3 would have had, y 6.6 to 8.6.
							if (r==4){
								y1=((r-1)*(2f+margin));
								y2=((r-1)*(2f+margin))+2f;
							}
							// The edge's start and end angles around the ring; M_PI is 3.14.
							float m1=(float)i/sides * 2f * M_PI;
							float m2=(float)(i+1)/sides * 2f * M_PI;
							
							float sinm1=(float)Math.sin(m1);
							float sinm2=(float)Math.sin(m2);
							
							float cosm1=(float)Math.cos(m1);
							float cosm2=(float)Math.cos(m2);
							
							float step=ms/onside;
							// Edge corners lie on a circle of radius ms in the x-z plane; for
							// template 0 and i=0 they are (0, 10) and about (2.59, 9.66).
							float x1 = ms * sinm1;
							float x2 = ms * sinm2;
							float z1 = ms * cosm1;
							float z2 = ms * cosm2;
							// split the side into onside segments
							float dirX=x2-x1;
							float dirY=z2-z1;
							float dirLen=(float)Math.sqrt(dirX*dirX+dirY*dirY);
							float segLen=dirLen/onside;
							double angle=Math.atan2(dirY, dirX);
							x2=(float)(x1+segLen*Math.cos(angle)*(seg+1));
							x1=(float)(x1+segLen*Math.cos(angle)*seg);
							z2=(float)(z1+segLen*Math.sin(angle)*(seg+1));
							z1=(float)(z1+segLen*Math.sin(angle)*seg);
							// Pulls both ends inward by margin along the tangent at the edge's
							// corners; in the example above, x1 goes from 0 to 0.2 and x2 from
							// about 2.59 to 2.39.
							x1=x1+cosm1*margin;
							x2=x2-cosm2*margin;
							z1=z1-sinm1*margin;
							z2=z2+sinm2*margin;
							
							// bounding box: x min/max, y min/max, z min/max
							if (r!=3){
								// Stores min/max pairs per axis, so the box does not depend on
								// which corner comes first.
								Float[] nVer=new Float[6];
								if (x1<x2){
									nVer[0]=x1;
									nVer[1]=x2;
								}else{
									nVer[0]=x2;
									nVer[1]=x1;
								}
								if (y1<y2){
									nVer[2]=y1;
									nVer[3]=y2;
								}else{
									nVer[2]=y2;
									nVer[3]=y1;
								}
								if (z1<z2){
									nVer[4]=z1;
									nVer[5]=z2;
								}else{
									nVer[4]=z2;
									nVer[5]=z1;
								}
								myRects.add(nVer);
							}
							float[] myvertices=new float[12];
							
							
							// Order is bottom-left, bottom-right, top-left, top-right, matching
							// textureCoordinates (v=1 at the bottom) and the shared indices
							// {0,1,2, 1,3,2}.
							myvertices[0]=x1;
							myvertices[1]=y1;
							myvertices[2]=z1;
							myvertices[3]=x2;
							myvertices[4]=y1;
							myvertices[5]=z2;
							myvertices[6]=x1;
							myvertices[7]=y2;
							myvertices[8]=z1;
							myvertices[9]=x2;
							myvertices[10]=y2;
							myvertices[11]=z2;
							ByteBuffer vbb = ByteBuffer.allocateDirect(myvertices.length * 4);
				            vbb.order(ByteOrder.nativeOrder());
				            FloatBuffer vBuffer = vbb.asFloatBuffer();
				            vBuffer.put(myvertices);
				            vBuffer.position(0);
				            shapeList.add(vBuffer);
						}//seg
					} //i
				} //r
	}//method
	

	
	public void drawshape(GL10 gl) {
		// The panel buffers are built only here, when ALWRenderer.template differs from the last
		// layout built.
		if (template!=ALWRenderer.template){
			template=ALWRenderer.template;
			LoadShape();
		}
		if (useDICM!=ALWRenderer.useDICM){
			LoadTextures();
		}
		// Uploads happen here because this is where a GL10 handle is available.
		if (!texturesLoaded){
			texturesLoaded=true;
			loadGLTextures(gl);
		}
		
		touchmode=false;
		// A touch is used for a single frame: the flag is consumed here, and this frame is drawn
		// with flat colors and no texture or lighting.
		if (ALWRenderer.wasTouched){
			ALWRenderer.wasTouched=false;
			touchmode=true;
		}else{
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT); 
		if (!touchmode){
			gl.glEnable(GL10.GL_LIGHTING);
		}
        gl.glPushMatrix(); //push the matrix into the stack
        gl.glLoadIdentity(); //initialize the matrix to identity matrix
        if (ALWRenderer.useScroll){
        	gl.glTranslatef(ALWRenderer.xshift, -1.2f, -30.0f);
        }else{
        	gl.glTranslatef(0, -1.2f, -30.0f);
        }
        // Fixed 25° tilt on x, then the shared spin xrot on y.
        gl.glRotatef(25, 1.0f, 0f, 0.0f);
        gl.glRotatef(ALWRenderer.xrot, 0.0f, 1f, 0.0f);

		roz=System.currentTimeMillis() - lasttime;
		if (roz>1000){
			lasttime=System.currentTimeMillis();
		}

        
        // For 3 s after a drag target is reached, auto-rotation is held. The else below belongs to
        // the inner if: outside the hold and with no target set, Speed 0 resets xrot to 0 every frame.
        if ((System.currentTimeMillis()-LastDst)>=3000)
	        if ((lasttime!=0) & (ALWRenderer.Speed!=0)){
				// Speeds 3/2/1 give 25/15/5 degrees per second; at FrameRate 25 and Speed 2, xrot
				// grows by 0.6 per frame.
				if (ALWRenderer.Speed==3){
					ALWRenderer.xrot+=25f/GLWallpaperService.FrameRate;
				}
				if (ALWRenderer.Speed==2){
					ALWRenderer.xrot+=15f/GLWallpaperService.FrameRate;
				}
				if (ALWRenderer.Speed==1){
					ALWRenderer.xrot+=5f/GLWallpaperService.FrameRate;
				}
			}else if (ALWRenderer.xdst==-1){
				ALWRenderer.xrot=0;
			}
        
        // While a drag target is set, xrot moves 200/FrameRate degrees per frame in the direction
        // rotpos gives. It snaps once it is within 300/FrameRate, a window wider than one step.
        if (ALWRenderer.xdst!=-1){
        	if (Math.abs(ALWRenderer.xdst-ALWRenderer.xrot)<300f/GLWallpaperService.FrameRate){
        		ALWRenderer.xrot=ALWRenderer.xdst;
        		ALWRenderer.xdst=-1;
        		LastDst=System.currentTimeMillis();
        	}else{
		        if (!ALWRenderer.rotpos)
		        	ALWRenderer.xrot-=200f/GLWallpaperService.FrameRate;
		        else
		        	ALWRenderer.xrot+=200f/GLWallpaperService.FrameRate;
        	}
       }
        // Keeps xrot within 0-360, which the dot selection in drawmodel relies on.
        if (ALWRenderer.xrot>360){
        	ALWRenderer.xrot-=360f;
        }
        if (ALWRenderer.xrot<0){
        	ALWRenderer.xrot=(360f+ALWRenderer.xrot);
        }

		lasttime=System.currentTimeMillis();
        // Panels 0-95 (photo rows and reflections) are drawn with the spinning transform.
        drawmodel(gl,touchmode,0,96);

        gl.glPopMatrix(); //pop the matrix from the stack
        // The dots get a fixed 135° rotation instead of xrot, so they stay in place while the ring
        // spins.
        if (ALWRenderer.useDots){
	        gl.glPushMatrix(); //push the matrix into the stack
	        gl.glLoadIdentity(); //initialize the matrix to identity matrix
	        if (ALWRenderer.useScroll){
	        	gl.glTranslatef(ALWRenderer.xshift, -1.2f, -30.0f);
	        }else{
	        	gl.glTranslatef(0, -1.2f, -30.0f);
	        }
	        gl.glRotatef(25, 1.0f, 0.0f, 0.0f);
	        gl.glRotatef(135, 0.0f, 1f, 0.0f);
	        drawmodel(gl,touchmode,96,102);
	        gl.glPopMatrix();

        }
        
        // The picking frame has just been drawn without textures, so the pixel under the finger
        // still holds a panel's flat color.
        if ((touchmode&ALWRenderer.useViewer)){
			ReadPixel((int)ALWRenderer.tx,(int)ALWRenderer.ty,(int)ALWRenderer.lasttx,(int)ALWRenderer.lastty,gl);
		}
	    gl.glDisable(GL10.GL_LIGHTING);
	    gl.glDisable(GL10.GL_TEXTURE_2D);
        
	}
	
	/**
	 * Draws shapeList entries ifrom up to ito-1, all sharing one texture-coordinate buffer and one
	 * index buffer.
	 */
	public void drawmodel(GL10 gl,Boolean touchmode,int ifrom,int ito){
    	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    	if (!touchmode){
            gl.glEnable(GL10.GL_TEXTURE_2D);
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);
    	}
    	
    	if (!touchmode){
    		gl.glColor4f(1f, 1f, 1f, 1f);
    	}
    	
        for (index = ifrom; index < ito; index++) {
        	// in touch mode every panel gets its own color for picking
        	if (touchmode){
        		// Panel k of a row gets channel value (k+4)/30, from 4/30 to 27/30, in red for row
        		// 0, green for row 1 and blue for row 2; ReadPixel inverts this.
        		if ((index>=0)&(index<24)){ 
        			mycolor=(float)(index+4)/30;
        			gl.glColor4f(mycolor, 0f, 0f, 1f);
        		}
        		if ((index>=24)&(index<48)){ 
        			mycolor=(float)(index-24+4)/30;
        			gl.glColor4f(0f, mycolor, 0f, 1f);
        		}
        		if ((index>=48)&(index<72)){ 
        			mycolor=(float)(index-48+4)/30;
        			gl.glColor4f(0f, 0f, mycolor, 1f);
        		}
        		if ((index>=96)&(index<102)){ 
        			mycolor=(float)(index-72+4)/30;
        			gl.glColor4f(mycolor, mycolor, 0f, 1f);
        		}
        	}
        	// ALWRenderer.Rows limits the photo rows to 24, 48 or 72 panels. Indices 72 and up,
        	// the reflections and the dots, appear only with useReflections and never in the
        	// picking pass.
        	if (((ALWRenderer.Rows==1)&(index < 24))||((ALWRenderer.Rows==2)&(index < 48))||((ALWRenderer.Rows==3)&(index < 72))||((index>=72)&(ALWRenderer.useReflections)&(!touchmode))){
                FloatBuffer shape = shapeList.get(index);
        		fraction=(float)index/shapeList.size();
        		currentShape=shape;
        		if (!touchmode){
        			if (index<96){
	        			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[index]); //bind the texture
        			}else{
        				// Each dot covers a 60° range of xrot, and the dot whose range holds xrot
        				// shows dot2 while the others show dot1; for example, xrot 100 highlights
        				// index 99.
        				if (((index==101)&((ALWRenderer.xrot>=330)||(ALWRenderer.xrot<=30)))){
        					gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[97]);
        				}else
        				if (((index==100)&((ALWRenderer.xrot>=30)&(ALWRenderer.xrot<=90)))){
        					gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[97]);
        				}else
           				if (((index==99)&((ALWRenderer.xrot>=90)&(ALWRenderer.xrot<=150)))){
        					gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[97]);
        				}else    				
        				if (((index==98)&((ALWRenderer.xrot>=150)&(ALWRenderer.xrot<=210)))){
        					gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[97]);
        				}else
           				if (((index==97)&((ALWRenderer.xrot>=210)&(ALWRenderer.xrot<=270)))){
        					gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[97]);
        				}else
           				if (((index==96)&((ALWRenderer.xrot>=270)&(ALWRenderer.xrot<=330)))){
        					gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[97]);
        				}else  {
        					gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[96]);
        				}
        			}
        		}
		        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, currentShape);
		        
		        // Every shape has four vertices, so the same six indices draw each one as two
		        // triangles.
		        gl.glDrawElements(GL10.GL_TRIANGLES, indices.length,GL10.GL_UNSIGNED_SHORT, indexBuffer);
			}

        }
        // Resets the state enabled above so that later drawing starts untextured.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

	}

	public void loadBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
        this.mShouldLoadTexture = true;
    }
	public void loadlineBitmap(Bitmap bitmap) {
        this.mlineBitmap = bitmap;
        this.mlineShouldLoadTexture = true;
    }
	/** The draw method for the square with the GL context */
	public void draw(GL10 gl) {
	}

	public void drawanim(GL10 gl) {
		
	}
	
    /**
     * Sets the texture coordinate buffer.
     * 
     * @param textureCoords
     */
    protected void setTextureCoordinates(float[] textureCoords) {

        // float is 4 bytes, therefore we multiply the number of
        // coordinates with 4.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(textureCoords.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        mTextureBuffer = byteBuf.asFloatBuffer();
        mTextureBuffer.put(textureCoords);
        mTextureBuffer.position(0);
    }
    protected void setlineTextureCoordinates(float[] textureCoords) {

        // float is 4 bytes, therefore we multiply the number of
        // coordinates with 4.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(textureCoords.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        mlineTextureBuffer = byteBuf.asFloatBuffer();
        mlineTextureBuffer.put(textureCoords);
        mlineTextureBuffer.position(0);
    }
    /**
     * Chooses a square power-of-two side: 32 by default, 64/128/256 once either side reaches that
     * size, and 512 only for exactly 512x512; a 300x200 image becomes 256x256.
     */
    public static Bitmap getPowerOfTwoBitmap(Bitmap bm)
    {
    	int bw=32;
    	boolean nsc=false;
        if ((bm.getWidth()>=64)|(bm.getHeight()>=64))
        {
        	bw=64;
        }
        if ((bm.getWidth()>=128)|(bm.getHeight()>=128))
        {
        	bw=128;
        }
        if ((bm.getWidth()>=256)|(bm.getHeight()>=256))
        {
        	bw=256;
        }
        if ((bm.getWidth()==512)&(bm.getHeight()==512))
        {
        	bw=512;
        }

        Bitmap nBitmap=null;
        if (!nsc){
        	nBitmap = Bitmap.createScaledBitmap(bm, bw, bw, true);
        }else{
        	nBitmap=bm;
        }
 		
        
        return nBitmap;
    }
    /**
     * All 98 uploads are replaced together; texSubImage2D needs each new image to fit the storage
     * allocated by the first texImage2D, which holds because the sizes never change.
     */
    public void loadGLTextures(GL10 gl) {
    	if (isFirstLoad)
    		gl.glGenTextures(98, textures, 0);
    	Bitmap myBitmap = null;

    	for (int i=0; i<98; i++){
    		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
            //repeat the texture
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
    		myBitmap = null;
    		if (i<96){
	    		myBitmap=bitmapList.get(i);
    		}
    		// Slots 96 and 97 take the two dot images, which drawmodel swaps between to show the
    		// highlight.
    		if (i==96) myBitmap=dot1;
    		if (i==97) myBitmap=dot2;
			
    		Bitmap nBitmap=getPowerOfTwoBitmap(myBitmap);

    		if (isFirstLoad){
    			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, nBitmap, 0);
    			
    		}else{
    			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0,0,nBitmap);
    			
    		}


			nBitmap.recycle();
    	}
    	isFirstLoad=false;
    }

	public void ReadPixel(int x ,int y ,int x2, int y2 , GL10 gl ) {
		
        if(gl != null)
        {
        	// GL's window origin is at the bottom-left, so touch y is flipped; the read is also
        	// shifted up by 1/35 of the surface height, for example 50 pixels on a 1750-pixel
        	// surface.
        	int shy=ALWRenderer.surfaceHeight/35;
            // Create buffer for pixel data (will contain four bytes).
        	ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(4);

            // Use little endian (red is lowest byte)
            pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Read pixel value in a 1x1 rect and fill the offset zero in the buffer
			gl.glReadPixels(x, (ALWRenderer.surfaceHeight-y)+shy, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
            
            // Extract RGB values
            int red = pixelBuffer.get(0) & 0xFF;
            int green = pixelBuffer.get(1) & 0xFF;
            int blue = pixelBuffer.get(2) & 0xFF;
            
            
            pixelBuffer.clear();
            // nothing hit, try the previous touch position
            if (((red == 0)&(green == 0))&(blue == 0)){
				// The first touch point hit only all-zero color, so the previous touch position is
				// tried.
				pixelBuffer = ByteBuffer.allocateDirect(4);

				// Use little endian (red is lowest byte)
				pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
				
				// Read pixel value in a 1x1 rect and fill the offset zero in the buffer
				gl.glReadPixels(x2, (ALWRenderer.surfaceHeight-y2)+shy, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
				
				// Extract RGB values
				red = pixelBuffer.get(0) & 0xFF;
				green = pixelBuffer.get(1) & 0xFF;
				blue = pixelBuffer.get(2) & 0xFF;
				
				
				pixelBuffer.clear();
			}

			
			String key="Color"+red+","+green+","+blue;
			int pb=0;
			// shy is reused here as the first panel index of the hit row: 0 for red, 24 for green
			// and 48 for blue.
			shy=0;
			// The byte is close to 255*(k+4)/30 = 8.5k+34, so round((pb-34)/8.56) recovers k. For
			// example, a green byte of 119 gives round(9.93) = 10, which plus 24 is panel 34.
			if (red>0) 
				pb=red;
			if (green>0)
			{
				pb=green; shy=24;
			}
			if (blue>0) 
			{
				pb=blue;
				shy=48;
			}
			// map the picking color back to the panel index
			float rgb=Math.round((pb-34)/8.56f)+shy;
            int res=(int)rgb;
           
            // When both reads give all zeros, nothing opens and only the log line runs.
            if (!(((red == 0)&(green == 0))&(blue == 0))){
                ALWRenderer.currentIndex=res;
	            Intent i_browse=new Intent(acontext,PhotoViewActivity.class);
	            i_browse.setAction("android.intent.action.VIEW");
	 	        // NEW_TASK is needed to start an activity from a Context that is not an Activity.
	 	        i_browse.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
	 	        acontext.startActivity(i_browse);
            }
			Log.d(ALWRenderer.TAG, "xy: "+ Integer.toString(x)+","+Integer.toString(y) + " - rgb: "+ Float.toString(rgb)+", key:"+key+", res: "+ Integer.toString(res));
        }
	}

}
