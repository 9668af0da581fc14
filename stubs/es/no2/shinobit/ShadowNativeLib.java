package es.no2.shinobit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine: the native library nativesrc, which no machine here has. Named with
 * shadows= in robolectric.properties, it takes the place of each of NativeLib's native methods,
 * records the call with its arguments for the tests to read, and prints it.
 */
@Implements(NativeLib.class)
public class ShadowNativeLib {

	/** One call that reached the engine, and the thread it came on. */
	public static class Call {
		public final String name;
		public final Object[] args;
		public final String thread = Thread.currentThread().getName();

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			String list = Arrays.deepToString(args);
			return name + "(" + list.substring(1, list.length() - 1) + ")";
		}
	}

	/** Every call so far, in order; guarded by itself. */
	public static final List<Call> calls = new ArrayList<Call>();

	private static void record(String name, Object... args) {
		Call call = new Call(name, args);
		System.out.println("engine: " + call);
		synchronized (calls) {
			calls.add(call);
			calls.notifyAll();
		}
	}

	/** The calls by this name so far, in order. */
	public static List<Call> named(String name) {
		List<Call> found = new ArrayList<Call>();
		synchronized (calls) {
			for (Call call : calls) {
				if (call.name.equals(name)) {
					found.add(call);
				}
			}
		}
		return found;
	}

	/**
	 * The first call by this name, waiting up to five seconds for it, as calls arrive from the GL
	 * thread; null if none came.
	 */
	public static Call await(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		synchronized (calls) {
			List<Call> found = named(name);
			while (found.isEmpty() && System.currentTimeMillis() < end) {
				calls.wait(Math.max(1, end - System.currentTimeMillis()));
				found = named(name);
			}
			return found.isEmpty() ? null : found.get(0);
		}
	}

	@Implementation
	protected static void pause() {
		record("pause");
	}

	@Implementation
	protected static void resume() {
		record("resume");
	}

	@Implementation
	protected static void destroy() {
		record("destroy");
	}

	@Implementation
	protected static void init() {
		record("init");
	}

	@Implementation
	protected static void bootstrap() {
		record("bootstrap");
	}

	@Implementation
	protected static void frame() {
		record("frame");
	}

	@Implementation
	protected static void resize(int width, int height) {
		record("resize", width, height);
	}

	@Implementation
	protected static void touchBegan(int touchCount, float x, float y, double timestamp) {
		record("touchBegan", touchCount, x, y, timestamp);
	}

	@Implementation
	protected static void touchMoved(int touchCount, float x, float y, double timestamp) {
		record("touchMoved", touchCount, x, y, timestamp);
	}

	@Implementation
	protected static void touchEnded(int touchCount, float x, float y, double timestamp) {
		record("touchEnded", touchCount, x, y, timestamp);
	}

	@Implementation
	protected static void touchCancelled(int touchCount, float x, float y, double timestamp) {
		record("touchCancelled", touchCount, x, y, timestamp);
	}

	@Implementation
	protected static void accelerometerEvent(float x, float y, float z) {
		record("accelerometerEvent", x, y, z);
	}

	@Implementation
	protected static void sendCommand(int command, int param, String stringParam) {
		record("sendCommand", command, param, stringParam);
	}

	@Implementation
	protected static void sendKeyDown(int keyCode, String keyChar, int metaState, double timestamp, boolean hasScreenKeyboard) {
		record("sendKeyDown", keyCode, keyChar, metaState, timestamp, hasScreenKeyboard);
	}

	@Implementation
	protected static void sendKeyUp(int keyCode, String keyChar, int metaState, double timestamp, boolean hasScreenKeyboard) {
		record("sendKeyUp", keyCode, keyChar, metaState, timestamp, hasScreenKeyboard);
	}

	@Implementation
	protected static void syncTextFieldText(String newText) {
		record("syncTextFieldText", newText);
	}

	@Implementation
	protected static void notificationPost(String name, String UUID) {
		record("notificationPost", name, UUID);
	}

	@Implementation
	protected static void nativeDeliverResponse(long requestTag, int code, byte[] data, String[] k, String[] v) {
		record("nativeDeliverResponse", requestTag, code, data == null ? null : new String(data), k, v);
	}

	@Implementation
	protected static void sendMenuKey() {
		record("sendMenuKey");
	}

	@Implementation
	protected static void sendBackKey() {
		record("sendBackKey");
	}

	@Implementation
	protected static void returnTextField(boolean send_return_event) {
		record("returnTextField", send_return_event);
	}
}
