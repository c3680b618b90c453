package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

/**
 * Stand-in for a display surface (a device, for tests and runs only): a SurfaceHolder whose
 * lockCanvas gives a Canvas over a Bitmap, paced like a 60 Hz display. Robolectric creates no
 * surface for a SurfaceView, so whoever drives the view hands this to its callbacks.
 */
public final class Surface {

    public final Bitmap bitmap;

    public Surface(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public SurfaceHolder holder() {
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "lockCanvas":
                            Thread.sleep(16);
                            return new Canvas(bitmap);
                        case "getSurfaceFrame":
                            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }
}
