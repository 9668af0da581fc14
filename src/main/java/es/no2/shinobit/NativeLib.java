/*
 * Bridges a game engine in the native library "nativesrc" with Android: native methods carry
 * lifecycle, frame, touch, key, text-field and HTTP-response events into native code, and static
 * helpers cover audio, textures, text rendering, preferences, files, dialogs, an on-screen edit
 * box, reflection calls on the activity and Volley requests. All state is static and shared, and
 * app, glContext, assetManager and absoluteLayout must be assigned before the helpers that read
 * them run. basePath switches every file read between APK assets and a directory. View work is
 * posted through app.mHandler, while values headed for native code are queued through
 * app.getGLView().queueEvent. onPause, onResume and onDestroy do their Java-side work first and
 * then call the matching native method.
 */
package es.no2.shinobit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.BatteryManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class NativeLib {

	private static final String TAG = "NativeLib";

	static {
		// Runs once, when the class is initialized, so the library is bound before any native
		// method below can be called; if it cannot be loaded, class initialization fails with an
		// UnsatisfiedLinkError.
		System.loadLibrary("nativesrc");
	}

	/**
	 * Entry points implemented in native code; pause, resume and destroy are called by onPause,
	 * onResume and onDestroy below after the Java-side audio, sensor and battery work is done.
	 */
	public native static void pause();

	public native static void resume();

	public native static void destroy();

	public native static void init();

	public native static void bootstrap();

	public native static void frame();

	public native static void resize(int width, int height);

	public native static void touchBegan(int touchCount, float x, float y, double timestamp);

	public native static void touchMoved(int touchCount, float x, float y, double timestamp);

	public native static void touchEnded(int touchCount, float x, float y, double timestamp);

	public native static void touchCancelled(int touchCount, float x, float y, double timestamp);

	public native static void accelerometerEvent(float x, float y, float z);

	public native static void sendCommand(int command, int param, String stringParam);

	public native static void sendKeyDown(int keyCode, String keyChar, int metaState, double timestamp, boolean hasScreenKeyboard);

	public native static void sendKeyUp(int keyCode, String keyChar, int metaState, double timestamp, boolean hasScreenKeyboard);

	public native static void syncTextFieldText(String newText);

	public native static void notificationPost(String name, String UUID);

	/**
	 * Private on purpose: it is reached only through nativeDeliverResponse_sync, and requestTag is
	 * the ptr value that was passed to makeRequest for the same request.
	 */
	private native static void nativeDeliverResponse(long requestTag, int code, byte[] data, String[] k, String[] v);

	public native static void sendMenuKey();
	
	public native static void sendBackKey();
	
	public native static void returnTextField(boolean send_return_event);

	/**
	 * Added by font_register_with_id to the caller's id, so ids 1 to 5 are stored under 11 to 15,
	 * the range isCustomFont accepts; for example, registering id 2 stores the typeface under key
	 * 12.
	 */
	private static final int CUSTOM_FONT_OFFSET = 10;

	/**
	 * Releases the music player and sound pool, drops cached typefaces and the battery receiver,
	 * then tells native code last. mSoundPoolMap is left as it is; a later play_sound or
	 * preload_sound sees the null pool and init_pool replaces the map.
	 */
	public static void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}

		if (mTypefacesMap != null) {
			mTypefacesMap.clear();
		}
		stop_battery_monitoring();
		destroy();
	}

	/**
	 * Pauses music without releasing it, so onResume can start the same player again. The
	 * accelerometer listener is removed only while one is registered, and native pause runs after
	 * both.
	 */
	public static void onPause() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.pause();
			} catch (Exception e) {
				Log.v(TAG, "play_music:fail: " + e);
			}
		}
		if (mAccelerometer != null && mSensorManager != null) {
			mSensorManager.unregisterListener(app);
		}
		pause();
	}

	/**
	 * Restarts music only when a player still exists; after stop_music the field is null and
	 * nothing resumes. The accelerometer listener is put back with the same delay used by
	 * start_accelerometer.
	 */
	public static void onResume() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.start();
			} catch (Exception e) {
				Log.v(TAG, "play_music:fail: " + e);
			}
		}
		if (mAccelerometer != null && mSensorManager != null) {
			mSensorManager.registerListener(app, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		resume();
	}

	/**
	 * mSensorManager is non-null only between start_accelerometer and stop_accelerometer, and
	 * mAccelerometer stays null on devices without that sensor; app is the listener, so readings
	 * go to the activity.
	 */
	static SensorManager mSensorManager;
	static Sensor mAccelerometer;

	/**
	 * Replaces both fields on every call and registers app only when the device reports an
	 * accelerometer.
	 */
	public static void start_accelerometer() {
		mSensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (mAccelerometer != null) {
			mSensorManager.registerListener(app, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * Unregisters app from every sensor and clears both fields, so onPause and onResume stop
	 * touching the sensor.
	 */
	public static void stop_accelerometer() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(app);
			mSensorManager = null;
			mAccelerometer = null;
		}
	}
	
	/**
	 * Filled by the receiver on each battery broadcast. batteryLevel stays -1 until a broadcast
	 * carries a usable level and scale, while temperature and voltage read 0 before the first
	 * broadcast and -1 when a broadcast lacks them.
	 */
	static BroadcastReceiver batteryLevelReceiver;
	static float batteryLevel=-1;
	static int batteryStatus=BatteryManager.BATTERY_STATUS_UNKNOWN;
	static int batteryTemperature;
	static int batteryVoltage;
	static int batteryHealth=BatteryManager.BATTERY_HEALTH_UNKNOWN;
	
	/**
	 * Stops any earlier receiver first, so repeated calls never leave two receivers registered.
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so the fields are usually filled right after
	 * registration.
	 */
	public static void start_battery_monitoring () {
		stop_battery_monitoring();
		batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
				batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
				batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				// Guards the division and the scale; for example, level 45 and scale 100 give
				// 0.45, and a broadcast missing either keeps the previous fraction.
				if (level >= 0 && scale > 0) {
					batteryLevel = (float) level / scale;
				}

				Log.v(TAG, "Battery status:"+batteryStatus+" Level:" + batteryLevel+" Temperature:" + batteryTemperature+" Voltage:" + batteryVoltage+" Health:"+batteryHealth);
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		app.registerReceiver(batteryLevelReceiver, filter);
	}
	
	public static void stop_battery_monitoring() {
		if (batteryLevelReceiver != null) {
			app.unregisterReceiver(batteryLevelReceiver);
			batteryLevelReceiver = null;
		}
	}
	
	public static float get_battery_level () {
		return batteryLevel;
	}
	
	public static int get_battery_status () {
		return batteryStatus;
	}
	
	public static int get_battery_temperature () {
		return batteryTemperature;
	}
	
	public static int get_battery_voltage () {
		return batteryVoltage;
	}
	
	public static int get_battery_health () {
		return batteryHealth;
	}

	/**
	 * Every helper that posts to mHandler, reads preferences, or queues work on getGLView
	 * dereferences this, so it has to be assigned before any of them runs.
	 */
	public static MainActivity app;
	/**
	 * Used by every texture method to generate, bind and upload textures, so those methods have to
	 * run where this GL context is current.
	 */
	public static GL10 glContext;
	/**
	 * At most one edit box exists at a time: create_editbox removes the previous one, and
	 * hide_editbox clears the field inside its posted task.
	 */
	static EditText currentEditText;
	/**
	 * Only stored by force_orientation in this class.
	 */
	public static boolean landscape;
	/**
	 * Created lazily by getRequestQueue and shared by makeRequest and cancelRequest.
	 */
	static private RequestQueue mRequestQueue;

	/**
	 * A single player reused across play_music calls; it is null after stop_music or onDestroy,
	 * and play_music then creates a new one.
	 */
	public static MediaPlayer mediaPlayer;
	static boolean loop;

	/**
	 * Created together by init_pool; the map goes from the name passed to play_sound or
	 * preload_sound to the id SoundPool returned for it.
	 */
	public static SoundPool mSoundPool;
	public static HashMap<String, Integer> mSoundPoolMap;
	public static AssetManager assetManager;
	public static RelativeLayout absoluteLayout;
	public static HashMap<Integer, Typeface> mTypefacesMap;
	/**
	 * Null means every loader reads from APK assets through assetManager; otherwise it is a
	 * directory that normalizeFileName puts in front of relative names.
	 */
	public static String basePath = null;
	/**
	 * Added to standard font ids to build the typeface cache key, so bold and regular versions are
	 * cached apart; for example, font 3 bold uses key 67 and font 3 regular uses key 3.
	 */
	private static final int IS_BOLD = 0x40;

	public static int mVideoCommand;

	/**
	 * soundVolume scales every play_sound call; musicVolume is pushed to the player only inside
	 * setMusicVolume.
	 */
	public static float musicVolume = 1;
	public static float soundVolume = 1;

	/**
	 * Reuses one player for every track. In asset mode the asset is opened as a file descriptor
	 * range, otherwise as a path from normalizeFileName; prepare blocks until the track is ready.
	 * Any failure is logged and leaves the music silent.
	 */
	public static void play_music(String path, boolean loop) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		try {
			// Returns a player from any earlier state to idle, which setDataSource requires when
			// switching tracks.
			mediaPlayer.reset();
			if (basePath == null) {
				AssetFileDescriptor afd = assetManager.openFd(path);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player has been given the descriptor's range by now, so the asset descriptor
				// is closed here.
				afd.close();
			}
			else {
				mediaPlayer.setDataSource(normalizeFileName(path));
			}
			mediaPlayer.prepare();
			mediaPlayer.setLooping(loop);
			mediaPlayer.start();
		} catch (Exception e) {
			Log.v(TAG, "play_music:fail: " + e);
		}
	}

	/**
	 * Releases the player, so a later play_music builds a new one; if stop or release throws, the
	 * field keeps the old player.
	 */
	public static void stop_music() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs on the caller's thread, unlike the banner helpers; when no installed activity can view
	 * the URL, the exception is swallowed and nothing happens.
	 */
	public static void open_url(final String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			app.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Each banner and full-screen helper only posts the matching MainActivity call to mHandler and
	 * returns at once.
	 */
	public static void show_banner() {
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			public void run() {
				myapp.showBanner();

			}
		});
	}

	/**
	 * Posts finish followed by System.exit(0), so the process ends in that same task.
	 */
	public static void close_app() {
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			public void run() {
				myapp.finish();
				System.exit(0);
			}
		});
	}

	public static void preloadFullScreen() {
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			public void run() {
				myapp.preloadFullScreen();
			}
		});
	}

	public static void showFullScreen(final int command) {
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			public void run() {
				myapp.showFullScreen(command);
			}
		});
	}

	public static void hide_banner() {
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			public void run() {
				myapp.hideBanner();
			}
		});
	}

	/**
	 * Posts showBanner, the same call show_banner makes.
	 */
	public static void refresh_banner() {
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			public void run() {
				myapp.showBanner();
			}
		});
	}

	/**
	 * Reads the activity's own preferences; a missing key and any exception both give 0, so a
	 * stored 0 cannot be told apart from no value.
	 */
	public static int load_value(String key) {
		try {
			SharedPreferences settings = app.getPreferences(Context.MODE_PRIVATE);
			return settings.getInt(key, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * commit writes synchronously; its result and any exception are ignored.
	 */
	public static void save_value(String key, int value) {
		try {
			SharedPreferences settings = app.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key, value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null both for a missing key and on any exception.
	 */
	public static String load_string_value(String key) {
		try {
			SharedPreferences settings = app.getPreferences(Context.MODE_PRIVATE);
			return settings.getString(key, null);
		} catch (Exception e) {
			return null;
		}
	}

	public static void save_string_value(String key, String value) {
		try {
			SharedPreferences settings = app.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			editor.commit();
		} catch (Exception e) {
		}

	}

	/**
	 * Does nothing before the pool exists; otherwise unloads the sample and drops the name, so the
	 * next play_sound for it loads it again.
	 */
	public static void unload_sound(String name) {
		if (mSoundPool == null) {
			return;
		}
		if (mSoundPoolMap.containsKey(name)) {
			int id = mSoundPoolMap.get(name);
			mSoundPool.unload(id);
			mSoundPoolMap.remove(name);
		}
	}

	/**
	 * Upper limit on sounds SoundPool plays at the same time.
	 */
	static final int MAX_STREAMS = 4;

	/**
	 * Below Lollipop the older constructor on the music stream is used; from Lollipop on, the
	 * builder with game usage. Both paths make a new empty name map, so ids loaded before are
	 * forgotten.
	 */
	@SuppressWarnings("deprecation")
	public static void init_pool() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		}
		else {
			AudioAttributes attr = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_GAME).build();
			mSoundPool = new SoundPool.Builder().setAudioAttributes(attr).setMaxStreams(MAX_STREAMS).build();
		}
		mSoundPoolMap = new HashMap<String, Integer>();
	}

	/**
	 * Lazily creates the pool and loads the sample on first use. A volume of 0 returns before any
	 * of that, and a failed load leaves no map entry, so soundID is null and nothing plays.
	 */
	public static void play_sound(String name, float volume) {
		if (volume == 0) {
			return;
		}
		if (mSoundPool == null) {
			init_pool();
		}

		if (!mSoundPoolMap.containsKey(name)) {
			preload_sound(name);
		}
		Integer soundID = mSoundPoolMap.get(name);
		if (soundID == null) {
			return;
		}
		// Both channels get volume times soundVolume, for example 0.5 times 0.8 gives 0.4;
		// priority 0, no repeat, normal rate 1.
		mSoundPool.play(soundID, volume * soundVolume, volume * soundVolume, 0, 0, 1);
	}

	/**
	 * SoundPool loads in the background, so calling this ahead of time gives the sample time to be
	 * ready before the first play_sound. A failed load stores nothing, so later calls try again.
	 */
	public static void preload_sound(String name) {
		if (mSoundPool == null) {
			init_pool();
		}

		if (!mSoundPoolMap.containsKey(name)) {
			try {
				int soundID;
				if (basePath == null) {
					AssetFileDescriptor afd = assetManager.openFd(name);
					soundID = mSoundPool.load(afd, 1);
					afd.close();
				}
				else {
					soundID = mSoundPool.load(normalizeFileName(name), 1);
				}
				mSoundPoolMap.put(name, soundID);
			} catch (Exception e) {
				Log.v(TAG, "preload_sound:fail: " + e);
			}
		}
	}

	/**
	 * Applies the volume to both channels of the current player, if one exists.
	 */
	public static void setMusicVolume(float volume) {
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume, volume);
		}
		musicVolume = volume;
	}
	
	public static float getMusicVolume () {
		return musicVolume;
	}

	public static void setSoundVolume(float volume) {
		soundVolume = volume;
	}

	public static float getSoundVolume () {
		return soundVolume;
	}

	/**
	 * Decodes encoded image bytes, pads the image to power-of-two sides, uploads it as a GL
	 * texture and returns its id with both sizes. For example, a 100x60 image gives a 128x64
	 * texture with content 100x60, so the used area is 100/128 by 60/128 in texture coordinates. A
	 * failed decode leaves texture null; the exception is caught and null is returned.
	 */
	public static TextureDesc create_texture_from_buffer(byte[] buffer) {
		try {
			Bitmap texture = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			int w = texture.getWidth();
			int h = texture.getHeight();
			int new_w = power_of_two(w);
			int new_h = power_of_two(h);

			// The image is drawn at the top-left of a new ARGB_8888 bitmap, whose extra right and
			// bottom area stays transparent.
			if (new_w != w || new_h != h) {
				Bitmap temp_texture = Bitmap.createBitmap(new_w, new_h, Config.ARGB_8888);
				Canvas canvas = new Canvas(temp_texture);
				canvas.drawBitmap(texture, 0, 0, new Paint());
				texture.recycle();
				texture = temp_texture;
			}

			int[] textureIDs = new int[1];
			glContext.glGenTextures(1, textureIDs, 0);
			int textureID = textureIDs[0];

			glContext.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			// Only level 0 is uploaded and no mipmaps are made, so the minification filter has to
			// be a non-mipmap one like GL_LINEAR for the texture to be usable; clamping keeps edge
			// sampling from wrapping to the opposite side.
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);
			// GL keeps its own copy of the pixels after texImage2D, so the bitmap's memory can be
			// freed here.
			texture.recycle();

			TextureDesc result = new TextureDesc();
			result.name = textureID;
			result.textureWidth = new_w;
			result.textureHeight = new_h;
			result.contentWidth = w;
			result.contentHeight = h;
			return result;
		} catch (Exception e) {
			Log.v(TAG, "load_texture:fail: " + e);
			return null;
		}
	}

	/**
	 * Same upload path as create_texture_from_buffer, but the image is read through openFile. A
	 * leading slash is removed first, so the name is always resolved inside assets or basePath,
	 * never as an absolute path.
	 */
	public static TextureDesc load_texture(String fileName) {
		try {
			// If it starts with '/' we strip it
			if (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}
			InputStream is = openFile(fileName);

			Bitmap texture = BitmapFactory.decodeStream(is);
			is.close();
			int w = texture.getWidth();
			int h = texture.getHeight();
			int new_w = power_of_two(w);
			int new_h = power_of_two(h);

			if (new_w != w || new_h != h) {
				Bitmap temp_texture = Bitmap.createBitmap(new_w, new_h, Config.ARGB_8888);
				Canvas canvas = new Canvas(temp_texture);
				canvas.drawBitmap(texture, 0, 0, new Paint());
				texture.recycle();
				texture = temp_texture;
			}

			int[] textureIDs = new int[1];
			glContext.glGenTextures(1, textureIDs, 0);
			int textureID = textureIDs[0];

			glContext.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);
			texture.recycle();

			TextureDesc result = new TextureDesc();
			result.name = textureID;
			result.textureWidth = new_w;
			result.textureHeight = new_h;
			result.contentWidth = w;
			result.contentHeight = h;
			return result;
		} catch (Exception e) {
			Log.v(TAG, "load_texture:fail: " + e);
			return null;
		}
	}

	/**
	 * max is applied before min, so when min is larger than max the result is min; for example
	 * clamp(5, 0, 3) gives 3.
	 */
	public static float clamp(float v, float min, float max) {
		float result = v;
		if (v > max) {
			result = max;
		}

		if (result < min) {
			result = min;
		}
		return result;
	}

	/**
	 * Smallest power of two that is at least x: 100 gives 128, 128 stays 128, and any x of 1 or
	 * less gives 1.
	 */
	public static int power_of_two(int x) {
		int p = 1;
		while (p < x) {
			p *= 2;
		}
		return p;
	}

	/**
	 * Two- or three-letter language code of the default locale, such as "en", without the country.
	 */
	public static String get_current_language() {
		return Locale.getDefault().getLanguage();
	}

	public static String get_documents_path() {
		return app.getFilesDir().getAbsolutePath();
	}

	public static String get_cache_path() {
		return app.getCacheDir().getAbsolutePath();
	}

	public static boolean is_tablet_device() {
		// Screen diagonal in inches of at least 6 counts as a tablet
		try {
			DisplayMetrics dm = app.getResources().getDisplayMetrics();
			// Pixels divided by dots per inch give inches per side; for example, 1080x1920 at 420
			// dpi is about 2.57 by 4.57 inches, a diagonal of about 5.25, so it is not a tablet.
			float screenWidth = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
			return size >= 6;
		}
		 catch (Throwable t) {
			Log.v(TAG, "Failed to compute screen size", t);
			return false;
		}
	}

	/**
	 * Builds the dialog in a task posted to mHandler. Each button reports its choice through
	 * myapp.sendCommand with the same command and a number: 0 for cancel, 1 for button1, 2 for
	 * button2. button1 and button2 are added only when non-null.
	 */
	public static void show_alert(final String title, final String text, final int command, final String cancel, final String button1, final String button2) {
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			public void run() {
				final AlertDialog.Builder alertbox = new AlertDialog.Builder(myapp);
				alertbox.setTitle(title);
				alertbox.setMessage(text);
				// Without this, back or an outside touch could close the dialog without any
				// button, and no command would be sent.
				alertbox.setCancelable(false);
				alertbox.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						myapp.sendCommand(command, 0);
					}
				});

				if (button1 != null) {
					alertbox.setPositiveButton(button1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myapp.sendCommand(command, 1);
						}
					});
				}

				if (button2 != null) {
					alertbox.setNeutralButton(button2, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myapp.sendCommand(command, 2);
						}
					});
				}
				alertbox.show();
			}
		});
	}

	/**
	 * Reads the whole file into memory through openFile and returns null on any failure.
	 */
	public static String load_text_file(String fileName) {
		try {
			InputStream is = openFile(fileName);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			baos.close();
			is.close();
			// Decodes the bytes with the platform default charset.
			return baos.toString();
		} catch (Exception e) {
			Log.v(TAG, "load_text_file:fail: " + e);
			return null;
		}
	}
	
	/**
	 * Builds the path used by the filesystem loaders. A name starting with a slash is kept as it
	 * is; for example, with basePath "/data/res", "img/a.png" becomes "/data/res/img/a.png".
	 */
	public static String normalizeFileName (String fileName) {
		if (fileName.startsWith("/")) {
			// If it starts with slash we assume it's an absolute file path. Ignore the resource path
			return fileName;
		}
		if (basePath == null) {
            return fileName;
        }
		return basePath + "/" + fileName;
	}
	
	/**
	 * Picks the source from basePath: AssetManager when it is null, a FileInputStream on the
	 * normalized path otherwise. The caller owns the stream and must close it.
	 */
	public static InputStream openFile(String fileName) throws IOException {
        if (basePath == null) {
            return assetManager.open(fileName);
        }
        File file = new File(normalizeFileName(fileName));
        return new FileInputStream(file);
    }

	/**
	 * Reads the whole file into a byte array; it returns null on any failure, so an empty file
	 * (empty array) and a missing file (null) can be told apart.
	 */
	public static byte[] load_file(String fileName) {
		try {
			InputStream is = openFile(fileName);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			baos.close();
			is.close();
			return baos.toByteArray();
		} catch (Exception e) {
			Log.v(TAG, "load_file:fail: " + e);
			return null;
		}
	}

	/**
	 * Only logs and stores the flag in NativeLib.landscape.
	 */
	public static void force_orientation(boolean landscape) {
		if (landscape) {
			Log.v(TAG, "Forcing orientation: landscape");
			NativeLib.landscape = true;
		}
		else {
			Log.v(TAG, "Forcing orientation: portrait");
			NativeLib.landscape = false;
		}
	}

	public static String get_device_model() {
		return android.os.Build.MODEL;
	}

	/**
	 * Maps ids 1 to 5 to family names; every other id, including 0 and the custom range 11 to 15,
	 * gets "Arial".
	 */
	public static String getFontNameFromId(int font_id) {
		String fontName = "Arial";
		switch (font_id) {
		case 1:
			fontName = "Helvetica";
			break;
		case 2:
			fontName = "Lucida Console";
			break;
		case 3:
			fontName = "Times New Roman";
			break;
		case 4:
			fontName = "Arial";
			break;
		case 5:
			fontName = "Roboto Thin";
			break;
		}
		return fontName;
	}

	/**
	 * Ids 11 to 15 are those produced by font_register_with_id from ids 1 to 5 plus
	 * CUSTOM_FONT_OFFSET.
	 */
	public static boolean isCustomFont(int fontId) {
		return fontId >= 11 && fontId <= 15;
	}

	/**
	 * Custom ids return the registered typeface regardless of isBold; until one is registered, a
	 * fallback is built each call and not cached, so a later registration takes effect at once.
	 * Standard ids are cached under font_id plus IS_BOLD when bold.
	 */
	public static Typeface getTypeFace(int font_id, boolean isBold) {
		if (mTypefacesMap == null) {
			mTypefacesMap = new HashMap<Integer, Typeface>();
		}

		// Custom font already loaded with this id?
		if (isCustomFont(font_id)) {
			// For an unregistered custom id, getFontNameFromId returns "Arial", so the fallback is
			// that family in the requested style.
			if (mTypefacesMap.get(font_id) == null) {
				return Typeface.create(getFontNameFromId(font_id), isBold ? Typeface.BOLD : Typeface.NORMAL);
			}
			else {
				return mTypefacesMap.get(font_id);
			}
		}

		// Standard font
		int uniqueFontId = font_id + (isBold ? IS_BOLD : 0);

		// Standard fonts are created once per id and style; later calls return the cached object.
		if (mTypefacesMap.containsKey(uniqueFontId)) {
			return mTypefacesMap.get(uniqueFontId);
		}
		Typeface newFont = Typeface.create(getFontNameFromId(font_id), isBold ? Typeface.BOLD : Typeface.NORMAL);
		mTypefacesMap.put(uniqueFontId, newFont);
		return newFont;
	}
	
	/**
	 * Loads a typeface from assets or from the normalized path and stores it under the offset id.
	 * A new registration replaces an earlier one under the same id, and a failure is only logged.
	 */
	public static void font_register_with_id (int font_id, String fileName){
		 if (mTypefacesMap == null) {
			 mTypefacesMap = new HashMap<Integer, Typeface>();
	     }
	     font_id = font_id + CUSTOM_FONT_OFFSET;
	     try {
	    	if (basePath == null) {
				Typeface font = Typeface.createFromAsset(assetManager,fileName);
				mTypefacesMap.put(font_id, font);
	    	}
	    	else {
	    		Typeface font = Typeface.createFromFile(normalizeFileName(fileName));
				mTypefacesMap.put(font_id, font);
	    	}
		 }
		 catch ( Exception e ) {
			 Log.d(TAG, e.getMessage());
		 }
	}

	/**
	 * Renders one line of text into an alpha-only texture, stretched horizontally by charSpacing
	 * and vertically by lineSpacing; color has to come from whoever draws the texture.
	 */
	@Deprecated
	public static TextureDesc create_text_texture(String text, String font_name, boolean bold, float fontSize, float charSpacing, float lineSpacing, float maxWidth) {

		// Paint contains all the text to be painted on the surface
		Paint paint = new Paint();
		paint.setARGB(255, 255, 255, 255);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.create(font_name, bold ? Typeface.BOLD : Typeface.NORMAL));

		// Compute text metrics
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		// The box height is at least fontSize, so short glyphs like "ace" still get a full line.
		float text_height = bounds.height() > fontSize ? bounds.height() : fontSize;

		// One extra pixel on each axis; for example, a 50-pixel-wide text at charSpacing 1 gives w
		// 51, padded to 64.
		int w = (int) Math.ceil(bounds.width() * charSpacing) + 1;
		int h = (int) Math.ceil(text_height * lineSpacing) + 1;
		int new_w = power_of_two(w);
		int new_h = power_of_two(h);

		Bitmap texture = Bitmap.createBitmap(new_w, new_h, Config.ALPHA_8);
		Canvas canvas = new Canvas(texture);

		// Shifts by the scaled glyph-box offsets and pushes the text down by new_h minus h, so the
		// line sits at the bottom of the power-of-two bitmap.
		canvas.translate(-bounds.left * charSpacing, new_h - h - bounds.top * lineSpacing);
		canvas.scale(charSpacing, lineSpacing);
		canvas.drawText(text, 1, 1, paint);

		TextureDesc desc = new TextureDesc();
		int[] textures = new int[1];

		// create new texture
		glContext.glGenTextures(1, textures, 0);

		int textureID = textures[0];

		glContext.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);
		texture.recycle();

		desc.name = textureID;
		desc.textureWidth = new_w;
		desc.textureHeight = new_h;
		desc.contentWidth = bounds.width() * charSpacing;
		desc.contentHeight = text_height * lineSpacing;

		FontMetrics fm = paint.getFontMetrics();
		// baseLine is the baseline's position as a fraction of the font's full top-to-bottom
		// height.
		float totalHeight = -fm.top + fm.bottom;
		float baseLinePos = -fm.top;
		float baseLine = baseLinePos / totalHeight;
		desc.baseLine = baseLine;

		return desc;
	}

	/**
	 * Wraps text into lines within maxWidth, honoring num_lines and overflow_mode, draws them into
	 * an alpha-only bitmap with the chosen alignment, and uploads it as a texture. Text is
	 * rendered at fontSize times the larger scale for sharpness, and screenWidth and screenHeight
	 * divide that scale back out.
	 */
	public static TextureDesc create_text_texture2(String text, int font_id, boolean isBold, float fontSize, float maxWidth, int align, int overflow_mode, int num_lines, float widthScale, float heightScale,
			float lineHeightMargin) {
		// Uses the larger of the two scales for both axes; for example, widthScale 3 and
		// heightScale 2 render at scale 3.
		heightScale = heightScale > widthScale ? heightScale : widthScale;

		// Paint contains all the text to be painted on the surface
		Paint paint = new Paint();
		paint.setARGB(255, 255, 255, 255);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);

		paint.setTextSize(fontSize * heightScale);
		paint.setTypeface(getTypeFace(font_id, isBold));
		// Without a fixed width the texture width is taken from the widest line
		boolean autoWidth = maxWidth == 0;
		maxWidth = maxWidth * heightScale;
		// A zero width means no fixed width, so the wrap limit becomes GL_MAX_TEXTURE_SIZE and
		// lines break only at newlines or at that size.
		if (maxWidth == 0) {

			// If we don't have a fixed width in labels we set it to the maximum supported by GL_MAX_TEXTURE_SIZE
			int[] maxTextureSize = new int[1];
			glContext.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
			maxWidth = maxTextureSize[0];
		}
		// Compute text metrics
		Rect bounds = new Rect();
		// The space's bounds stand in for empty lines when aligning, and its width is the gap
		// added before each word after the first.
		paint.getTextBounds(" ", 0, " ".length(), bounds);
		float spaceWidth = paint.measureText(" ");

		Vector<String> lines = new Vector<String>();
		StringBuffer buffer = new StringBuffer();
		StringBuffer wordBuffer = new StringBuffer();
		int textLength = text.length();
		// Counts finished lines so lastLine can tell when the final permitted line is being
		// filled.
		int accumulatedLines = 0;

		// For each line
		for (int x = 0; x < textLength;) {
			// Example with num_lines 2: the first line has accumulatedLines 0 and is not last; the
			// second has 1 and is. num_lines 0 or less never marks a line as last.
			boolean lastLine = num_lines > 0 && accumulatedLines == num_lines - 1;

			// If we have line number restriction and we have already reached num_lines - 1, we append the last line without limiting the width

			// For each word
			float textWidth = 0;
			boolean firstWordInLine = true;
			while (x < textLength) {

				// Extract next word
				wordBuffer.setLength(0);
				// The scan stops at a space, a newline or the end, leaving x on that delimiter; a
				// delimiter at x gives an empty word.
				char c = text.charAt(x);
				int word_start = x;
				while (c != ' ' && c != '\n' && x < textLength) {
					wordBuffer.append(c);
					x++;
					if (x < textLength) {
						c = text.charAt(x);
					}
				}

				// If the first word in the line doesn't fit completely, we break it into characters
				float wordWidth = paint.measureText(wordBuffer.toString());

				if ((firstWordInLine && textWidth + wordWidth > maxWidth) && !lastLine) {
					wordWidth = paint.measureText(wordBuffer.toString());
					// x moves back once for the overshoot and once for each dropped character, so
					// it ends on the last kept character and the x++ after the word moves it to
					// the first dropped one, where the next line resumes. At least one character
					// is always kept, even when it is wider than maxWidth.
					x--;
					while (wordWidth > maxWidth && wordBuffer.length() > 1) {
						wordBuffer.deleteCharAt(wordBuffer.length() - 1);
						wordWidth = paint.measureText(wordBuffer.toString());
						x--;
					}
				}

				// Add word to the line buffer only if the current word fits in the line or we have only one word
				if ((firstWordInLine && lastLine && textWidth + wordWidth > maxWidth) || (!firstWordInLine && textWidth + wordWidth + spaceWidth > maxWidth)) {
					// On the last line, overflow_mode 0 appends the whole word even past maxWidth,
					// and mode 2 appends it and then shortens the line with an ellipsis. Any other
					// mode, or a later word on an earlier line, ends the line without the word.
					if (lastLine && overflow_mode == 0) {// The whole word is appended
						if (!firstWordInLine) {
							buffer.append(' ');
							buffer.append(wordBuffer);
						}
						else {
							buffer.append(wordBuffer);
						}

						lines.add(buffer.toString());
						accumulatedLines++;
						buffer.setLength(0);
					}
					else if (lastLine && overflow_mode == 2) {
						if (!firstWordInLine) {
							buffer.append(' ');
							buffer.append(wordBuffer);
						}
						else {
							buffer.append(wordBuffer);
						}

						buffer.append("...");
						float measured = paint.measureText(buffer.toString());
						while (measured > maxWidth && buffer.length() > 3) {
							// Removes the character just before the three dots until the line fits
							// or only the dots remain; for example, "Hello world..." becomes
							// "Hello worl..." and so on.
							buffer.delete(buffer.length() - 4, buffer.length() - 3);
							measured = paint.measureText(buffer.toString());
						}
						lines.add(buffer.toString());
						accumulatedLines++;
						buffer.setLength(0);
					}
					else {
						lines.add(buffer.toString());
						accumulatedLines++;
						buffer.setLength(0);
						// The word that did not fit is not consumed; x goes back to its start so
						// it begins the next line.
						x = word_start;
					}
					break;
				}

				// An empty word after the first one is skipped, so runs of spaces collapse; for
				// example, "a  b" is laid out as "a b".
				if (wordWidth > 0 || firstWordInLine) {
					if (!firstWordInLine) {
						buffer.append(' ');
						buffer.append(wordBuffer);
						wordWidth = wordWidth + spaceWidth;
					}
					else {
						buffer.append(wordBuffer);
					}
				}
				textWidth += wordWidth;
				firstWordInLine = false;

				// A newline ends the line and is skipped; two newlines in a row produce an empty
				// line, for example "a\n\nb" gives "a", "" and "b".
				if (x < textLength && text.charAt(x) == '\n') {
					lines.add(buffer.toString());
					accumulatedLines++;
					buffer.setLength(0);
					x++;
					break;
				}
				x++;
			}
			// After the final permitted line, any remaining text is not laid out.
			if (lastLine) {
				break;
			}
		}

		// Keeps the last line when the text does not end with a newline.
		if (buffer.length() > 0) {
			lines.add(buffer.toString());
			buffer.setLength(0);
		}

		float text_height = 0;
		if (autoWidth) {
			maxWidth = 0;
			for (int x = 0; x < lines.size(); x++) {
				String currentLine = lines.elementAt(x);
				float length = paint.measureText(currentLine);

				if (length > maxWidth) {
					maxWidth = length;
				}
			}
		}

		FontMetrics fm = paint.getFontMetrics();
		// fm.top is negative, so this is the font's full line height plus leading.
		float lineHeight = -fm.top + fm.bottom + fm.leading;
		// The first line takes a full lineHeight and each further one lineHeight times
		// lineHeightMargin; for example, 3 lines at 30 with margin 1.2 give 30 + 2 * 36 = 102,
		// plus 1 is 103.
		text_height = lineHeight + (lines.size() - 1) * lineHeight * lineHeightMargin;
		text_height += 1;
		// A negative lineHeightMargin can drive the height below zero; it is held at 0.
		if (text_height < 0) {
			text_height = 0;
		}

		// Two extra pixels leave a one-pixel border around the text, matching the start of 1 for
		// both xPos and y; for example, a height of 103 gives h 105 and a 128-pixel texture.
		int w = (int) Math.ceil(maxWidth) + 2;
		int h = (int) Math.ceil(text_height) + 2;
		int new_w = power_of_two(w);
		int new_h = power_of_two(h);
		Bitmap texture = Bitmap.createBitmap(new_w, new_h, Config.ALPHA_8);
		Canvas canvas = new Canvas(texture);

		Rect lineBounds = new Rect();
		float y = 1f;
		for (int x = 0; x < lines.size(); x++) {
			String currentLine = lines.elementAt(x);
			paint.getTextBounds(currentLine, 0, currentLine.length(), lineBounds);

			// An empty line has no glyph bounds, so the space's bounds are used for the alignment
			// math.
			if (currentLine.length() == 0) {
				lineBounds.set(bounds);
			}
			float xPos = 1f;
			// align 1 centers and 2 right-aligns, and any other value stays left; for example,
			// maxWidth 200 and a 120-wide line give x 41 when centered and 81 when right-aligned.
			if (align == 1) {
				xPos = clamp((maxWidth - lineBounds.width()) / 2f, 0, maxWidth) + 1;
			}
			else if (align == 2) {
				xPos = clamp((maxWidth - lineBounds.width()), 0, maxWidth) + 1;
			}

			// Drawing at y minus fm.top puts the top of the font's line box at y.
			canvas.drawText(currentLine, xPos, y - fm.top, paint);
			y = y + lineHeight * lineHeightMargin;
		}

		TextureDesc desc = new TextureDesc();
		int[] textures = new int[1];

		// create new texture
		glContext.glGenTextures(1, textures, 0);
		int textureID = textures[0];

		glContext.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);

		texture.recycle();

		desc.name = textureID;
		desc.textureWidth = new_w;
		desc.textureHeight = new_h;
		// Content size here is the padded, rounded-up w and h, not the raw text size as in the
		// image loaders.
		desc.contentWidth = w;
		desc.contentHeight = h;

		// Divides the render scale back out; for example, a content width of 202 at scale 2 gives
		// 101.
		desc.screenWidth = desc.contentWidth / heightScale;
		desc.screenHeight = desc.contentHeight / heightScale;
		// Multi-line textures report a fixed 0.5; a single line reports the baseline's fraction of
		// lineHeight.
		if (lines.size() > 1) {
			desc.baseLine = 0.5f;
		}
		else {
			float baseLinePos = -fm.top;
			float baseLine = baseLinePos / lineHeight;
			desc.baseLine = baseLine;
		}

		return desc;
	}

	/**
	 * name is the GL texture id; textureWidth and textureHeight are the power-of-two sizes, and
	 * contentWidth and contentHeight the used area inside them. baseLine is set only by the text
	 * methods, and screenWidth and screenHeight only by create_text_texture2; elsewhere they stay
	 * 0.
	 */
	public static class TextureDesc {
		public int name;
		public float textureWidth;
		public float textureHeight;
		public float contentWidth;
		public float contentHeight;
		public float baseLine;

		public float screenWidth; // Screen dimensions (independent of scale factor)
		public float screenHeight; // Screen dimensions (independent of scale factor)
	}

	/**
	 * Builds a one-line EditText in a task posted to mHandler and places it with left and top
	 * margins in absoluteLayout at pixel size. Pressing the editor action calls
	 * returnTextField(true), and each edit sends the full text through syncTextFieldText; both are
	 * queued through app.getGLView().
	 */
	public static void create_editbox(final float x, final float y, final float w, final float h, final float fontSize, final float cr, final float cg, final float cb, final float ca, final String text,
			final int fontId, final float opacity, final boolean bold) {
		app.mHandler.post(new Runnable() {
			public void run() {
				// Hide previous editbox first
				if (currentEditText != null) {
					// Removing the previous box keeps the one-box rule that currentEditText relies
					// on.
					absoluteLayout.removeView(currentEditText);
					currentEditText = null;
				}

				currentEditText = new EditText(app);
				currentEditText.setBackgroundColor(Color.TRANSPARENT);
				// Color parts are fractions scaled to 0..255 with ca as alpha; for example, ca 1,
				// cr 1, cg 0, cb 0 gives opaque red.
				currentEditText.setTextColor(Color.argb((int) (255 * ca), (int) (255 * cr), (int) (255 * cg), (int) (255 * cb)));

				if (text != null) {
					currentEditText.setText(text);
				}

				currentEditText.setMaxLines(1);
				currentEditText.setSingleLine();
				currentEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				currentEditText.setTypeface(getTypeFace(fontId, bold));
				currentEditText.setPadding(0, 0, 0, 0);

				// A zero-length AlphaAnimation with fill-after holds the whole view at this
				// opacity; at 1 no animation is set.
				if (opacity != 1) {
					AlphaAnimation alpha = new AlphaAnimation(opacity, opacity);
					alpha.setDuration(0); // Make animation instant
					alpha.setFillAfter(true); // Tell it to persist after the animation ends
					currentEditText.startAnimation(alpha);
				}

				// Add it to RelativeLayout group
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) w, (int) h);
				params.leftMargin = (int) x;
				params.topMargin = (int) y;
				absoluteLayout.addView(currentEditText, params);

				// Setup enter key handler
				currentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						app.getGLView().queueEvent(new Runnable() {
							public void run() {
								returnTextField(true);
							}
						});
						// Returning false leaves the editor's own handling of the action in place.
						return false;
					}
				});

				// Sync text changes
				currentEditText.addTextChangedListener(new TextWatcher() {

					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// The field is checked because hide_editbox can clear it while this
						// listener's view still exists.
						if (currentEditText != null) {
							final String newText = currentEditText.getText().toString();
							app.getGLView().queueEvent(new Runnable() {
								public void run() {
									syncTextFieldText(newText);
								}
							});
						}
					}

					public void afterTextChanged(Editable s) {
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
				});

				// Give text focus and show keyboard
				currentEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_FORCED keeps the soft keyboard up for the box that just took focus.
				imm.showSoftInput(currentEditText, InputMethodManager.SHOW_FORCED);
			}
		});
	}

	/**
	 * Moves and resizes the current box in a task posted to mHandler; coordinates are truncated to
	 * whole pixels.
	 */
	public static void sync_editbox(final float x, final float y, final float w, final float h, final float opacity) {
		if (currentEditText != null) {
			app.mHandler.post(new Runnable() {
				public void run() {
					// Checked again inside the task, because a hide_editbox task posted earlier
					// may have cleared the field before this one runs.
					if (currentEditText != null) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentEditText.getLayoutParams();
						layoutParams.leftMargin = (int) x;
						layoutParams.topMargin = (int) y;
						layoutParams.width = (int) w;
						layoutParams.height = (int) h;
						currentEditText.setLayoutParams(layoutParams);
					}
				}
			});

		}
	}

	public static void hide_editbox() {
		Log.v(TAG, "hide editbox");
		// The field is read and cleared in the posted task, after any create_editbox posted before
		// this call has run, so the box hidden is the latest one.
		app.mHandler.post(new Runnable() {
			public void run() {
				final EditText et = currentEditText;
				currentEditText = null;
				if (et != null) {
					Log.v(TAG, "Hiding textfield");
					InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden and focus cleared before the view leaves the layout.
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					et.clearFocus();
					et.setVisibility(View.GONE);
					absoluteLayout.removeView(et);
				}
			}
		});
	}

	/**
	 * Both stats helpers only forward to MainActivity through mHandler.
	 */
	public static void stats_pageview(final String page) {
		app.mHandler.post(new Runnable() {
			public void run() {
				app.statsReportPageView(page);
			}
		});
	}

	public static void stats_log_event(final String event) {
		app.mHandler.post(new Runnable() {
			public void run() {
				app.statsReportLogEvent(event);
			}
		});
	}

	/**
	 * Despite the name, the source goes through openFile, so with basePath set it copies from that
	 * directory. Missing parent directories are created, and an existing target is overwritten.
	 * Any failure returns false; a target with no parent makes new File(null) throw, which is
	 * caught the same way.
	 */
	public static boolean copy_file_from_assets(String from, String to) {
		try {
			File out = new File(to);
			File parent = new File(out.getParent());
			if (!parent.exists()) {
				parent.mkdirs();
			}

			InputStream in = openFile(from);
			FileOutputStream outputStream = new FileOutputStream(out);

			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				outputStream.write(buf, 0, len);
			}
			outputStream.close();
			in.close();
			return true;
		} catch (Exception e) {
			Log.d(TAG, "copy_file_from_assets:fail: " + e);
			return false;
		}
	}

	/**
	 * A resource counts as present only if openFile can open it; any exception means false.
	 */
	public static boolean resource_exists(String fileName) {
		try {
			InputStream is = openFile(fileName);
			is.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Looks up a public no-argument method of that name on the activity's class in a task posted
	 * to mHandler and calls it. A missing method and every invocation error are ignored silently.
	 */
	public static void call_custom_method_void(final String methodname) {
		app.mHandler.post(new Runnable() {
			public void run() {
				Method method = null;
				try {
					Class<?>[] parameterTypes = new Class<?>[0];
					method = app.getClass().getMethod(methodname, parameterTypes);
				} catch (SecurityException e) {
				} catch (NoSuchMethodException e) {
				}

				if (method != null) {
					try {
						method.invoke(app);
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
					}
				}
			}
		});
	}

	/**
	 * Same as the no-argument version, for a public method taking one String.
	 */
	public static void call_custom_method_void(final String methodname, final String param) {
		app.mHandler.post(new Runnable() {
			public void run() {
				Method method = null;
				try {
					Class<?>[] parameterTypes = { String.class };

					method = app.getClass().getMethod(methodname, parameterTypes);
				} catch (SecurityException e) {
				} catch (NoSuchMethodException e) {
				}

				if (method != null) {
					try {
						method.invoke(app, param);
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
					}
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread and returns the method's result. It returns null when the method
	 * is missing, when invoking it fails, or when it returns null.
	 */
	public static String call_custom_method_string(final String methodName, final String param) {
		Method method = null;
		try {
			Class<?>[] parameterTypes = { String.class };
			method = app.getClass().getMethod(methodName, parameterTypes);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}

		if (method != null) {
			try {
				return (String) method.invoke(app, param);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		return null;
	}

	public static void call_custom_method_void(final String methodname, final Object[] param) {
		Log.v(TAG, "call_custom_method_void");
		app.mHandler.post(new Runnable() {
			public void run() {
				Method method = null;
				try {
					Class<?>[] parameterTypes = { Object[].class };
					method = app.getClass().getMethod(methodname, parameterTypes);
				} catch (SecurityException e) {
					Log.v(TAG, "Security Exception");
				} catch (NoSuchMethodException e) {
					Log.v(TAG, "Method not found");
				}

				try {
					Log.v(TAG, "Method found: invoking...");
					// The array is wrapped in another array so invoke passes it as the single
					// Object[] argument instead of spreading its elements as separate arguments.
					method.invoke(app, new Object[] { param });
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Stores command in mVideoCommand and starts a viewer for the video with request code 0 from a
	 * task posted to mHandler.
	 */
	public static void play_fullscreen_video(final String fileName, final int command) {
		app.mHandler.post(new Runnable() {
			public void run() {
				mVideoCommand = command;
				if (fileName.startsWith("http://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(fileName), "video/*");
					app.startActivityForResult(intent, 0);
				}
				else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file:///android_asset/" + fileName), "video/*");
					app.startActivityForResult(intent, 0);
				}
			}
		});
	}

	/**
	 * Both values come from ViewConfiguration for the activity and are already scaled to this
	 * screen's pixels.
	 */
	public static float get_touch_slop() {
		return ViewConfiguration.get(app).getScaledTouchSlop();
	}

	public static float get_max_scroll_velocity() {
		return ViewConfiguration.get(app).getScaledMaximumFlingVelocity();
	}

	/**
	 * Created on first use with a disk cache in the "volley" folder under the app cache,
	 * HttpURLConnection networking and 4 dispatcher threads, and started once.
	 */
	private static RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			File cacheDir = new File(app.getCacheDir(), "volley");
			HurlStack stack = new HurlStack();
			BasicNetwork network = new BasicNetwork(stack);
			mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), network, 4);
			mRequestQueue.start();
		}
		return mRequestQueue;
	}

	/**
	 * Sends one HTTP request through Volley and reports the status, body and headers to native
	 * code tagged with ptr. Success is reported from parseNetworkResponse, and deliverResponse is
	 * left empty; failures go through the error listener. Both paths reach
	 * nativeDeliverResponse_sync.
	 */
	public static void makeRequest(final long ptr, final String url, String method, final ByteBuffer data, String[] headerKeys, String[] headerValues) {
		final Map<String, String> headerMap = new HashMap<String, String>();
		if (headerKeys != null && headerValues != null) {
			// Keys and values are paired by index and the loop runs over headerKeys, so both
			// arrays need at least that many entries; if either array is null, no headers are
			// sent.
			for (int x = 0; x < headerKeys.length; ++x) {
				headerMap.put(headerKeys[x], headerValues[x]);
			}
		}

		// Methods other than the four listed, for example "PATCH", fall back to GET.
		int volleyMethod = Request.Method.GET;
		switch (method) {
		case "GET":
			volleyMethod = Request.Method.GET;
			break;
		case "POST":
			volleyMethod = Request.Method.POST;
			break;
		case "PUT":
			volleyMethod = Request.Method.PUT;
			break;
		case "DELETE":
			volleyMethod = Request.Method.DELETE;
			break;
		}
		RequestQueue queue = getRequestQueue();
		Request<byte[]> req = new Request<byte[]>(volleyMethod, url, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// HTTP error statuses arrive here with networkResponse set and are passed on with
				// their status, body and headers.
				if (error.networkResponse != null) {
					Set<String> keys = error.networkResponse.headers.keySet();
					String[] headerKeys = new String[keys.size()];
					String[] headerValues = new String[headerKeys.length];
					Iterator<String> iter = keys.iterator();
					for (int x = 0; x < headerKeys.length; ++x) {
						headerKeys[x] = iter.next();
						headerValues[x] = error.networkResponse.headers.get(headerKeys[x]);
					}
					nativeDeliverResponse_sync(ptr, error.networkResponse.statusCode, error.networkResponse.data, headerKeys, headerValues);
				}
				else {
					// Without any response, such as a timeout or no connection, native code gets
					// code -1 and null body and headers.
					nativeDeliverResponse_sync(ptr, -1, null, null, null);
				}
			}
		}) {
			// Left empty because the result has already gone to native code from
			// parseNetworkResponse.
			@Override
			protected void deliverResponse(byte[] response) {
			}

			@Override
			protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
				// A request canceled through cancelRequest is not reported to native code.
				if (this.isCanceled()) {
					return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
				}
				Set<String> keys = response.headers.keySet();
				String[] headerKeys = new String[keys.size()];
				String[] headerValues = new String[headerKeys.length];
				Iterator<String> iter = keys.iterator();
				for (int x = 0; x < headerKeys.length; ++x) {
					headerKeys[x] = iter.next();
					headerValues[x] = response.headers.get(headerKeys[x]);
				}

				nativeDeliverResponse_sync(ptr, response.statusCode, response.data, headerKeys, headerValues);
				return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				if (data != null) {
					// array() hands over the whole backing array, ignoring position and limit, so
					// data must be a buffer backed by an accessible array that holds exactly the
					// body.
					return data.array();
				}
				return null;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return headerMap;
			}
		};
		req.setTag(new Long(ptr));
		// The tag lets cancelRequest find this request by ptr; caching is off, so every call goes
		// to the network.
		req.setShouldCache(false);
		queue.add(req);
	}

	/**
	 * Cancels every queued or running request whose tag equals ptr.
	 */
	public static void cancelRequest(final long ptr) {
		RequestQueue queue = getRequestQueue();
		// Volley's cancelAll(tag) compares tags by identity and every request has a Long of its
		// own, so the tag is matched by value.
		queue.cancelAll(new RequestQueue.RequestFilter() {
			public boolean apply(Request<?> request) {
				return Long.valueOf(ptr).equals(request.getTag());
			}
		});
	}

	/**
	 * Moves delivery off the Volley thread that ran the parser or error listener by queueing the
	 * native call through app.getGLView().
	 */
	private static void nativeDeliverResponse_sync(final long requestTag, final int code, final byte[] data, final String[] k, final String[] v) {
		app.getGLView().queueEvent(new Runnable() {
			public void run() {
				nativeDeliverResponse(requestTag, code, data, k, v);
			}
		});
	}

	/**
	 * Switches every loader (music, sounds, textures, fonts, text and raw files) to read relative
	 * names under path. It always returns true without checking the path, and samples and
	 * typefaces already cached by name or id are kept.
	 */
	public static boolean set_resource_path(String path) {
		NativeLib.basePath = path;
		return true;
	}
	
	/**
	 * Sends all loaders back to APK assets; it always returns true.
	 */
	public static boolean restore_default_resource_path() {
		basePath = null;
		return true;
	}


}
