package standin;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU (a device, for tests and runs only): a GL10 that draws nothing, hands out
 * texture names and answers the queries the app makes (GL_MAX_TEXTURE_SIZE, glGetError).
 * Robolectric gives a GLSurfaceView no surface, so whoever drives the renderer passes this in.
 */
public final class Gpu {

    private int nextTexture = 1;
    private final int maxTextureSize;

    public Gpu(int maxTextureSize) {
        this.maxTextureSize = maxTextureSize;
    }

    public GL10 gl() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "glGenTextures":
                            int[] names = (int[]) args[1];
                            for (int i = 0; i < (Integer) args[0]; i++) {
                                names[(Integer) args[2] + i] = nextTexture++;
                            }
                            return null;
                        case "glGetIntegerv":
                            if ((Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
                                ((int[]) args[1])[(Integer) args[2]] = maxTextureSize;
                            }
                            return null;
                        default:
                            return method.getReturnType() == int.class ? 0 : null;
                    }
                });
    }
}
