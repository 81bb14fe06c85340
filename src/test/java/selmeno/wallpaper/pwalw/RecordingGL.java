/*
 * Hands tests a GL10 and GL11Ext proxy that appends each call to calls as its name plus
 * Arrays.toString of its arguments, e.g. "glTranslatef[2.5, -1.2, -30.0]". Methods returning int
 * get 0, all others null.
 */
package selmeno.wallpaper.pwalw;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

/** The device's part in a test: a GL that records its calls and answers glReadPixels with one colour. */
class RecordingGL implements InvocationHandler {
	final List<String> calls = new ArrayList<String>();
	/**
	 * RGBA bytes given to every glReadPixels: opaque black unless a test changes one.
	 */
	final byte[] pixel = { 0, 0, 0, (byte) 255 };
	final GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { GL10.class, GL11Ext.class }, this);

	public Object invoke(Object proxy, Method method, Object[] args) {
		calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
		// args[6] is the pixels buffer; the four bytes are put at its position.
		if (method.getName().equals("glReadPixels")) {
			((ByteBuffer) args[6]).put(pixel);
		}
		return method.getReturnType() == int.class ? (Object) 0 : null;
	}
}
