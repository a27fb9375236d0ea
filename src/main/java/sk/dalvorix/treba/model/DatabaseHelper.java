package sk.dalvorix.treba.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also usually provides
 * the DAOs used by the other classes.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final String LOG_NAME = "treba.sk";

    // name of the database file for your application
    private static final String DATABASE_NAME = "treba.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 11;

    // the DAO objects we use to access the tables
    private Dao<Item, Integer> itemDao = null;
    private Dao<ItemOften, Integer> itemOftenDao = null;
    private Dao<KeyValue, Integer> keyValueDao = null;
    private Dao<Store, Integer> storeDao = null;

    public DatabaseHelper(Context context) {
        // Any schema change needs a higher DATABASE_VERSION and a matching step in onUpgrade. Only
        // new installs get tables built straight from the annotated classes, through onCreate.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // SQLException cannot leave this override, so it is rethrown unchecked and opening the
        // helper fails.
        try {
            TableUtils.createTable(connectionSource, Item.class);
            TableUtils.createTable(connectionSource, ItemOften.class);
            TableUtils.createTable(connectionSource, KeyValue.class);
            TableUtils.createTable(connectionSource, Store.class);
        } catch (SQLException e) {
            Log.e(LOG_NAME, "Could not create new table", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.d(LOG_NAME,
                MessageFormat.format("db upgrade from {0} to {1}", oldVersion, newVersion));
        // Databases below version 5 are rebuilt rather than migrated. The item, item-often and
        // key-value tables are dropped, ignoring errors, and their rows are lost. onCreate then
        // creates all four tables, and none of the stepwise branches run.
        if (oldVersion < 5) {
            try {
                TableUtils.dropTable(connectionSource, Item.class, true);
                TableUtils.dropTable(connectionSource, ItemOften.class, true);
                TableUtils.dropTable(connectionSource, KeyValue.class, true);
                // after we drop the old databases, we create the new ones
                onCreate(db, connectionSource);
            } catch (SQLException e) {
                Log.e(LOG_NAME, "Could not upgrade the table", e);
                throw new RuntimeException(e);
            }
        } else {
            // The steps below are separate ifs, not else-ifs, so an old database runs every later
            // step in order. For example, version 6 gets star, then star2/isChanged, then
            // reminder, then the store table. Here "<= 5" can only mean exactly 5.
            if (oldVersion <= 5) {
                try {
                    TableUtils.createTable(connectionSource, KeyValue.class);
                } catch (SQLException e) {
                    Log.e(LOG_NAME, "Could not upgrade the table oldVersion:" + oldVersion, e);
                    throw new RuntimeException(e);
                }
            }
            if (oldVersion <= 6) {
                try {
                    // New columns get a default and are then backfilled explicitly for rows that
                    // already exist.
                    db.execSQL("ALTER TABLE 'ITEM' ADD COLUMN 'star' SMALLINT DEFAULT 0");
                    db.execSQL("update 'ITEM' set 'star' = 0");
                } catch (Exception e) {
                    Log.e(LOG_NAME, "Could not upgrade the table oldVersion:" + oldVersion, e);
                    throw new RuntimeException(e);
                }
            }
            if (oldVersion <= 7) {
                try {
                    getItemDao().executeRaw("ALTER TABLE 'ITEM' ADD COLUMN 'star2' SMALLINT DEFAULT 0");
                    getItemDao().executeRaw("update 'ITEM' set 'star2' = 0");
                    getItemDao().executeRaw("ALTER TABLE 'ITEM' ADD COLUMN 'isChanged' SMALLINT DEFAULT 0");
                    getItemDao().executeRaw("update 'ITEM' set 'isChanged' = 0");
                } catch (Exception e) {
                    Log.e(LOG_NAME, "Could not upgrade the table oldVersion:" + oldVersion, e);
                    throw new RuntimeException(e);
                }
            }
            // Versions 8 and 9 both start their upgrade at this step.
            if (oldVersion <= 9) {
                try {
                    getItemDao().executeRaw("ALTER TABLE 'ITEM' ADD COLUMN 'reminder' VARCHAR");
                    getItemDao().executeRaw("update 'ITEM' set 'reminder' = null");
                } catch (Exception e) {
                    Log.e(LOG_NAME, "Could not upgrade the table oldVersion:" + oldVersion, e);
                    throw new RuntimeException(e);
                }
            }
            if (oldVersion <= 10) {
                try {
                    // The store table first appears in version 11.
                    TableUtils.createTable(connectionSource, Store.class);
                } catch (Exception e) {
                    Log.e(LOG_NAME, "Could not upgrade the table oldVersion:" + oldVersion, e);
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Returns the Database Access Object (DAO) for the Item class. It will create it or just give the cached
     * value.
     */
    public Dao<Item, Integer> getItemDao() throws SQLException {
        // Each DAO is created on first use and the same instance is returned afterwards.
        if (itemDao == null) {
            itemDao = getDao(Item.class);
        }
        return itemDao;
    }

    public Dao<ItemOften, Integer> getItemOftenDao() throws SQLException {
        if (itemOftenDao == null) {
            itemOftenDao = getDao(ItemOften.class);
        }
        return itemOftenDao;
    }

    public Dao<KeyValue, Integer> getKeyValueDao() throws SQLException {
        if (keyValueDao == null) {
            keyValueDao = getDao(KeyValue.class);
        }
        return keyValueDao;
    }

    public Dao<Store, Integer> getStoreDao() throws SQLException {
        if (storeDao == null) {
            storeDao = getDao(Store.class);
        }
        return storeDao;
    }

    @Override
    public ConnectionSource getConnectionSource() {
        // A closed helper is only logged, with a stack trace. The connection source is still
        // returned.
        if (!isOpen()) {
            logger.error(new IllegalStateException(), "Getting connectionSource called after closed");
        }
        return super.getConnectionSource();
    }
}
