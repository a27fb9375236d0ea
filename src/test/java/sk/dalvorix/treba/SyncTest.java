/*
 * Tests how the item list syncs with a running list server whose address comes from the
 * treba.server system property. It covers manual sync from the menu, the button and a pull
 * gesture, error messages, background sync with notifications and auto sync, and push
 * registration. loggedIn() creates, verifies and saves a fresh account, and secondDeviceSaves()
 * posts items to the server over plain HTTP as another device would. Sync runs on its own thread,
 * so sync() waits until a new progress dialog has appeared and closed before a test reads the
 * results.
 */
package sk.dalvorix.treba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sk.dalvorix.treba.action.RegisterAction;
import sk.dalvorix.treba.action.SyncAction;
import sk.dalvorix.treba.model.Item;
import sk.dalvorix.treba.model.ItemOften;
import sk.dalvorix.treba.service.SynchronizeReceiver;
import sk.dalvorix.treba.service.SynchronizeService;
import sk.dalvorix.treba.service.TrebaC2dmReceiver;
import sk.dalvorix.treba.util.Base64;
import sk.dalvorix.treba.util.SysUtils;

/** Synchronization, background sync and push, against the list server stand-in. */
public class SyncTest extends AppTest {

	/**
	 * Static, so it keeps counting across test instances and each call to loggedIn() gets a new
	 * user name.
	 */
	private static int accounts;
	private String user;
	private String password;

	/** A verified account on the server, logged in on this device. */
	private void loggedIn() {
		user = "user" + (++accounts);
		RegisterAction.getInstance().registerUser(user, "secret", "secret", user + "@example.com", "en");
		// The server mails a verification link, and following it activates the account before the
		// login is saved.
		RegisterAction.getInstance().registerUserVerify(server.mailedLink(user));
		// The login is saved with the password Base64-encoded, the form sent to the server as the
		// p field.
		password = new String(Base64.encodeBase64("secret".getBytes()));
		SysUtils.getInstance(RuntimeEnvironment.getApplication()).saveLogin(user, password);
	}

