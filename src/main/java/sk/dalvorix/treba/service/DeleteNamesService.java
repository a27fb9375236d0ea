/*
 * Service that, once created, deletes every KeyValue row whose key is AC_NAME and then stops
 * itself; it cannot be bound. The work runs in onCreate on the main thread, after super.onCreate
 * has set up the OrmLite helper.
 */
package sk.dalvorix.treba.service;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import sk.dalvorix.treba.model.DatabaseHelper;
import sk.dalvorix.treba.model.KeyValue;

public class DeleteNamesService extends OrmLiteBaseService<DatabaseHelper> {

    @Override
    public void onCreate() {
        Log.d("treba_sk", "DeleteNamesService...");
        super.onCreate();

        deleteNames();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    private void deleteNames() {

        try {
            DeleteBuilder<KeyValue, Integer> pd = getHelper().getKeyValueDao().deleteBuilder();
            pd.where().eq(KeyValue.PROP_KEY, KeyValue.AC_NAME);
            getHelper().getKeyValueDao().delete(pd.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e("treba_sk", e.getMessage(), e);
        }

        // Reached also after an SQLException, so a failed delete does not leave the service
        // running.
        this.stopSelf();
    }
}
