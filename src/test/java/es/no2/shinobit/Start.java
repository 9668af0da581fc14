package es.no2.shinobit;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start, run by the README's start command: MainActivity launched under
 * Robolectric, the GL thread's part played with the GL10 stand-in, and one touch on the GL view.
 * The engine stand-in prints each call it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws InterruptedException {
		MainActivity activity = Launch.start(MainActivity.class).get();
		activity.getGLView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		ShadowNativeLib.await("touchBegan");
	}
}
