/*
 * Keeps the app's default shared preferences and the AlarmManager behind a process-wide singleton
 * and builds on them: login name and password, per-user maxDate values, typed preference reads and
 * writes, the next reminder alarm and a forced sync alarm. The first context passed to getInstance
 * is kept for all later calls. Every write except savePrefAsync commits synchronously on the
 * calling thread. refreshReminders reads the item database on an AsyncTask before rescheduling its
 * alarm.
 */
package sk.dalvorix.treba.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Calendar;

import sk.dalvorix.treba.model.DatabaseHelper;
import sk.dalvorix.treba.model.Item;
import sk.dalvorix.treba.service.ReminderAlarmReceiver;
import sk.dalvorix.treba.service.SynchronizeReceiver;

public class SysUtils {

	/**
	 * Set once by getInstance; the static fields below are shared by every caller and filled only
	 * on that first call.
	 */
	private static SysUtils instance = null;
	static Context staticContext = null;
	static SharedPreferences dataStorage = null;

	public static final String USER_NAME = "userName";
	public static final String PASSWORD = "password";
	public static final String ITEMS_SORT = "itemsSort";
	private static final String MAX_DATE = "maxDate";

	/**
	 * Request codes that keep the reminder PendingIntent apart from the sync PendingIntent, so
	 * cancelling one never touches the other.
	 */
	public static final int REQ_CODE = 123456;
	public static final int REQ_CODE_SYNC = 123457;

	public static final String REM_ITEM_NAME = "remItemName";
	public static final String REM_ITEM_TIME = "remItemTime";
	public static final String DO_SYNC = "doSync";
	public static final String DO_AUTO_SYNC = "doAutoSync";
	public static final String NOTIF_SOUND = "notif_sound";
	public static final String NOTIF_VIBRATE = "notif_vibrate";

	static AlarmManager am;

	private SysUtils(Context ctx) {
		staticContext = ctx;
		dataStorage = PreferenceManager.getDefaultSharedPreferences(staticContext);
	}

	public static SysUtils getInstance(Context ctx) {
		if (instance == null) {
			instance = new SysUtils(ctx);
			am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		}
		return instance;
	}

	public Context getContext() {
		return staticContext;
	}

	public void logout() {
		SharedPreferences.Editor prefsEditor = dataStorage.edit();
		prefsEditor.remove(USER_NAME);
		prefsEditor.remove(PASSWORD);
		prefsEditor.commit();
	}

	public void saveLogin(String loginName, String password) {
		SharedPreferences.Editor prefsEditor = dataStorage.edit();
		prefsEditor.putString(USER_NAME, loginName);
		prefsEditor.putString(PASSWORD, password);
		prefsEditor.commit();
	}

	/**
	 * Logged in means a user name is stored; the password is not checked.
	 */
	public boolean isLogged() {
		String logName = dataStorage.getString(USER_NAME, null);
		if (logName == null) {
			return false;
		}
		return true;
	}

	public String getPref(String cod, String def) {
		return dataStorage.getString(cod, def);
	}

	public String getPref(String cod) {
		return dataStorage.getString(cod, null);
	}

	public boolean getPrefBool(String cod, boolean def) {
		return dataStorage.getBoolean(cod, def);
	}

	public long getPrefLong(String cod, long def) {
		return dataStorage.getLong(cod, def);
	}

	public void removePref(String cod) {
		SharedPreferences.Editor prefsEditor = dataStorage.edit();
		prefsEditor.remove(cod);
		prefsEditor.commit();
	}

	public void savePref(String cod, long val) {
		SharedPreferences.Editor prefsEditor = dataStorage.edit();
		prefsEditor.putLong(cod, val);
		prefsEditor.commit();
	}

	public void savePref(String cod, boolean val) {
		SharedPreferences.Editor prefsEditor = dataStorage.edit();
		prefsEditor.putBoolean(cod, val);
		prefsEditor.commit();
	}

	public void savePref(String cod, String val) {

		SharedPreferences.Editor prefsEditor = dataStorage.edit();
		prefsEditor.putString(cod, val);
		prefsEditor.commit();
	}

