package es.no2.shinobit;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL context that a device's GLSurfaceView hands its renderer, which Robolectric
 * has not: glGenTextures hands out new texture ids and glGetIntegerv answers GL_MAX_TEXTURE_SIZE;
 * every other call does nothing.
 */
public class StubGL10 {

	public static final int MAX_TEXTURE_SIZE = 2048;

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
			private int nextTexture = 1;

			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("glGenTextures")) {
					int[] textures = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++) {
						textures[(Integer) args[2] + i] = nextTexture++;
					}
				}
				else if (method.getName().equals("glGetIntegerv") && (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
					((int[]) args[1])[(Integer) args[2]] = MAX_TEXTURE_SIZE;
				}
				return null;
			}
		});
	}
}
