package sk.dalvorix.treba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import listserver.ListServer;

import sk.dalvorix.treba.model.DatabaseHelper;
import sk.dalvorix.treba.util.SysUtils;
import sk.dalvorix.treba.util.UserData;

/**
 * The host's part for the tests: starts the app's components as Android would, runs AsyncTask
 * work at once, and ends every component a test started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static final Duration FRAME = Duration.ofMillis(17);
	/** The list server stand-in, started once per test run; the app finds it through treba.server. */
	protected static ListServer server;
	private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
	private DatabaseHelper helper;

	/**
	 * AsyncTasks run at once, and frames only when idle() asks: the empty list's hint pulses
	 * forever, which would keep a looper that runs frames by itself busy. The app's singletons start anew, as in a new process.
	 */
	@Before
	public void prepareHost() throws Exception {
		if (server == null) {
			server = ListServer.start(0);
			System.setProperty("treba.server", "http://127.0.0.1:" + server.port());
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(FRAME.minusMillis(1));
		for (Class<?> c : new Class<?>[] { SysUtils.class, UserData.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		TrebaApplication.lang = null;
	}

	@After
	public void endComponents() {
		Collections.reverse(activities);
		for (ActivityController<?> controller : activities) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		for (ServiceController<?> controller : services) {
			controller.destroy();
		}
		if (helper != null) {
			OpenHelperManager.releaseHelper();
		}
	}

	protected <T extends Activity> T start(Class<T> activity) {
		return start(activity, null);
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		activities.add(controller);
		idle();
		return controller.get();
	}

	/** Starts the activity that the given one asked for, as Android would. */
	protected <T extends Activity> T follow(Activity from, Class<T> activity) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(activity.getName())) {
			throw new AssertionError("not started: " + activity.getSimpleName() + ", but " + intent);
		}
		return start(activity, intent);
	}

	/** Hands the finished activity's result back to the one that started it. */
	protected void returnResult(Activity finished, Activity to) {
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		idle();
	}

	private ActivityController<?> controller(Activity activity) {
		for (ActivityController<?> controller : activities) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		throw new AssertionError("not started here: " + activity);
	}

	/** Closes the activity for good, as Android does when the user leaves it. */
	protected void destroy(Activity activity) {
		controller(activity).pause().stop().destroy();
		idle();
	}

	/** Creates the activity anew with its saved state, as a rotation does, and returns the new one. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T recreate(T activity) {
		Bundle state = new Bundle();
		controller(activity).pause().stop().saveInstanceState(state).destroy();
		ActivityController<T> again = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state);
		activities.add(again);
		idle();
		return again.get();
	}

	protected <T extends Service> T startService(Class<T> service) {
		ServiceController<T> controller = Robolectric.buildService(service).create();
		services.add(controller);
		idle();
		return controller.get();
	}

	protected DatabaseHelper db() {
		if (helper == null) {
			helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		}
		return helper;
	}

	/** Runs what is due, then a few frames, so that layout passes release the waiting messages. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(FRAME);
		}
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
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

	/** Presses the list's row as a finger would: down, held past the long-press timeout, up. */
	protected static void longPress(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idle();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog lastDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Presses a dialog's button (DialogInterface.BUTTON_POSITIVE and the like). */
	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	protected static void type(Activity activity, int field, String text) {
		((TextView) activity.findViewById(field)).setText(text);
	}

	protected static String text(Activity activity, int field) {
		return ((TextView) activity.findViewById(field)).getText().toString();
	}

	/** Taps the entry of a list dialog (AlertDialog.Builder.setItems) with the given text. */
	protected static void choose(AlertDialog dialog, String text) {
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (text.equals(dialog.getListView().getItemAtPosition(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + text);
	}

	/** Taps the entry with the given title in the pop-up menu shown last. */
	protected static void tapPopup(String title) {
		ViewGroup entries = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < entries.getChildCount(); i++) {
			if (((TextView) entries.getChildAt(i)).getText().toString().equals(title)) {
				entries.getChildAt(i).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no " + title + " in " + texts(entries));
	}

	/** The texts of the visible TextViews under the view that have one, each in brackets. */
	protected static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text.length() > 0 ? "[" + text + "]" : "";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
