package es.no2.shinobit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher activity: it hands itself, its assets and its layout to NativeLib, starts the
 * engine and passes the GL view's frames, touches, keys, sensor readings and lifecycle on to it.
 * A game subclasses it to add the public methods that call_custom_method_* look up.
 */
public class MainActivity extends Activity implements GLSurfaceView.Renderer, SensorEventListener, View.OnTouchListener {

	private static final String TAG = "MainActivity";

	public Handler mHandler;
	private GLSurfaceView mGLView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler(Looper.getMainLooper());
		NativeLib.app = this;
		NativeLib.assetManager = getAssets();
		NativeLib.absoluteLayout = new RelativeLayout(this);
		mGLView = new GLSurfaceView(this);
		mGLView.setRenderer(this);
		mGLView.setOnTouchListener(this);
		NativeLib.absoluteLayout.addView(mGLView);
		setContentView(NativeLib.absoluteLayout);
		NativeLib.bootstrap();
		// bootstrap is where the engine calls force_orientation
		setRequestedOrientation(NativeLib.landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	public GLSurfaceView getGLView() {
		return mGLView;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		NativeLib.glContext = gl;
		NativeLib.init();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		NativeLib.resize(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		NativeLib.frame();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
		NativeLib.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
		NativeLib.onResume();
	}

	@Override
	protected void onDestroy() {
		NativeLib.onDestroy();
		super.onDestroy();
	}

	public boolean onTouch(View v, MotionEvent event) {
		final int count = event.getPointerCount();
		final int index = event.getActionIndex();
		final float x = event.getX(index);
		final float y = event.getY(index);
		final double time = event.getEventTime() / 1000.0;
		final int action = event.getActionMasked();
		mGLView.queueEvent(new Runnable() {
			public void run() {
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					NativeLib.touchBegan(count, x, y, time);
					break;
				case MotionEvent.ACTION_MOVE:
					NativeLib.touchMoved(count, x, y, time);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					NativeLib.touchEnded(count, x, y, time);
					break;
				case MotionEvent.ACTION_CANCEL:
					NativeLib.touchCancelled(count, x, y, time);
					break;
				}
			}
		});
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		sendKey(keyCode, event, true);
		return isEngineKey(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		sendKey(keyCode, event, false);
		return isEngineKey(keyCode) || super.onKeyUp(keyCode, event);
	}

	/**
	 * Back and menu belong to the engine alone; other keys also keep their default handling, such
	 * as the volume keys'.
	 */
	private static boolean isEngineKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU;
	}

	/**
	 * Back and menu reach the engine once, on key down; every other key on both down and up.
	 */
	private void sendKey(final int keyCode, KeyEvent event, final boolean down) {
		int unicode = event.getUnicodeChar();
		final String keyChar = unicode == 0 ? "" : String.valueOf((char) unicode);
		final int metaState = event.getMetaState();
		final double time = event.getEventTime() / 1000.0;
		final boolean hasScreenKeyboard = NativeLib.currentEditText != null;
		mGLView.queueEvent(new Runnable() {
			public void run() {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (down) {
						NativeLib.sendBackKey();
					}
				}
				else if (keyCode == KeyEvent.KEYCODE_MENU) {
					if (down) {
						NativeLib.sendMenuKey();
					}
				}
				else if (down) {
					NativeLib.sendKeyDown(keyCode, keyChar, metaState, time, hasScreenKeyboard);
				}
				else {
					NativeLib.sendKeyUp(keyCode, keyChar, metaState, time, hasScreenKeyboard);
				}
			}
		});
	}

	public void onSensorChanged(SensorEvent event) {
		final float x = event.values[0];
		final float y = event.values[1];
		final float z = event.values[2];
		mGLView.queueEvent(new Runnable() {
			public void run() {
				NativeLib.accelerometerEvent(x, y, z);
			}
		});
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void sendCommand(final int command, final int param) {
		mGLView.queueEvent(new Runnable() {
			public void run() {
				NativeLib.sendCommand(command, param, null);
			}
		});
	}

	/**
	 * The fullscreen video viewer, started with request code 0, has returned.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			sendCommand(NativeLib.mVideoCommand, 0);
		}
	}

	// Stand-ins: no ad network is part of this project, so each ad call is only logged.

	public void showBanner() {
		Log.v(TAG, "showBanner: no ad network");
	}

	public void hideBanner() {
		Log.v(TAG, "hideBanner: no ad network");
	}

	public void preloadFullScreen() {
		Log.v(TAG, "preloadFullScreen: no ad network");
	}

	/**
	 * The engine waits for the command that says the ad was closed; with no ad shown it comes at
	 * once.
	 */
	public void showFullScreen(int command) {
		Log.v(TAG, "showFullScreen: no ad network");
		sendCommand(command, 0);
	}

	// Stand-ins: no analytics service is part of this project, so each report is only logged.

	public void statsReportPageView(String page) {
		Log.v(TAG, "statsReportPageView: " + page);
	}

	public void statsReportLogEvent(String event) {
		Log.v(TAG, "statsReportLogEvent: " + event);
	}
}
