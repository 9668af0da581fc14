/*
 * Drives MainActivity through Robolectric and checks, in the call log that ShadowNativeLib keeps,
 * which engine calls each input, lifecycle step or NativeLib request produces. Before each test
 * Launch starts a fresh activity and takes it through surface creation, resize and one frame, so
 * the log always begins with those five calls. Work queued on the GL view runs on its GL thread,
 * so tests wait for it with ShadowNativeLib.await. Work that NativeLib posts to the UI thread runs
 * only once Launch.idle drains the main looper.
 */
package es.no2.shinobit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * What MainActivity, started as Android starts it, hands on to the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * Launch.start clears the call log first, so each test sees only the calls from its own
	 * activity's start-up and after.
	 */
	@Before
	public void start() throws InterruptedException {
		controller = Launch.start(MainActivity.class);
		activity = controller.get();
	}

	/** The calls that reached the engine so far, by name. */
	private static List<String> names() {
		// The names are copied while holding the log's lock, because GL-thread calls may append to
		// it while this loop runs.
		List<String> names = new ArrayList<String>();
		synchronized (ShadowNativeLib.calls) {
			for (ShadowNativeLib.Call call : ShadowNativeLib.calls) {
				names.add(call.name);
			}
		}
		return names;
	}

	@Test
	public void startBootstrapsTheEngineAndRendersThroughIt() {
		// Resume comes before init because onResume runs inside setup, while init waits for the
		// surface callbacks that Launch queues afterwards. Index 3 is resize, which gets Launch's
		// 480 by 800.
		assertEquals("[bootstrap, resume, init, resize, frame]", names().toString());
		assertArrayEquals(new Object[] { 480, 800 }, ShadowNativeLib.calls.get(3).args);
		assertSame(activity, NativeLib.app);
		assertSame(activity.getAssets(), NativeLib.assetManager);
		assertNotNull(NativeLib.glContext);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(NativeLib.absoluteLayout, content.getChildAt(0));
		assertSame(NativeLib.absoluteLayout, activity.getGLView().getParent());
		assertSame(Looper.getMainLooper(), activity.mHandler.getLooper());
	}

	@Test
	public void lifecycleReachesTheEngine() throws InterruptedException {
		// Forgetting the start-up calls leaves only the lifecycle calls, and stop adds none
		// because MainActivity has no onStop.
		Launch.forget();
		controller.pause();
		controller.resume();
		controller.pause().stop().destroy();
		assertEquals("[pause, resume, pause, destroy]", names().toString());
	}

	@Test
	public void touchesOnTheGLViewReachTheEngine() throws InterruptedException {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL };
		for (int action : actions) {
			// An event time of 2500 ms becomes 2.5 seconds in the engine's arguments, and the
			// single pointer gives a count of 1.
			activity.getGLView().dispatchTouchEvent(MotionEvent.obtain(0, 2500, action, 10, 20, 0));
		}
		ShadowNativeLib.Call call = ShadowNativeLib.await("touchCancelled");
		assertArrayEquals(new Object[] { 1, 10f, 20f, 2.5 }, call.args);
		// Index 5 skips the five start-up calls. The order holds because each touch is queued on
		// the one GL thread in turn.
		assertEquals("[touchBegan, touchMoved, touchEnded, touchCancelled]", names().subList(5, 9).toString());
		assertTrue(call.thread.startsWith("GLThread"));
	}

	@Test
	public void keysReachTheEngineAndBackStaysWithIt() throws InterruptedException {
		// An event time of 1000 ms gives 1.0. With shift held, the unicode char of A is upper
		// case; the up event has no meta state, so it carries lower case a.
		activity.dispatchKeyEvent(new KeyEvent(1000, 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowNativeLib.await("sendMenuKey");
		assertArrayEquals(new Object[] { KeyEvent.KEYCODE_A, "A", KeyEvent.META_SHIFT_ON, 1.0, false }, ShadowNativeLib.await("sendKeyDown").args);
		assertEquals("a", ShadowNativeLib.await("sendKeyUp").args[1]);
		// Back's up event sends nothing, so five key events give four calls. Because onKeyDown
		// reports back as handled, the activity does not finish.
		assertEquals("[sendKeyDown, sendKeyUp, sendBackKey, sendMenuKey]", names().subList(5, 9).toString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void accelerometerReadingsReachTheEngineUntilStopped() throws InterruptedException {
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		// start_accelerometer is expected to register the activity with the sensor manager, whose
		// shadow then feeds it the reading 1, 2, 3.
		NativeLib.start_accelerometer();
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 3 }).build());
		assertArrayEquals(new Object[] { 1f, 2f, 3f }, ShadowNativeLib.await("accelerometerEvent").args);
		NativeLib.stop_accelerometer();
		assertFalse(sensors.hasListener(activity));
	}

	@Test
	public void anAlertButtonSendsItsCommand() throws InterruptedException {
		// The dialog is built on the UI thread, hence the idle before it is read. Clicking the
		// positive button sends command 7 with param 1.
		NativeLib.show_alert("Title", "Text", 7, "Cancel", "OK", null);
		Launch.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.idle();
		assertArrayEquals(new Object[] { 7, 1, null }, ShadowNativeLib.await("sendCommand").args);
	}

	@Test
	public void theEndOfAFullscreenVideoIsReported() throws InterruptedException {
		// The viewer is expected to start for result with request code 0. onActivityResult turns
		// that code into the video command 9 with param 0, whatever the result code.
		NativeLib.play_fullscreen_video("intro.mp4", 9);
		Launch.idle();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(0, started.requestCode);
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		assertEquals("file:///android_asset/intro.mp4", started.intent.getDataString());
		shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Object[] { 9, 0, null }, ShadowNativeLib.await("sendCommand").args);
	}

	@Test
	public void theOrientationSetInBootstrapIsApplied() throws InterruptedException {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		// force_orientation is read right after bootstrap in onCreate, so only an activity started
		// afterwards is in landscape. The finally resets the static flag so later tests start in
		// portrait.
		NativeLib.force_orientation(true);
		try {
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, Launch.start(MainActivity.class).get().getRequestedOrientation());
		} finally {
			NativeLib.force_orientation(false);
		}
	}

	@Test
	public void aFullscreenAdReportsItsCloseAndBannersAreLogged() throws InterruptedException {
		// With no ad network, showFullScreen sends its command back at once. Each of the four
		// calls logs exactly one line under the activity's tag.
		NativeLib.showFullScreen(4);
		NativeLib.show_banner();
		NativeLib.hide_banner();
		NativeLib.preloadFullScreen();
		Launch.idle();
		assertArrayEquals(new Object[] { 4, 0, null }, ShadowNativeLib.await("sendCommand").args);
		assertEquals(4, ShadowLog.getLogsForTag("MainActivity").size());
	}

	@Test
	public void statsAreLogged() {
		NativeLib.stats_pageview("menu");
		NativeLib.stats_log_event("level_up");
		Launch.idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainActivity");
		assertEquals("statsReportPageView: menu", logs.get(0).msg);
		assertEquals("statsReportLogEvent: level_up", logs.get(1).msg);
	}

	@Test
	public void closeFinishesTheActivityAndEndsTheProcess() {
		final List<Integer> exits = new ArrayList<Integer>();
		// This manager lets every other check pass but records and refuses any exit, so
		// close_app's exit status can be read without ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit refused in the test");
			}
		});
		try {
			// The refused exit may surface as a SecurityException, either here or while the looper
			// runs posted work. It is swallowed so the finish and the recorded status can still be
			// asserted.
			NativeLib.close_app();
			Launch.idle();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(activity.isFinishing());
		assertEquals("[0]", exits.toString());
	}
}
