package com.belrito.electricsheep.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU: a GL10 that takes the renderer's calls and draws nothing. It hands out
 * texture names for glGenTextures and keeps each call (name and arguments, float buffers read
 * out) so that a run can tell what was drawn.
 */
public class PlainGL10 implements InvocationHandler {
	public final List<Object[]> calls = new ArrayList<Object[]>();
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
	private int nextTexture = 1;

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getName().equals("glGenTextures")) {
			int[] names = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++)
				names[(Integer) args[2] + i] = nextTexture++;
		}
		Object[] call = args == null ? new Object[1] : Arrays.copyOf(args, args.length + 1, Object[].class);
		System.arraycopy(call, 0, call, 1, call.length - 1);
		call[0] = method.getName();
		for (int i = 1; i < call.length; i++) {
			if (call[i] instanceof FloatBuffer) {
				FloatBuffer fb = ((FloatBuffer) call[i]).duplicate();
				float[] values = new float[fb.remaining()];
				fb.get(values);
				call[i] = values;
			}
		}
		calls.add(call);
		// Every call returns null, unlike a real GL10, which returns values such as glGetError's.
		return null;
	}

	/** The calls made to the named method, oldest first. */
	public synchronized List<Object[]> calls(String name) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Object[] call : calls)
			if (call[0].equals(name))
				found.add(call);
		return found;
	}
}