	/** Another device of the same user saves an item on the server. */
	private void secondDeviceSaves(String name) throws Exception {
		// One item in the server's JSON form, with an empty id.
		String items = "[{\"id\":\"\",\"name\":\"" + name + "\",\"store\":\"\",\"amount\":\"\",\"inCart\":false,\"buied\":false,\"isShared\":true,\"star\":false}]";
		HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("treba.server") + "/item/saveJsonItems?").openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			// The form carries the URL-encoded JSON list and the credentials; Base64 text may
			// contain '+', '/' and '=', hence URLEncoder on the password.
			out.write(("items=" + URLEncoder.encode(items, "UTF-8") + "&u=" + user + "&p=" + URLEncoder.encode(password, "UTF-8"))
					.getBytes(StandardCharsets.UTF_8));
		}
		// 200 means the server accepted the items.
		assertEquals(200, post.getResponseCode());
	}

	private Item item(String name) throws Exception {
		Item item = new Item();
		item.name = name;
		db().getItemDao().create(item);
		return item;
	}

	/**
	 * Names of unbought items in the database, sorted, so checks do not depend on storage order.
	 */
	private List<String> names() throws Exception {
		List<String> names = new ArrayList<String>();
		for (Item item : db().getItemDao().queryForAll()) {
			if (!item.buied) {
				names.add(item.name);
			}
		}
		java.util.Collections.sort(names);
		return names;
	}

	/**
	 * Unlike the rows helper in ListScreenTest, this one skips captions and collects item names
	 * only.
	 */
	private static List<String> rows(ItemsActivity list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			Object row = list.getListAdapter().getItem(i);
			if (row instanceof Item) {
				rows.add(((Item) row).name);
			}
		}
		return rows;
	}

	/** The user's finger pulls the list down and lets go. */
	private static void pull(ItemsActivity list) {
		View view = list.findViewById(R.id.pull_to_refresh_listview);
		// Lets one second of main-looper time pass before the gesture starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long time = SystemClock.uptimeMillis();
		// The finger presses at y=100, then moves two pixels past the touch slop so the list takes
		// it as a drag, then to 120 and finally to 2000, where it is released.
		int[] ys = { 100, 100 + ViewConfiguration.get(list).getScaledTouchSlop() + 2, 120, 2000 };
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 50, ys[3], 0));
	}

	/** Does what starts a sync, then waits until the sync, on its own thread, has shown its result. */
	private static void sync(Runnable start) throws Exception {
		// The dialog shown before the action is remembered so that an older, already closed
		// progress dialog cannot end the wait at once.
		Dialog before = ShadowDialog.getLatestDialog();
		start.run();
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	private static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	@Test
	public void syncSendsLocalChangesAndBringsServerList() throws Exception {
		loggedIn();
		item("bread");
		Item milk = item("milk");
		ItemsActivity list = start(ItemsActivity.class);

		sync(() -> shadowOf(list).clickMenuItem(R.id.menuSync));
		assertEquals(List.of("bread", "milk"), names());
		// After the upload, each local item carries an id from the server.
		assertFalse(db().getItemDao().queryForAll().get(0).id.isEmpty());

		secondDeviceSaves("eggs");
		list.findViewById(R.id.buttonSync).performClick();
		// The sync button asks for confirmation; the positive answer starts the sync that brings
		// eggs down.
		sync(() -> press(lastDialog(), DialogInterface.BUTTON_POSITIVE));
		assertEquals(List.of("bread", "eggs", "milk"), rows(list).stream().sorted().toList());

		Item bought = db().getItemDao().queryForEq("name", "milk").get(0);
		bought.buied = true;
		bought.isChanged = true;
		db().getItemDao().update(bought);
		// The item is marked bought and changed, so the pull-triggered sync sends it.
		sync(() -> pull(list));
		assertEquals(List.of("bread", "eggs"), names());
		List<ItemOften> often = db().getItemOftenDao().queryForAll();
		// The bought item is dropped from the unbought names and counted once among often-bought
		// items.
		assertEquals("milk 1", often.get(0).name + " " + often.get(0).buiedCount);
	}

	@Test
	public void syncErrorsShowTheirMessages() throws Exception {
		ItemsActivity list = start(ItemsActivity.class);
		// Without a saved login, sync stops with the not-logged-in message.
		sync(() -> pull(list));
		assertEquals("Not logged in. Please log in to use online synchronization.", lastToast());

		loggedIn();
		// A saved password other than the registered one makes the server refuse, reported as
		// error code 2.
		SysUtils.getInstance(list).saveLogin(user, "d3Jvbmc=");
		sync(() -> shadowOf(list).clickMenuItem(R.id.menuSync));
		assertEquals("sync error: 2", lastToast());

		// The server refuses the upload (its form arrives with a wrong password); the unsent item stays.
		SysUtils.getInstance(list).saveLogin(user, password);
		item("honey");
		HttpRequestInterceptor refused = (request, context) -> ((HttpEntityEnclosingRequest) request)
				.setEntity(new StringEntity("u=" + user + "&p=d3Jvbmc%3D", ContentType.APPLICATION_FORM_URLENCODED));
		// Added at index 0, the interceptor comes before the client's others and replaces each
		// request body with the refused form.
		SyncAction.getInstance(db()).getHttpClient().addRequestInterceptor(refused, 0);
		try {
			sync(() -> shadowOf(list).clickMenuItem(R.id.menuSync));
		} finally {
			// Removed by class in finally, so later syncs in this test send normal requests even
			// if the wait fails.
			SyncAction.getInstance(db()).getHttpClient().removeRequestInterceptorByClass(refused.getClass());
		}
		assertEquals("sync error: 2", lastToast());
		// The refused upload leaves honey in the local list.
		assertEquals(List.of("honey"), names());

		ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, sync stops before contacting the server and shows its own
		// message.
		shadowOf(cm).setActiveNetworkInfo(null);
		sync(() -> shadowOf(list).clickMenuItem(R.id.menuSync));
		assertEquals("Unable to synchronize: no internet connection.", lastToast());
	}

	@Test
	public void backgroundSyncNotifiesAndAutoSyncReloadsOpenList() throws Exception {
		loggedIn();
		// The periodic receiver only starts the sync service; the test then runs the service
		// directly.
		new SynchronizeReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		assertEquals(SynchronizeService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		startService(SynchronizeService.class);
		// With auto sync off, the service does not sync but posts notification 1001 asking the
		// user to open the list.
		assertEquals("New items are on the server. Open the list to synchronize.",
				notification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		ItemsActivity list = start(ItemsActivity.class);
		// Opening the list after that notification offers a sync, which is declined here.
		assertEquals("the app offers the sync", "Synchronize the list with the server now?", shadowOf(lastDialog()).getMessage().toString());
		press(lastDialog(), DialogInterface.BUTTON_NEGATIVE);

		PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("doAutoSync", true).commit();
		secondDeviceSaves("tea");
		startService(SynchronizeService.class);
		// With auto sync on, the service syncs by itself, changes the notification text and
		// reloads the open list, which then shows the other device's item.
		assertEquals("Your list was synchronized.", notification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(List.of("tea"), rows(list));

		Item honey = item("honey");
		honey.isChanged = true;
		db().getItemDao().update(honey);
		startService(SynchronizeService.class);
		// A local change is uploaded on the next run too: honey gets a server id and both rows
		// show.
		assertEquals(List.of("honey", "tea"), rows(list).stream().sorted().toList());
		assertTrue(db().getItemDao().queryForEq("name", "honey").get(0).id.length() > 0);
	}

	@Test
	public void pushRegistrationIsSentAndPushStartsSync() throws Exception {
		loggedIn();
		// The device id is the key under which the server stores this device's push registration.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		ItemsActivity list = start(ItemsActivity.class);
		// Starting the list while logged in sends a push registration request.
		Intent register = shadowOf(list).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());

		Intent registered = new Intent(TrebaC2dmReceiver.REGISTRATION_CALLBACK_INTENT).putExtra("registration_id", "reg-1");
		new TrebaC2dmReceiver().onReceive(RuntimeEnvironment.getApplication(), registered);
		idle();
		// The registration callback sends the registration id to the server, which lists it under
		// this device.
		assertEquals(Map.of("device-1", "reg-1"), server.devices(user));

		new TrebaC2dmReceiver().onReceive(list, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "somebody"));
		// A push whose payload names another user starts nothing, while one naming this user
		// starts the sync service.
		assertEquals(null, shadowOf(list).getNextStartedService());
		new TrebaC2dmReceiver().onReceive(list, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", user));
		assertEquals(SynchronizeService.class.getName(), shadowOf(list).getNextStartedService().getComponent().getClassName());

		list.findViewById(R.id.buttonPrefs).performClick();
		MyPreferenceActivity settings = follow(list, MyPreferenceActivity.class);
		shadowOf(settings).clickMenuItem(R.id.menuLogout);
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
		settings.finish();
		returnResult(settings, list);
		// Logging out removes the device from the server and unregisters from push.
		assertEquals(Map.of(), server.devices(user));
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(list).getNextStartedService().getAction());
	}
}
