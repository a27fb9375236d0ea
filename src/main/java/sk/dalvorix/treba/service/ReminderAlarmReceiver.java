/*
 * Broadcast receiver that turns a reminder alarm into a notification: it reads the item name and
 * time from the intent extras, formats them into the reminder_title and reminder_text strings, and
 * posts a notification that opens ItemsActivity with SHOW_LIST. Vibration and sound follow the
 * NOTIF_VIBRATE and NOTIF_SOUND preferences, both on when unset. It then starts
 * RefreshReminderService, so SysUtils.refreshReminders runs again.
 */
package sk.dalvorix.treba.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.text.MessageFormat;

import sk.dalvorix.treba.ActivityUtil;
import sk.dalvorix.treba.ItemsActivity;
import sk.dalvorix.treba.R;
import sk.dalvorix.treba.util.SysUtils;
import sk.dalvorix.treba.util.Utils;

public class ReminderAlarmReceiver extends BroadcastReceiver {

    /**
     * builder and res are set afresh in every onReceive call, so nothing carries over between
     * broadcasts.
     */
    private NotificationCompat.Builder builder;
    private Resources res;

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        builder = new NotificationCompat.Builder(context);
        res = context.getResources();


        // Precondition: the intent carries extras; the name fills argument 0 of both strings and
        // the time fills argument 1 of reminder_text.
        Bundle extras = intent.getExtras();
        String remItemName = extras.getString(SysUtils.REM_ITEM_NAME);
        String remItemTime = extras.getString(SysUtils.REM_ITEM_TIME);

        CharSequence tickerText = MessageFormat.format(context.getString(R.string.reminder_title), remItemName);
        CharSequence contentText = MessageFormat.format(context.getString(R.string.reminder_text), remItemName, remItemTime);

        Intent notificationIntent = new Intent(context, ItemsActivity.class);
        notificationIntent.putExtra(ActivityUtil.ACTION, ActivityUtil.SHOW_LIST);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_CANCEL_CURRENT drops any existing pending intent with this request code, which
        // SynchronizeService also uses, so only the newest notification's tap target stays live.
        PendingIntent contentIntent = PendingIntent.getActivity(context, Utils.TREBA_SK_PI_REQ_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Lights are always on; e.g. with vibrate on and sound off, defaults becomes
        // DEFAULT_LIGHTS | DEFAULT_VIBRATE.
        int defaults = Notification.DEFAULT_LIGHTS;

        if (sp.getBoolean(SysUtils.NOTIF_VIBRATE, true)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (sp.getBoolean(SysUtils.NOTIF_SOUND, true)) {
            defaults |= Notification.DEFAULT_SOUND;
        }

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

        // NOT_REM_ID keeps this notification apart from the sync notification (NOT_ID). A later
        // reminder replaces the previous reminder notification.
        mNotificationManager.notify(Utils.NOT_REM_ID, notification);
        Intent serviceIntent = new Intent(context, RefreshReminderService.class);
        context.startService(serviceIntent);
    }
}
