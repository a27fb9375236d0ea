/*
 * Service that, on creation, passes the OrmLite helper to SysUtils.refreshReminders and then stops
 * itself; ReminderAlarmReceiver starts it after posting each reminder notification.
 */
package sk.dalvorix.treba.service;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;

import sk.dalvorix.treba.model.DatabaseHelper;
import sk.dalvorix.treba.util.SysUtils;

public class RefreshReminderService extends OrmLiteBaseService<DatabaseHelper> {
    @Override
    public void onCreate() {
        Log.d("treba_sk", "RefreshReminderService...");
        // Must precede getHelper, which relies on the helper this call sets up.
        super.onCreate();

        SysUtils.getInstance(getBaseContext()).refreshReminders(getHelper());

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
