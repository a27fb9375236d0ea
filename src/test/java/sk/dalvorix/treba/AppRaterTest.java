/*
 * Checks AppRater through the items screen. usedSince writes the launch count and first launch
 * time straight into the prefs file AppRater reads. Each start of ItemsActivity is then expected
 * to count one more launch on top of those values. So usedSince(10, 5) gives six launches, under
 * seven. usedSince(1, 6) gives seven launches in one day, under three days. usedSince(3, 6) meets
 * both thresholds.
 */
package sk.dalvorix.treba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rating prompt and the drawer's links to other apps. */
public class AppRaterTest extends AppTest {

	/**
	 * 24 × 3,600,000 = 86,400,000 ms in a day.
	 */
	private static final long DAY = 24L * 3600000;

	private static void usedSince(long daysAgo, long launches) {
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
				.putLong("launch_count", launches).putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * DAY).commit();
	}

	private static String shownTitle() {
		AlertDialog dialog = lastDialog();
		// Returns null when no dialog exists or the latest one is closed, so an earlier dismissed
		// dialog does not count.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void asksAfterEnoughLaunchesAndDaysUntilNoThanks() {
		usedSince(10, 5);
		start(ItemsActivity.class).finish();
		assertNotEquals("Rate Treba", shownTitle());

		usedSince(1, 6);
		start(ItemsActivity.class).finish();
		assertNotEquals("Rate Treba", shownTitle());

		// Exactly three days ago still qualifies, because the check uses >= and the clock has
		// moved on since the write.
		usedSince(3, 6);
		start(ItemsActivity.class);
		assertEquals("Rate Treba", shownTitle());
		// Later stores nothing, so the next start, now the eighth launch, asks again.
		press(lastDialog(), DialogInterface.BUTTON_NEUTRAL);
		start(ItemsActivity.class);
		assertEquals("later asks again", "Rate Treba", shownTitle());
		// No thanks sets the flag, and the next start returns before counting.
		press(lastDialog(), DialogInterface.BUTTON_NEGATIVE);
		start(ItemsActivity.class);
		assertNotEquals("Rate Treba", shownTitle());
	}

	@Test
	public void rateAndOtherAppsOpenStorePages() {
		usedSince(5, 20);
		ItemsActivity list = start(ItemsActivity.class);
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
		// The id comes from getPackageName, so the expected URL follows the application id.
		assertEquals("market://details?id=sk.dalvorix.treba", shadowOf(list).getNextStartedActivity().getDataString());

		// Each drawer entry opens a store page for its app's package id.
		list.findViewById(R.id.app_hangman).performClick();
		assertEquals("market://details?id=com.example.hangman", shadowOf(list).getNextStartedActivity().getDataString());
		list.findViewById(R.id.app_easy_silencer).performClick();
		assertEquals("market://details?id=com.example.silencer", shadowOf(list).getNextStartedActivity().getDataString());
		list.findViewById(R.id.app_football).performClick();
		assertEquals("market://details?id=com.example.footballguide", shadowOf(list).getNextStartedActivity().getDataString());
	}
}