	/**
	 * Unlike the other writers, this one commits on an AsyncTask, so a read right after the call
	 * may still return the old value.
	 */
	public void savePrefAsync(final String cod, final int val) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				SharedPreferences.Editor prefsEditor = dataStorage.edit();
				prefsEditor.putInt(cod, val);
				prefsEditor.commit();
				return null;
			}
		}.execute();

	}

	public String getMax(String username) {
		// The key is the user name followed by "maxDate", so each user has a separate value; e.g.
		// user "eva" uses key "evamaxDate".
		return dataStorage.getString(username + MAX_DATE, null);
	}

	public String getUsername() {
		return dataStorage.getString(USER_NAME, null);
	}

	public String getPassword() {
		return dataStorage.getString(PASSWORD, null);
	}

	public void saveMax(String max, String username) {
		SharedPreferences.Editor prefsEditor = dataStorage.edit();
		// A null max removes the user's entry instead of storing null.
		if (max != null) {
			prefsEditor.putString(username + MAX_DATE, max);
		} else {
			prefsEditor.remove(username + MAX_DATE);
		}
		prefsEditor.commit();
	}

	public int getInt(String cod, int def) {
		return dataStorage.getInt(cod, def);
	}

	public void refreshReminders(final DatabaseHelper helper) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				Item res = null;
				try {
					// A closed helper is closed again and reopened through getWritableDatabase
					// before the query.
					if (!helper.isOpen()) {
						Log.w(Utils.LOG_TAG, "Opening closed database connection.");
						helper.close();
						helper.getWritableDatabase();
					}
					QueryBuilder<Item, Integer> ibQb = helper.getItemDao().queryBuilder();
					// Selects items whose reminder lies after now and whose PROP_BUIED column is
					// not true, earliest reminder first; queryForFirst takes only that one.
					ibQb.setWhere(ibQb.where().gt(Item.PROP_REMINDER, Calendar.getInstance().getTime()).and()
							.ne(Item.PROP_BUIED, Boolean.TRUE));
					ibQb = ibQb.orderBy(Item.PROP_REMINDER, true);

					res = helper.getItemDao().queryForFirst(ibQb.prepare());

				} catch (SQLException e) {
					e.printStackTrace();
					Log.e(Utils.LOG_TAG, e.getMessage(), e);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					Log.e(Utils.LOG_TAG, e.getMessage(), e);
				}

				Intent intent = new Intent(staticContext, ReminderAlarmReceiver.class);
				PendingIntent sender = PendingIntent.getBroadcast(staticContext, REQ_CODE, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// The old reminder alarm is cancelled even when the query failed or found nothing,
				// so in those cases no reminder stays scheduled.
				am.cancel(sender);

				// Checked again because time passes between the query and this point; a reminder
				// that is already past is not scheduled.
				if (res != null && res.reminder != null && res.reminder.after(Calendar.getInstance().getTime())) {
					intent.putExtra(REM_ITEM_NAME, res.name);
					intent.putExtra(
							REM_ITEM_TIME,
							MessageFormat.format("{0} {1}", DateFormat.getDateFormat(staticContext).format(res.reminder),
									DateFormat.getTimeFormat(staticContext).format(res.reminder)));
					// Fetched again so the PendingIntent carries the extras added above;
					// FLAG_UPDATE_CURRENT replaces the extras in the existing one.
					sender = PendingIntent.getBroadcast(staticContext, REQ_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					// RTC_WAKEUP fires at the wall-clock reminder time and wakes the device.
					// ReminderAlarmReceiver gets the item name and a locale-formatted "date time"
					// string.
					am.set(AlarmManager.RTC_WAKEUP, res.reminder.getTime(), sender);
				}
				return null;
			}
		}.execute();

	}

	public void setForceSync(int minutes) {
		Intent intent = new Intent(staticContext, SynchronizeReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(staticContext, REQ_CODE_SYNC, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Removes a sync alarm already set, so only one forced sync alarm with this request code
		// is pending.
		am.cancel(sender);

		sender = PendingIntent.getBroadcast(staticContext, REQ_CODE_SYNC, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The delay is minutes times 60000 ms, e.g. 15 gives 900000 ms. The product is computed in
		// int, so it fits only for minutes up to 35791.
		am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + minutes * 60000, sender);
	}

	/**
	 * Cancels the alarm set by setForceSync by rebuilding a matching PendingIntent with the same
	 * receiver and request code.
	 */
	public void removeForceSync() {
		Intent intent = new Intent(staticContext, SynchronizeReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(staticContext, REQ_CODE_SYNC, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(sender);

	}
}
