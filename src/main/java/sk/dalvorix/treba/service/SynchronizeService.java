/*
 * Background sync service: onCreate starts an AsyncTask that runs synchronize off the main thread,
 * then posts DataChangedEvent on the bus if local data changed and stops the service. synchronize
 * asks for the server's latest date. When that date differs from the stored one and was not
 * already handled, it syncs if auto-sync is on, otherwise flags a sync prompt, and it shows a
 * notification. Otherwise, with auto-sync on, it pushes items still marked isChanged. The static
 * checkedDate and syncTime persist across service instances within the process.
 */
package sk.dalvorix.treba.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import sk.dalvorix.treba.ActivityUtil;
import sk.dalvorix.treba.ItemsActivity;
import sk.dalvorix.treba.R;
import sk.dalvorix.treba.action.SyncAction;
import sk.dalvorix.treba.model.DatabaseHelper;
import sk.dalvorix.treba.model.Item;
import sk.dalvorix.treba.util.BusProvider;
import sk.dalvorix.treba.util.DataChangedEvent;
import sk.dalvorix.treba.util.SysUtils;
import sk.dalvorix.treba.util.Utils;

public class SynchronizeService extends OrmLiteBaseService<DatabaseHelper> {


    /**
     * Last server date a notification was shown for; being static, it stops the same new date from
     * notifying twice within one process, but it resets when the process restarts.
     */
    private static String checkedDate = null;

    /**
     * Retry interval in minutes: set back to 1 after a handled new date or a successful push, and
     * doubled after each SQLException in the push branch (1, 2, 4, 8), then passed to
     * setForceSync.
     */
    private static int syncTime = 1;

    private NotificationCompat.Builder builder;
    private Resources res;

    /**
     * Default shared preferences, read for DO_AUTO_SYNC and written for DO_SYNC; assigned in
     * onCreate before the AsyncTask starts.
     */
    SharedPreferences dataStorage = null;

    @Override
    public void onCreate() {
        Log.w("treba_sk", "SynchronizeService start...");

        super.onCreate();

        dataStorage = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        builder = new NotificationCompat.Builder(this);
        res = getResources();

        // Keeps the sync calls and database queries off the main thread that onCreate runs on;
        // onPostExecute comes back on the main thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return synchronize();
            }

            @Override
            protected void onPostExecute(Boolean dataChanged) {
                super.onPostExecute(dataChanged);
                if (dataChanged) {
                    Log.d("treba_sk", "post DataChangedEvent...");
                    BusProvider.getInstance().post(new DataChangedEvent());
                }
                // Stops the service only after the task finishes, whether or not data changed.
                SynchronizeService.this.stopSelf();
            }
        }.execute();

    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    /**
     * Returns true when the local data changed: pending local changes were pushed, or an auto-sync
     * brought new server data down.
     */
    private boolean synchronize() {
        boolean dataChanged = false;

        SysUtils su = SysUtils.getInstance(getBaseContext());
        String userName = su.getUsername();
        // Without a stored username nothing is done and false is returned.
        if (userName != null) {
            String maxDate = SyncAction.getInstance(getHelper()).getMaxDate(userName, su.getPassword());
            String oldMaxDate = su.getMax(userName);
            // Entered when the server date differs from the stored one or none is stored yet:
            // stored null and server X enters, stored X and server X goes to the else branch, and
            // a null maxDate also goes there.
            if (maxDate != null && ((oldMaxDate == null && maxDate != null) || !oldMaxDate.equals(maxDate))) {
                // A date already handled in this process is skipped, and the run returns false
                // without touching preferences.
                if (checkedDate == null || !maxDate.equals(checkedDate)) {
                    checkedDate = maxDate;
                    Context context = getApplicationContext();
                    CharSequence tickerText = getString(R.string.notif_title1);
                    CharSequence contentText = getString(R.string.notif_text1);
                    final Intent notificationIntent = new Intent(context, ItemsActivity.class);

                    // With auto-sync on, data is pulled at once. On ST_OK the notification
                    // text changes and tapping opens the list with action SHOW_LIST. On
                    // failure, or with auto-sync off, doSync is set for the app's sync dialog and
                    // the default texts are shown.
                    if (dataStorage.getBoolean(SysUtils.DO_AUTO_SYNC, false)) {
                        int resSync = SyncAction.getInstance(getHelper()).synchronize(userName, su.getPassword(), su);

                        // Runs after any sync attempt, whatever its result.
                        SysUtils.getInstance(getBaseContext()).refreshReminders(getHelper());

                        if (resSync == SyncAction.ST_OK) { // OK
                            dataChanged = true;
                            tickerText = getString(R.string.notif_title1);
                            contentText = getString(R.string.notif_text2);
                            notificationIntent.putExtra(ActivityUtil.ACTION, ActivityUtil.SHOW_LIST);
                        }
                        else { // error
                            setSyncDialogShow();
                        }
                    }
                    else {
                        setSyncDialogShow();
                    }

                    showNotification(context, tickerText, contentText, notificationIntent);

                    // Reset after every handled new date, even when the sync failed.
                    syncTime = 1;
                }
            } else {
                if (dataStorage.getBoolean(SysUtils.DO_AUTO_SYNC, false)) {
                    try {
                        getHelper().getWritableDatabase();
                        QueryBuilder<Item, Integer> qb = getHelper().getItemDao().queryBuilder();
                        qb.setWhere(qb.where().eq(Item.PROP_IS_CHANGED, true));
                        PreparedQuery<Item> pq = qb.prepare();
                        // Syncs only if at least one item is still marked isChanged, and counts only a
                        // sync that succeeded. queryForFirst stops at the first match.
                        if (getHelper().getItemDao().queryForFirst(pq) != null
                                && SyncAction.getInstance(getHelper()).synchronize(userName, su.getPassword(), su) == SyncAction.ST_OK) {
                            dataChanged = true;
                            syncTime = 1;
                        }
                    } catch (SQLException e) {
                        Log.e("treba_sk", "error: " + e.getMessage(), e);
                        e.printStackTrace();
                        // Only an SQLException doubles the interval; a sync that returns something
                        // other than ST_OK leaves syncTime unchanged.
                        syncTime *= 2;
                        Log.d("treba_sk", "next syncTime interval in minutes = " + syncTime);
                        SysUtils.getInstance(getBaseContext()).setForceSync(syncTime);
                    }
                }
            }
        }
        return dataChanged;
    }


    /**
     * commit blocks until the value is written; it is called only from synchronize, on the
     * AsyncTask worker thread.
     */
    private void setSyncDialogShow() {
        SharedPreferences.Editor editor = dataStorage.edit();
        editor.putBoolean(SysUtils.DO_SYNC, true);

        editor.commit();

    }

    /**
     * NOT_ID is separate from reminder notifications. The request code is shared with
     * ReminderAlarmReceiver, so their pending intents replace each other. Only lights are used;
     * the vibration and sound preferences are not read here.
     */
    private void showNotification(Context context, CharSequence tickerText, CharSequence contentText, Intent notificationIntent) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(context, Utils.TREBA_SK_PI_REQ_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        int defaults = Notification.DEFAULT_LIGHTS;

        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_not)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                .setTicker(res.getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(tickerText)
                .setContentText(contentText)
                .setDefaults(defaults);
        Notification notification = builder.build();

        // Sharing NOT_ID, a later sync notification replaces an earlier one that is still showing.
        mNotificationManager.notify(Utils.NOT_ID, notification);
    }
}
