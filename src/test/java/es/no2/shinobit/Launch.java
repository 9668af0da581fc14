package es.no2.shinobit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity, or a game's subclass of it, as Android does, then plays the GL thread's
 * part with the GL10 stand-in: surface created, surface changed and one frame.
 */
public class Launch {

	public static <T extends MainActivity> ActivityController<T> start(Class<T> activityClass) throws InterruptedException {
		forget();
		ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
		final MainActivity activity = controller.get();
		final GL10 gl = StubGL10.create();
		activity.getGLView().queueEvent(new Runnable() {
			public void run() {
				activity.onSurfaceCreated(gl, null);
				activity.onSurfaceChanged(gl, 480, 800);
				activity.onDrawFrame(gl);
			}
		});
		ShadowNativeLib.await("frame");
		return controller;
	}

	/** Forgets the calls that reached the engine so far. */
	public static void forget() {
		synchronized (ShadowNativeLib.calls) {
			ShadowNativeLib.calls.clear();
		}
	}

	/** Runs what was posted to the UI thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
