/*
 * Unlike the GLWallpaperService library, which sets up EGL and hands its renderer the device's GL
 * and chosen EGLConfig, this engine's render thread passes a GL proxy that draws nothing and a
 * null config.
 */
package net.rbgrn.gl;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Stand-in for the GLWallpaperService library, which no registry serves: a wallpaper service whose
 * engine runs a render thread while it has a surface and is visible. The device's OpenGL ES driver
 * can't be had here, so the GL handed to the renderer is a stand-in too (see {@link #newGL()}).
 */
public abstract class GLWallpaperService extends WallpaperService {
	/** Frames a second; read at each frame, since the settings change it. */
	public static int FrameRate = 25;

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		private Renderer renderer;
		private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
		private Thread thread;
		private boolean visible;
		private boolean sizeChanged;
		private int width;
		private int height;

		public void setRenderer(Renderer renderer) {
			this.renderer = renderer;
		}

		/**
		 * RENDERMODE_WHEN_DIRTY draws here only after a size change, since this engine has no
		 * requestRender, which the library offers to ask for a frame.
		 */
		public void setRenderMode(int renderMode) {
			this.renderMode = renderMode;
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			final Thread renderThread = new Thread("GLThread") {
				@Override
				public void run() {
					render(this);
				}
			};
			synchronized (this) {
				thread = renderThread;
			}
			renderThread.start();
		}

		@Override
		public synchronized void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			this.width = width;
			this.height = height;
			sizeChanged = true;
			notifyAll();
		}

		@Override
		public synchronized void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			notifyAll();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			stopRendering();
		}

		@Override
		public void onDestroy() {
			stopRendering();
		}

		private void stopRendering() {
			Thread renderThread;
			synchronized (this) {
				renderThread = thread;
				thread = null;
				notifyAll();
			}
			if (renderThread != null) {
				renderThread.interrupt();
				try {
					renderThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		/** Created once, resized with the surface, then drawn about FrameRate times a second while visible. */
		private void render(Thread self) {
			GL10 gl = newGL();
			renderer.onSurfaceCreated(gl, null);
			try {
				while (true) {
					boolean resize;
					synchronized (this) {
						while (thread == self && !(visible && width > 0
								&& (sizeChanged || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY))) {
							wait();
						}
						if (thread != self) {
							return;
						}
						resize = sizeChanged;
						sizeChanged = false;
					}
					if (resize) {
						renderer.onSurfaceChanged(gl, width, height);
					}
					renderer.onDrawFrame(gl);
					Thread.sleep(1000 / FrameRate);
				}
			} catch (InterruptedException e) {
				// the surface or the engine is gone
			}
		}
	}

	/** A GL that accepts every call, answers zero, and hands out texture names from glGenTextures. */
	static GL10 newGL() {
		final int[] nextName = { 1 };
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class, GL11Ext.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures") && args[1] instanceof int[]) {
						int[] names = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; i++) {
							names[(Integer) args[2] + i] = nextName[0]++;
						}
					}
					Class<?> type = method.getReturnType();
					return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
				});
	}
}
