/*
 * Syncs the local item tables with the server in two directions. synchronize first pushes new and
 * changed local items through saveItems as a JSON array in a form POST. Only if that push succeeds
 * does it pull the full item list and the frequent-item list. It then replaces each local table in
 * its own transaction, stores the server's maxDate through SysUtils and clears the force-sync
 * flag. getMaxDate reads only the server's latest date. The single instance keeps the
 * DatabaseHelper most recently passed to getInstance, a shared date formatter and a lazily built
 * HTTP client. Because synchronize is a synchronized method, only one thread at a time can run it
 * on this instance.
 */
package sk.dalvorix.treba.action;

import android.util.Log;

import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dalvorix.treba.model.DatabaseHelper;
import sk.dalvorix.treba.model.Item;
import sk.dalvorix.treba.model.ItemOften;
import sk.dalvorix.treba.util.SysUtils;
import sk.dalvorix.treba.util.URLReader;
import sk.dalvorix.treba.util.Utils;

public class SyncAction extends AbstractAction {

    private static final String JSON_URL = AbstractAction.JSON_URL + "listJsonItems?";
    private static final String JSON_URL_MAX_DATE = AbstractAction.JSON_URL + "getMaxDate?";
    private static final String JSON_URL_SAVE = AbstractAction.JSON_URL + "saveJsonItems?";

    private static final String STAR = "star";
    private static final String ID = "id";
    private static final String IS_SHARED = "isShared";
    private static final String BUIED = "buied";
    private static final String AMOUNT = "amount";
    private static final String STORE = "store";
    private static final String NAME = "name";
    private static final String IN_CART = "inCart";
    private static final String REMINDER = "reminder";
    /**
     * Reminders use this pattern in both directions: day-month-year with 24-hour time down to
     * seconds.
     */
    private static final String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";

    /**
     * Return codes of synchronize.
     */
    public static final int ST_OK = 0;
    public static final int ST_NO_USER = 1;
    public static final int ST_ERROR = 2;

    /**
     * Created together with the first instance and shared by every sync, both to format outgoing
     * reminders and to parse incoming ones.
     */
    private static SimpleDateFormat df;

    private DatabaseHelper dbHelper;

    private static SyncAction instance = null;
    private DefaultHttpClient client = null;

    private SyncAction() {

    }

    /**
     * Each call replaces dbHelper, even on an existing instance, so later syncs use the helper
     * from the latest caller.
     */
    public static SyncAction getInstance(DatabaseHelper dbHelper) {
        if (instance == null) {
            instance = new SyncAction();
            df = new SimpleDateFormat(DATE_FORMAT);
        }
        instance.dbHelper = dbHelper;
        return instance;
    }

    private DatabaseHelper getHelper() {
        return dbHelper;
    }

    /**
     * Sends items flagged isChanged plus items with no server id. Returns true when nothing was
     * sent or the server took the items, false when its reply holds an "error". SQL, JSON
     * (a reply that is not JSON) and HTTP failures leave as exceptions.
     */
    private boolean saveItems(String user, String passwd) throws SQLException, JSONException, ParseException, IOException {

        // Opens the writable database before the DAO queries below run.
        getHelper().getWritableDatabase();

        List<Item> changedItems = getHelper().getItemDao().queryForEq(Item.PROP_IS_CHANGED, true);

        // Items that have no server id yet are merged into the changed list. An item that is both
        // new and changed is added once, as far as Item's equals matches the two copies.
        List<Item> newItems = getHelper().getItemDao().queryBuilder().where().isNull(Item.PROP_ID).query();
        for (Item item : newItems) {
            if (!changedItems.contains(item)) {
                changedItems.add(item);
            }
        }

        // With nothing to send, the method returns true without contacting the server, and
        // synchronize goes straight on to the pull.
        if (changedItems.size() > 0) {
            JSONArray arr = new JSONArray();
            for (Item item : changedItems) {
                JSONObject obj = new JSONObject();
                obj.put(ID, Utils.emptyIfNull(item.id));
                obj.put(NAME, Utils.emptyIfNull(item.name));
                obj.put(STORE, Utils.emptyIfNull(item.store));
                obj.put(AMOUNT, Utils.emptyIfNull(item.amount));
                obj.put(IN_CART, item.inCart);
                obj.put(BUIED, item.buied);
                obj.put(IS_SHARED, item.isShared);
                // The local star2 flag is sent under the key "star", and the pull below reads it
                // back into star2.
                obj.put(STAR, item.star2);
                // The reminder is sent only when it is set, formatted with df.
                if (item.reminder != null) {
                    obj.put(REMINDER, df.format(item.reminder));
                }
                arr.put(obj);
            }

            String data = arr.toString();

            String jsonStr = getPostString(JSON_URL_SAVE, data, user, passwd);
            Log.d("treba_sk", jsonStr);
            // Any JSON reply that has an "error" key gives false, and any other JSON gives true. A
            // reply that is not JSON throws JSONException to synchronize.
            return !new JSONObject(jsonStr).has("error");
        }

        return true;
    }

