package sk.dalvorix.treba;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs AsyncTask work at once on the calling thread, and waits for what runs on plain threads.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * AsyncTasks run at once, and frames only when asked: the empty list's hint pulses forever,
	 * which would keep an idling looper busy.
	 */
	public static void prepare() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowChoreographer.setPaused(true);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}
}
