/*
 * Checks reminders from saving to notification. Saving an item from the form schedules an alarm
 * for the earliest upcoming reminder of an unbought item. The alarm's receiver shows a
 * notification and starts the refresh service, which schedules the next reminder, or none once no
 * reminder qualifies. nextAlarm() scans the alarm manager's scheduled alarms for one aimed at
 * ReminderAlarmReceiver.
 */
package sk.dalvorix.treba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import sk.dalvorix.treba.model.Item;
import sk.dalvorix.treba.service.RefreshReminderService;
import sk.dalvorix.treba.service.ReminderAlarmReceiver;

/** Reminders. */
public class ReminderTest extends AppTest {

	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600000L;

	private Item item(String name, long reminderFromNow, boolean bought) throws Exception {
		Item item = new Item();
		item.name = name;
		item.buied = bought;
		// Dividing by 1000 and multiplying back drops the milliseconds, for example 1700000123456
		// becomes 1700000123000, so the expected trigger time is a whole second.
		item.reminder = new Date((System.currentTimeMillis() + reminderFromNow) / 1000 * 1000);
		db().getItemDao().create(item);
		return item;
	}

	private static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm found = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(ReminderAlarmReceiver.class.getName())) {
				// The last matching alarm is kept, so when several target the receiver the latest
				// scheduled one counts.
				found = alarm;
			}
		}
		return found;
	}

	@Test
	public void savedReminderIsScheduledAndNotifiedThenTheNextOne() throws Exception {
		// Soap's reminder is past and the bill is bought, so bread, five hours ahead, must be
		// scheduled first, and milk, thirty hours ahead, next.
		item("soap", -HOUR, false);
		item("paid bill", HOUR, true);
		Item bread = item("bread", 5 * HOUR, false);
		Item milk = item("milk", 30 * HOUR, false);
		// With vibration off, the notification defaults should be lights and sound only.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("notif_vibrate", false).commit();

		ItemActivity form = start(ItemActivity.class);
		type(form, R.id.editName, "tea");
		form.findViewById(R.id.okButton).performClick();
		idle();

		ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
		assertEquals(bread.reminder.getTime(), alarm.getTriggerAtMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("bread", fired.getStringExtra("remItemName"));

		// Bread is deleted before the alarm fires; the notification is built from the intent's
		// extras, so it still names bread.
		db().getItemDao().delete(bread);
		new ReminderAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(1002);
		assertEquals("Reminder: bread", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("bread at " + fired.getStringExtra("remItemTime"), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, shown.defaults);

		// The receiver asks for a refresh; running the service then schedules milk as the next
		// reminder.
		Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RefreshReminderService.class.getName(), refresh.getComponent().getClassName());
		startService(RefreshReminderService.class);
		assertEquals(milk.reminder.getTime(), nextAlarm().getTriggerAtMs());

		db().getItemDao().delete(milk);
		startService(RefreshReminderService.class);
		// With milk gone, only the past and the bought reminder remain, so no alarm is left.
		assertNull("bought and past items are not reminded", nextAlarm());
	}
}