    /**
     * Returns the server's maxDate string, or null when the key is missing or the reply does not
     * parse.
     */
    public String getMaxDate(String user, String passwd) {
        String maxDate = null;

        String jsonStr = URLReader.read(JSON_URL_MAX_DATE, true, user, passwd);
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
            if (json.has("maxDate")) {
                maxDate = json.getString("maxDate");
            }
            return maxDate;
        } catch (JSONException e) {
            Log.e("treba_sk", e.getMessage(), e);
            e.printStackTrace();
        }

        return maxDate;
    }

    public synchronized int synchronize(String user, String passwd, SysUtils su) {
        int res = ST_OK;

        // Missing credentials return ST_NO_USER without any network call and leave the force-sync
        // flag in place.
        if (user == null || passwd == null) {
            res = ST_NO_USER;
        } else {
            JSONObject json;
            JSONArray itemsJson;
            JSONArray itemsJsonOften;

            boolean savedOK = false;
            try {
                // Any SQL, JSON, parse or IO failure in the push is logged and leaves savedOK
                // false.
                savedOK = saveItems(user, passwd);
            } catch (SQLException e) {
                Log.e("treba_sk", e.getMessage(), e);
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("treba_sk", e.getMessage(), e);
                e.printStackTrace();
            } catch (ParseException e) {
                Log.e("treba_sk", e.getMessage(), e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("treba_sk", e.getMessage(), e);
                e.printStackTrace();
            }

            // The pull is skipped when the push fails, because the table replace below would
            // otherwise wipe local changes that were never sent. The force-sync flag also stays
            // set in this case.
            if (!savedOK) {
                res = ST_ERROR;
            } else {

                String jsonStr = URLReader.read(JSON_URL, true, user, passwd);

                final List<Item> allItems = new ArrayList<>();
                final List<ItemOften> oftenItems = new ArrayList<>();

                boolean dataLoadedOk = false;
                String maxDate = null;
                try {
                    json = new JSONObject(jsonStr);
                    Log.d("treba_sk", json.toString());

                    // An error reply returns at once. Nothing local is touched and the force-sync
                    // flag is not cleared.
                    if (json.has("error")) {
                        Log.w("treba_sk", json.getString("error"));
                        return ST_ERROR;
                    }

                    // Both arrays are required; if either is missing, a JSONException leaves
                    // dataLoadedOk false.
                    itemsJson = json.getJSONArray("items");
                    itemsJsonOften = json.getJSONArray("itemsOften");

                    for (int i = 0; i < itemsJson.length(); i++) {
                        JSONObject jsItem = itemsJson.getJSONObject(i);
                        Item item = new Item();
                        // id, name, store, amount and the three booleans must be present in every
                        // item, while star and reminder are optional.
                        item.id = jsItem.getString(ID);
                        item.name = Utils.nullIfNull(jsItem.getString(NAME));
                        item.store = Utils.nullIfNull(jsItem.getString(STORE));
                        item.amount = Utils.nullIfNull(jsItem.getString(AMOUNT));
                        item.buied = jsItem.getBoolean(BUIED);
                        item.inCart = jsItem.getBoolean(IN_CART);
                        item.isShared = jsItem.getBoolean(IS_SHARED);
                        if (jsItem.has(STAR)) {
                            item.star2 = jsItem.getBoolean(STAR);
                        }
                        if (jsItem.has(REMINDER)) {
                            String remStr = Utils.nullIfNull(jsItem.getString(REMINDER));
                            if (remStr != null && remStr.length() > 0) {
                                // A reminder that cannot be parsed is only logged. The item is
                                // still kept, with no reminder.
                                try {
                                    item.reminder = df.parse(remStr);
                                } catch (Exception e) {
                                    Log.e("treba_sk", e.getMessage(), e);
                                    e.printStackTrace();
                                }
                            }
                        }
                        allItems.add(item);
                    }

                    for (int i = 0; i < itemsJsonOften.length(); i++) {
                        // Each frequent item is a positional array [name, buiedCount, store,
                        // amount], for example ["milk", 3, "shop", "1 l"].
                        JSONArray jo = itemsJsonOften.getJSONArray(i);
                        ItemOften itemOften = new ItemOften();
                        itemOften.name = Utils.nullIfNull(jo.getString(0));
                        itemOften.buiedCount = jo.getInt(1);
                        itemOften.store = Utils.nullIfNull(jo.getString(2));
                        itemOften.amount = Utils.nullIfNull(jo.getString(3));
                        oftenItems.add(itemOften);
                    }

                    // maxDate is saved only after both tables are replaced, so a failed write
                    // leaves the change check to sync again.
                    maxDate = json.getString("maxDate");

                    // This is set only after every item, every frequent item and maxDate have
                    // parsed. Any JSONException before it leaves both tables untouched.
                    dataLoadedOk = true;
                } catch (JSONException e) {
                    Log.e("treba_sk", e.getMessage(), e);
                    e.printStackTrace();
                }

                if (dataLoadedOk) {
                    try {
                        // The delete-all and the inserts run in one transaction, so a failure
                        // rolls back and the old items remain.
                        TransactionManager.callInTransaction(getHelper().getConnectionSource(),
                                new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        /* delete old items */
                                        getHelper().getItemDao().delete(getHelper().getItemDao().deleteBuilder().prepare());

                                        /* save new ones */
                                        for (Item item : allItems) {
                                            getHelper().getItemDao().create(item);
                                        }
                                        return null;
                                    }
                                });
                    } catch (SQLException e) {
                        // A failed item write returns before the frequent items and maxDate are
                        // saved, and it skips removeForceSync.
                        e.printStackTrace();
                        Log.e("treba_sk", e.getMessage(), e);
                        return ST_ERROR;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Log.e("treba_sk", e.getMessage(), e);
                        return ST_ERROR;
                    }
                    // save often items
                    try {
                        // This is a separate transaction. If it fails, the items are already
                        // replaced, but maxDate is not saved and the flag is not cleared.
                        TransactionManager.callInTransaction(getHelper().getConnectionSource(),
                                new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        /* delete old items */
                                        getHelper().getItemOftenDao().delete(getHelper().getItemOftenDao().deleteBuilder().prepare());

                                        /* save new ones */
                                        for (ItemOften itemOften : oftenItems) {
                                            getHelper().getItemOftenDao().create(itemOften);
                                        }

                                        return null;
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("treba_sk", e.getMessage(), e);
                        return ST_ERROR;
                    }
                    // The new maxDate is recorded for this user only after both tables have been
                    // written.
                    su.saveMax(maxDate, user);
                } else {
                    // After a parse failure the method still falls through to removeForceSync
                    // below.
                    res = ST_ERROR;
                }

                // Reached after a full sync and after a failed parse of the pull. The flag is
                // cleared through SysUtils.getInstance with su's context rather than through su
                // itself.
                SysUtils.getInstance(su.getContext()).removeForceSync();
            }
        }
        return res;
    }

    private String getPostString(final String url, String data, String user, String passwd) throws ParseException, IOException {
        HttpEntity responseEntity = doPost(url, data, user, passwd);
        return EntityUtils.toString(responseEntity);
    }

    /**
     * Posts the JSON array as the "items" field together with the credentials u and p, UTF-8
     * form-encoded and without the 100-continue handshake.
     */
    private HttpEntity doPost(final String url, String data, String user, String passwd) throws IOException, ClientProtocolException {
        DefaultHttpClient client = getHttpClient();
        HttpPost post = new HttpPost(url);
        post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("items", data));
        nameValuePairs.add(new BasicNameValuePair("u", user));
        nameValuePairs.add(new BasicNameValuePair("p", passwd));
        AbstractHttpEntity ent = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        ent.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
        ent.setContentEncoding("UTF-8");
        post.setEntity(ent);

        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        HttpResponse response = client.execute(post);
        return response.getEntity();
    }


    /* ********************************************************* GETTERS ******************************************* */
    public DefaultHttpClient getHttpClient() {
        // The client is created on first use and shared by every later post from this instance.
        if (client == null) {
            client = new DefaultHttpClient();
        }

        return client;
    }
}
