/*
 * Exercises the services NativeLib gives the engine, inside a MainActivity started by Robolectric.
 * These are stored values, files, textures and text layout, fonts, sound and music, battery,
 * device facts, dialogs, edit boxes, reflective calls, URLs, HTTP requests and notifications.
 * Before each test the resource path points at a fresh JUnit temporary folder, so files made with
 * write are what NativeLib loads; afterwards the default path is restored. Engine calls are read
 * from ShadowNativeLib's log, and awaitThroughMain alternates idling the main looper and sleeping
 * until posted work has delivered them. ShadowTexImage, switched on per test with @Config,
 * captures each bitmap uploaded to GL.
 */
package es.no2.shinobit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.BatteryManager;
import android.os.Build;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/**
 * NativeLib's own work for the engine, in MainActivity as Robolectric starts it,
 * with files from a folder named with set_resource_path.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {

	/** Keeps a copy of each texture handed to GL, so a test can see what was drawn. */
	@Implements(GLUtils.class)
	public static class ShadowTexImage {
		/**
		 * A copy is stored so its pixels stay readable whatever the caller later does with its own
		 * bitmap.
		 */
		static Bitmap last;

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			last = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	/** A game's activity, with the methods that call_custom_method_* find. */
	public static class Game extends MainActivity {
		/**
		 * The list is static because Robolectric builds the activity and the test reaches it only
		 * through the class. It is cleared after start.
		 */
		static final List<String> called = new ArrayList<String>();

		public void hello() {
			called.add("hello");
		}

		public void greet(String name) {
			called.add("greet " + name);
		}

		/**
		 * This takes an Object array, the form the test passes when it gives
		 * call_custom_method_void several values.
		 */
		public void many(Object[] values) {
			called.add("many " + Arrays.toString(values));
		}

		public String echo(String text) {
			return "echo " + text;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() throws InterruptedException {
		controller = Launch.start(MainActivity.class);
		activity = controller.get();
		// The path is set after start, so start-up itself uses the default path. The rule gives
		// each test its own empty folder.
		NativeLib.set_resource_path(folder.getRoot().getPath());
	}

	@After
	public void restorePath() {
		NativeLib.restore_default_resource_path();
	}

	private File write(String name, byte[] data) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	/** Waits for count calls by this name, running the main looper meanwhile. */
	private static List<ShadowNativeLib.Call> awaitThroughMain(String name, int count) throws InterruptedException {
		// Gives up after 100 rounds of 50 ms, about five seconds, and returns what has arrived, so
		// the caller's assertion reports any shortfall.
		for (int i = 0; i < 100 && ShadowNativeLib.named(name).size() < count; i++) {
			Launch.idle();
			Thread.sleep(50);
		}
		return ShadowNativeLib.named(name);
	}

	private static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Every pixel is opaque red, so the image's last pixel can be told apart from the
		// transparent padding beside it.
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static Paint paint(float size) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTextSize(size);
		// Font id 0 with flag false matches what text() passes, so widths measured here equal the
		// widths the texture layout uses.
		paint.setTypeface(NativeLib.getTypeFace(0, false));
		return paint;
	}

	private static NativeLib.TextureDesc text(String text, float maxWidth, int overflowMode, int numLines) {
		// Font 0 at size 20, aligned by mode 0, with the last three factors at 1; only the width,
		// overflow mode and line count vary.
		return NativeLib.create_text_texture2(text, 0, false, 20, maxWidth, 0, overflowMode, numLines, 1, 1, 1);
	}

	@Test
	public void storedValuesComeBackAndMissingKeysGiveDefaults() {
		NativeLib.save_value("score", 42);
		NativeLib.save_string_value("name", "Ann");
		assertEquals(42, NativeLib.load_value("score"));
		assertEquals("Ann", NativeLib.load_string_value("name"));
		// A missing int key reads as 0 and a missing string key as null.
		assertEquals(0, NativeLib.load_value("missing"));
		assertNull(NativeLib.load_string_value("missing"));
	}

	@Test
	public void filesAreReadAndCopiedFromTheResourcePath() throws IOException {
		File file = write("a.txt", "hello".getBytes());
		assertEquals("hello", NativeLib.load_text_file("a.txt"));
		assertArrayEquals("hello".getBytes(), NativeLib.load_file("a.txt"));
		assertTrue(NativeLib.resource_exists("a.txt"));
		File copy = new File(folder.getRoot(), "sub/b.txt");
		// The destination's sub folder does not exist yet, so the copy is expected to create it.
		assertTrue(NativeLib.copy_file_from_assets("a.txt", copy.getPath()));
		assertEquals("hello", new String(Files.readAllBytes(copy.toPath())));
		// An absolute name passes the resource path by.
		assertEquals(file.getPath(), NativeLib.normalizeFileName(file.getPath()));
		assertEquals("hello", NativeLib.load_text_file(file.getPath()));
		// With the default path back, a.txt is looked up outside the temporary folder and is not
		// found.
		NativeLib.restore_default_resource_path();
		assertFalse(NativeLib.resource_exists("a.txt"));
	}

	@Test
	public void missingFilesGiveNullOrFalse() {
		assertNull(NativeLib.load_text_file("missing.txt"));
		assertNull(NativeLib.load_file("missing.txt"));
		assertFalse(NativeLib.resource_exists("missing.txt"));
		assertFalse(NativeLib.copy_file_from_assets("missing.txt", new File(folder.getRoot(), "c.txt").getPath()));
	}

	@Test
	@Config(shadows = ShadowTexImage.class)
	public void texturesArePaddedToPowersOfTwo() throws IOException {
		// 300 by 200 rounds up to a 512 by 256 texture, while the content size keeps the image's
		// own 300 by 200.
		NativeLib.TextureDesc fromBuffer = NativeLib.create_texture_from_buffer(png(300, 200));
		assertEquals(512, fromBuffer.textureWidth, 0);
		assertEquals(256, fromBuffer.textureHeight, 0);
		assertEquals(300, fromBuffer.contentWidth, 0);
		assertEquals(200, fromBuffer.contentHeight, 0);
		// (299, 199) is the image's last pixel and (300, 200) the first padding pixel, which stays
		// transparent.
		assertEquals(Color.RED, ShadowTexImage.last.getPixel(299, 199));
		assertEquals(Color.TRANSPARENT, ShadowTexImage.last.getPixel(300, 200));
		write("img.png", png(64, 33));
		// A leading slash still names a file under the resource path.
		NativeLib.TextureDesc fromFile = NativeLib.load_texture("/img.png");
		// 64 is already a power of two and stays; 33 rounds up to 64.
		assertEquals(64, fromFile.textureWidth, 0);
		assertEquals(64, fromFile.textureHeight, 0);
		assertNotEquals(fromBuffer.name, fromFile.name);
	}

	@Test
	public void undecodableOrMissingImagesGiveNull() throws IOException {
		write("bad.png", "not an image".getBytes());
		// Bytes that do not decode give null rather than a texture, whether they are passed in or
		// read from a file.
		assertNull(NativeLib.create_texture_from_buffer("not an image".getBytes()));
		assertNull(NativeLib.load_texture("bad.png"));
		assertNull(NativeLib.load_texture("missing.png"));
	}

	@Test
	public void textTexturesMeasureTheirLines() {
		Paint paint = paint(20);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// One line's height as the test models it: from top, which is negative above the baseline,
		// down to bottom, plus leading.
		float line = -fm.top + fm.bottom + fm.leading;
		NativeLib.TextureDesc one = text("one two", 0, 0, 0);
		// Width is the measured text rounded up plus 2. Height is one line plus 1, rounded up,
		// plus 2. baseLine is the fraction of a line that lies above the baseline.
		assertEquals(Math.ceil(paint.measureText("one two")) + 2, one.contentWidth, 0);
		assertEquals(Math.ceil(line + 1) + 2, one.contentHeight, 0);
		assertEquals(-fm.top / line, one.baseLine, 1e-6);
		// The texture width is the power of two for the truncated content width.
		assertEquals(NativeLib.power_of_two((int) one.contentWidth), one.textureWidth, 0);
		// Too narrow for both words: two lines, of the width asked for.
		float narrow = paint.measureText("one two") - 1;
		// narrow is 1 below the two-word width, so two moves onto a second line. The content width
		// then follows narrow rounded up plus 2, not the words' measured width.
		NativeLib.TextureDesc wrapped = text("one two", narrow, 0, 0);
		assertEquals(Math.ceil(narrow) + 2, wrapped.contentWidth, 0);
		assertEquals(Math.ceil(2 * line + 1) + 2, wrapped.contentHeight, 0);
		assertEquals(0.5f, wrapped.baseLine, 0);
		// A newline ends a line; without a width the widest line sets it.
		NativeLib.TextureDesc twoLines = text("one\nthree", 0, 0, 0);
		assertEquals(Math.ceil(paint.measureText("three")) + 2, twoLines.contentWidth, 0);
		assertEquals(wrapped.contentHeight, twoLines.contentHeight, 0);
		// numLines 1 keeps only the first line, so the height drops back to one line's.
		assertEquals(one.contentHeight, text("one\nthree", 0, 0, 1).contentHeight, 0);
		// A first word wider than the line is split by characters.
		NativeLib.TextureDesc split = text("abcdef", paint.measureText("abcd") + 0.5f, 0, 0);
		assertEquals(wrapped.contentHeight, split.contentHeight, 0);
		// A width narrower than one character still lays out one character a line.
		assertEquals(wrapped.contentHeight, text("ab", 1, 0, 0).contentHeight, 0);
		// Line margins and scales.
		NativeLib.TextureDesc three = NativeLib.create_text_texture2("a\nb\nc", 0, false, 20, 0, 0, 0, 0, 1, 1, 1.5f);
		assertEquals(Math.ceil(line + 2 * line * 1.5f + 1) + 2, three.contentHeight, 0);
		// At size 10 with factors 1.5 and 2, the content width equals size 20's with unit factors,
		// and the screen size is half the content size.
		NativeLib.TextureDesc scaled = NativeLib.create_text_texture2("one two", 0, false, 10, 0, 0, 0, 0, 1.5f, 2, 1);
		assertEquals(one.contentWidth, scaled.contentWidth, 0);
		assertEquals(one.contentWidth / 2, scaled.screenWidth, 0);
		assertEquals(one.contentHeight / 2, scaled.screenHeight, 0);
	}

	@Test
	public void theLastLineOverflowsAsItsModeSays() {
		// One word wider than GL_MAX_TEXTURE_SIZE, on the only line allowed.
		char[] letters = new char[300];
		Arrays.fill(letters, 'w');
		String word = new String(letters);
		Paint paint = paint(20);
		float limit = StubGL10.MAX_TEXTURE_SIZE;
		// Mode 0 keeps the full word even past the limit. Mode 1 drops it, leaving only the 2-unit
		// margin. Mode 2 cuts it to fit the limit, losing less than one w plus 1.
		assertEquals(Math.ceil(paint.measureText(word)) + 2, text(word, 0, 0, 1).contentWidth, 0);
		assertEquals(2, text(word, 0, 1, 1).contentWidth, 0);
		float ellipsis = text(word, 0, 2, 1).contentWidth - 2;
		assertTrue(ellipsis <= limit);
		assertTrue(ellipsis > limit - paint.measureText("w") - 1);
	}

	@Test
	@Config(shadows = ShadowTexImage.class)
	public void textIsAlignedLeftCentredOrRight() {
		// For each alignment, firstInk holds the first column with any non-transparent pixel, or
		// -1 if none.
		int[] firstInk = new int[3];
		for (int align = 0; align < 3; align++) {
			// In a 200-wide box, i should start near 0 for align 0, near 100 for align 1 and past
			// 190 for align 2.
			NativeLib.create_text_texture2("i", 0, false, 20, 200, align, 0, 0, 1, 1, 1);
			Bitmap texture = ShadowTexImage.last;
			firstInk[align] = -1;
			for (int x = 0; x < texture.getWidth() && firstInk[align] < 0; x++) {
				for (int y = 0; y < texture.getHeight(); y++) {
					if (Color.alpha(texture.getPixel(x, y)) > 0) {
						firstInk[align] = x;
						break;
					}
				}
			}
		}
		assertTrue(Arrays.toString(firstInk), firstInk[0] >= 0 && firstInk[0] < 10);
		assertTrue(Arrays.toString(firstInk), Math.abs(firstInk[1] - 100) < 10);
		assertTrue(Arrays.toString(firstInk), firstInk[2] > 190);
	}

	@Test
	public void theDeprecatedTextTextureStillWorks() {
		NativeLib.TextureDesc desc = NativeLib.create_text_texture("Hello", "sans-serif", false, 20, 1, 1, 0);
		assertTrue(desc.contentWidth > 0);
		// Here the texture width is expected to be the power of two of the rounded-up content
		// width plus 1.
		assertEquals(NativeLib.power_of_two((int) Math.ceil(desc.contentWidth) + 1), desc.textureWidth, 0);
		assertTrue(desc.baseLine > 0 && desc.baseLine < 1);
	}

	@Test
	public void registeredFontsServeTheirIdsAndStandardFontsAreCached() throws IOException {
		// The font file comes from the test classpath and is written under the resource path, so
		// font_register_with_id reads it like any other resource.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/Arvo-Regular.ttf")) {
			write("arvo.ttf", in.readAllBytes());
		}
		NativeLib.font_register_with_id(1, "arvo.ttf");
		NativeLib.font_register_with_id(2, "missing.ttf");
		// Registered id 1 is asked for as 11 and cached under 11. Id 2's missing file leaves 12
		// uncached, yet getTypeFace(12) still returns a typeface.
		Typeface arvo = NativeLib.getTypeFace(11, false);
		assertSame(arvo, NativeLib.mTypefacesMap.get(11));
		Paint paint = new Paint();
		float standardWidth = paint.measureText("Hello");
		paint.setTypeface(arvo);
		assertNotEquals(standardWidth, paint.measureText("Hello"), 0.1);
		assertNull(NativeLib.mTypefacesMap.get(12));
		assertNotNull(NativeLib.getTypeFace(12, false));
		// A standard font asked for twice comes back as the same cached object, keyed by the id
		// plus 0x40 when the flag is true.
		assertSame(NativeLib.getTypeFace(3, true), NativeLib.getTypeFace(3, true));
		assertTrue(NativeLib.mTypefacesMap.containsKey(3 + 0x40));
		assertEquals("Times New Roman", NativeLib.getFontNameFromId(3));
		assertEquals("Arial", NativeLib.getFontNameFromId(9));
	}

	@Test
	public void soundsPlayAtTheirVolumeAndUnload() {
		// The SoundPool shadow records playbacks by resolved path, so the test resolves the name
		// the same way NativeLib does.
		String path = NativeLib.normalizeFileName("click.ogg");
		NativeLib.setSoundVolume(0.8f);
		NativeLib.preload_sound("click.ogg");
		NativeLib.play_sound("click.ogg", 0.5f);
		NativeLib.play_sound("silent.ogg", 0);
		ShadowSoundPool pool = shadowOf(NativeLib.mSoundPool);
		// Worked: sound volume 0.8 times play volume 0.5 gives the 0.4 expected.
		assertEquals(0.4f, pool.getPathPlaybacks(path).get(0).leftVolume, 1e-6);
		// A play at volume 0 is expected never to load the sound.
		assertFalse(NativeLib.mSoundPoolMap.containsKey("silent.ogg"));
		NativeLib.unload_sound("click.ogg");
		assertFalse(NativeLib.mSoundPoolMap.containsKey("click.ogg"));
		assertEquals(0.8f, NativeLib.getSoundVolume(), 0);
		// A sound that cannot be loaded plays nothing.
		NativeLib.restore_default_resource_path();
		NativeLib.play_sound("missing.ogg", 1);
		assertFalse(NativeLib.mSoundPoolMap.containsKey("missing.ogg"));
	}

	@Test
	public void musicPlaysLoopsFollowsTheActivityAndStops() {
		// Registering media info for the resolved path lets the player shadow prepare and play it.
		// Without it, as in the next test, the player stays stopped.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NativeLib.normalizeFileName("song.ogg")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		NativeLib.play_music("song.ogg", true);
		NativeLib.setMusicVolume(0.3f);
		assertTrue(NativeLib.mediaPlayer.isPlaying());
		assertTrue(NativeLib.mediaPlayer.isLooping());
		assertEquals(0.3f, ((ShadowMediaPlayer) Shadow.extract(NativeLib.mediaPlayer)).getLeftVolume(), 0);
		// Pausing the activity pauses the music and resuming restarts it, with the same player.
		controller.pause();
		assertFalse(NativeLib.mediaPlayer.isPlaying());
		controller.resume();
		assertTrue(NativeLib.mediaPlayer.isPlaying());
		MediaPlayer player = NativeLib.mediaPlayer;
		NativeLib.stop_music();
		assertNull(NativeLib.mediaPlayer);
		assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
		// The music volume is static, so it is reset to 1 for later tests.
		NativeLib.setMusicVolume(1);
	}

	@Test
	public void aMusicFileThatCannotPlayLeavesThePlayerStopped() {
		NativeLib.play_music("unknown.ogg", false);
		assertFalse(NativeLib.mediaPlayer.isPlaying());
		NativeLib.stop_music();
	}

	@Test
	public void batteryReadingsAreKeptWhileMonitoring() {
		NativeLib.start_battery_monitoring();
		// Level 45 of scale 100 gives 0.45. The receiver runs on the main looper, hence the idle.
		activity.sendBroadcast(battery(45, 100));
		Launch.idle();
		assertEquals(0.45f, NativeLib.get_battery_level(), 1e-6);
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, NativeLib.get_battery_status());
		assertEquals(250, NativeLib.get_battery_temperature());
		assertEquals(4000, NativeLib.get_battery_voltage());
		assertEquals(BatteryManager.BATTERY_HEALTH_GOOD, NativeLib.get_battery_health());
		// An invalid reading keeps the level; after stopping nothing changes.
		activity.sendBroadcast(battery(50, 0));
		Launch.idle();
		assertEquals(0.45f, NativeLib.get_battery_level(), 1e-6);
		NativeLib.stop_battery_monitoring();
		activity.sendBroadcast(battery(90, 100));
		Launch.idle();
		assertEquals(0.45f, NativeLib.get_battery_level(), 1e-6);
	}

	private static Intent battery(int level, int scale) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4000).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
	}

	@Test
	public void deviceFactsComeFromTheActivity() {
		assertEquals(activity.getFilesDir().getAbsolutePath(), NativeLib.get_documents_path());
		assertEquals(activity.getCacheDir().getAbsolutePath(), NativeLib.get_cache_path());
		assertEquals(Build.MODEL, NativeLib.get_device_model());
		assertTrue(NativeLib.get_touch_slop() > 0);
		assertTrue(NativeLib.get_max_scroll_velocity() > NativeLib.get_touch_slop());
		assertFalse(NativeLib.is_tablet_device());
		// The default qualifiers give a phone-sized screen; a 1280 by 800 dp screen is expected to
		// count as a tablet.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
		assertTrue(NativeLib.is_tablet_device());
	}

	@Test
	public void anAlertCannotBeCancelledAndEachButtonSendsItsNumber() throws InterruptedException {
		// Buttons Cancel, One and Two map to params 0, 1 and 2. Clicking negative and then neutral
		// expects 0 and 2, in that order.
		NativeLib.show_alert("Title", "Text", 3, "Cancel", "One", "Two");
		Launch.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertFalse(((ShadowDialog) Shadow.extract(dialog)).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		List<ShadowNativeLib.Call> sent = awaitThroughMain("sendCommand", 2);
		assertEquals(2, sent.size());
		assertArrayEquals(new Object[] { 3, 0, null }, sent.get(0).args);
		assertArrayEquals(new Object[] { 3, 2, null }, sent.get(1).args);
	}

	@Test
	public void theEditBoxSendsItsTextAndReturnOnTheGLThread() throws InterruptedException {
		// The four values 1, 0, 0, 1 are expected to give red text, and hi is the starting text.
		// The box is added on the UI thread, hence the idle.
		NativeLib.create_editbox(10, 20, 200, 40, 18, 1, 0, 0, 1, "hi", 0, 1, false);
		Launch.idle();
		EditText box = NativeLib.currentEditText;
		assertSame(NativeLib.absoluteLayout, box.getParent());
		assertEquals("hi", box.getText().toString());
		assertEquals(Color.RED, box.getCurrentTextColor());
		box.setText("hello");
		// The done action is expected to send returnTextField(true) and then the text, both on the
		// GL thread.
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ShadowNativeLib.Call sync = ShadowNativeLib.await("returnTextField");
		assertArrayEquals(new Object[] { true }, sync.args);
		ShadowNativeLib.Call text = ShadowNativeLib.await("syncTextFieldText");
		assertArrayEquals(new Object[] { "hello" }, text.args);
		assertTrue(text.thread.startsWith("GLThread"));
		// The box is moved and resized through its RelativeLayout margins and size on the UI
		// thread, hence the idle before reading them.
		NativeLib.sync_editbox(30, 40, 100, 50, 1);
		Launch.idle();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) box.getLayoutParams();
		assertEquals(Arrays.asList(30, 40, 100, 50), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
		NativeLib.hide_editbox();
		Launch.idle();
		assertNull(NativeLib.currentEditText);
		assertNull(box.getParent());
	}

	@Test
	public void customMethodsAreFoundOnTheGamesActivity() throws InterruptedException {
		// Starting Game makes it NativeLib.app, so the custom calls look up Game's public methods.
		Launch.start(Game.class);
		Game.called.clear();
		NativeLib.call_custom_method_void("hello");
		NativeLib.call_custom_method_void("greet", "Ann");
		NativeLib.call_custom_method_void("many", new Object[] { 1, "two" });
		// Unknown names, with or without arguments, are expected to be skipped without throwing.
		// The void calls run on the UI thread, hence the idle.
		NativeLib.call_custom_method_void("unknown");
		NativeLib.call_custom_method_void("unknown", new Object[] { 1 });
		Launch.idle();
		assertEquals(Arrays.asList("hello", "greet Ann", "many [1, two]"), Game.called);
		assertEquals("echo Ann", NativeLib.call_custom_method_string("echo", "Ann"));
		// The string variant returns null when no such method exists.
		assertNull(NativeLib.call_custom_method_string("unknown", "Ann"));
	}

	@Test
	public void anUrlOpensInAViewer() {
		NativeLib.open_url("https://example.org/page");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.org/page"), intent.getData());
	}

	@Test
	public void requestsDeliverCodeBodyAndHeadersOnTheGLThread() throws Exception {
		// On a free local port, the server echoes the method, body and X-Test header, adds
		// X-Reply, and answers 404 for /missing and 201 otherwise.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = (exchange.getRequestMethod() + " " + body + " " + exchange.getRequestHeaders().getFirst("X-Test")).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Reply", "yes");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 201, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			String[] methods = { "GET", "POST", "PUT", "DELETE" };
			for (int i = 0; i < methods.length; i++) {
				ByteBuffer body = methods[i].equals("GET") ? null : ByteBuffer.wrap("ping".getBytes());
				// Each request's index is its id and its X-Test value is t0 to t3; only GET goes
				// without a body.
				NativeLib.makeRequest(i, url + "/", methods[i], body, new String[] { "X-Test" }, new String[] { "t" + i });
			}
			NativeLib.makeRequest(9, url + "/missing", "GET", null, null, null);
			List<String> delivered = new ArrayList<String>();
			for (ShadowNativeLib.Call call : awaitThroughMain("nativeDeliverResponse", 5)) {
				assertTrue(call.thread.startsWith("GLThread"));
				String[] keys = (String[]) call.args[3];
				// The delivered header names use the spelling X-reply, so the lookup does too.
				int reply = Arrays.asList(keys).indexOf("X-reply");
				delivered.add(call.args[0] + " " + call.args[1] + " " + call.args[2] + " " + ((String[]) call.args[4])[reply]);
			}
			// Responses may arrive in any order, so they are sorted by their leading id before
			// comparing.
			delivered.sort(null);
			// Volley's HurlStack sends no body with DELETE.
			assertEquals(Arrays.asList("0 201 GET  t0 yes", "1 201 POST ping t1 yes", "2 201 PUT ping t2 yes", "3 201 DELETE  t3 yes", "9 404 GET  null yes"), delivered);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aRequestWithNoServerGivesMinusOne() throws Exception {
		int port;
		// Binding to a free port and closing the socket leaves a port with no listener, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		NativeLib.makeRequest(5, "http://127.0.0.1:" + port + "/", "GET", null, null, null);
		// The id is delivered as a long; a failed connection gives code -1 and null body and
		// headers.
		assertArrayEquals(new Object[] { 5L, -1, null, null, null }, awaitThroughMain("nativeDeliverResponse", 1).get(0).args);
	}

	@Test
	public void aCancelledRequestIsNotDelivered() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The server answers only once the request is cancelled.
		CountDownLatch cancelled = new CountDownLatch(1);
		server.createContext("/", exchange -> {
			try {
				cancelled.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// Request 6 is cancelled while the server still holds it; only the later request 7 may
			// be delivered.
			NativeLib.makeRequest(6, url, "GET", null, null, null);
			NativeLib.cancelRequest(6);
			cancelled.countDown();
			NativeLib.makeRequest(7, url, "GET", null, null, null);
			assertEquals(7L, awaitThroughMain("nativeDeliverResponse", 1).get(0).args[0]);
			// The extra wait gives a late response for 6 time to show up before the count is
			// checked.
			Thread.sleep(300);
			Launch.idle();
			assertEquals(1, ShadowNativeLib.named("nativeDeliverResponse").size());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void notificationsReachTheEngine() throws InterruptedException {
		NativeLib.notificationPost("level_done", "1234");
		assertArrayEquals(new Object[] { "level_done", "1234" }, ShadowNativeLib.await("notificationPost").args);
	}
}
