/*
 * Lists frequently bought items that are not currently waiting unbought on the shopping list, most
 * bought first, and lets the user add them again. reload runs a raw SQL query on a background
 * thread and hands the rows to the shared items list on the UI thread, where a new adapter is
 * built. A tap, or "add" in a row's QuickAction popup, goes through createAsLast: it inserts a
 * copy into the item table and reloads with the scroll position restored. A long press, or "add
 * and edit", goes through createNew: it opens ItemActivity with a prefilled Item. When that editor
 * returns RESULT_OK, this screen also finishes with RESULT_OK. The index field carries the first
 * visible row from before an add over to the reload that follows it.
 */
package sk.dalvorix.treba;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import sk.dalvorix.treba.model.Item;
import sk.dalvorix.treba.model.ItemOften;
import sk.dalvorix.treba.util.Utils;

public class OftenItemsActivity extends AbstractListActivity {

    /**
     * Action ids for the three QuickAction entries; the popup's click listener compares actionId
     * against them.
     */
    private static final int ID_CREATE = 1;
    private static final int ID_CREATE_NEW = 2;
    private static final int ID_CANCEL = 3;
    // request code for editing a new item in ItemActivity
    private static final int REQUEST_CREATE_NEW = 2;
    private ListView lv;
    /**
     * Backing list for the adapter and every click listener. It is only refilled in onPostExecute
     * on the UI thread, and it is cleared and refilled in place so the same object is always
     * referenced.
     */
    private transient List<ItemOften> items = new ArrayList<ItemOften>();
    /**
     * The three action items are built once in onCreate and the same instances are added to every
     * row's popup.
     */
    private ActionItem aiCreate;
    private ActionItem aiCreateNew;
    private ActionItem aiCancel;
    /**
     * First visible row saved before an add or edit; reload(true) scrolls back to it and then
     * resets it to 0.
     */
    int index = 0;
    
    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The load is asynchronous, so the list is empty until onPostExecute sets the adapter; the
        // listeners below still index into items, which by then holds the loaded rows.
        reload(false);

        aiCreate = new ActionItem(ID_CREATE, getString(R.string.menuAdd), getResources().getDrawable(R.drawable.ic_add));
        aiCreateNew = new ActionItem(ID_CREATE_NEW, getString(R.string.menuAddEdit), getResources().getDrawable(R.drawable.ic_edit));
        aiCancel = new ActionItem(ID_CANCEL, getString(R.string.menuClose), getResources().getDrawable(R.drawable.ic_back));
        
        lv = getListView();
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            
             @Override
             public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                 index = lv.getFirstVisiblePosition();
                 // Position maps directly into items because the adapter is built over that same
                 // list in the same order.
                 ItemOften i = items.get(position);
                 createAsLast(i);
             }
        };
        lv.setOnItemClickListener(listener);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Returning true consumes the long press, so the normal click listener does not
                // also add the item.
                ItemOften i = items.get(position);
                createNew(i);
                return true;
            }
        });
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                back();
                res = true;
                break;
        default:
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }
    
    // GUI
    private void back() {
        // Leaving with the up arrow reports RESULT_OK rather than RESULT_CANCELED.
        setResult(RESULT_OK, null);
        finish();
    }        
    
     /**
      * scrollTo is true only after an add, so the list returns to the saved row; the first load
      * from onCreate passes false.
      */
     private void reload(final boolean scrollTo) {
             new AsyncTask<Void, Void, Void>() {
                     // Filled off the UI thread, then handed to items in onPostExecute.
                     private final List<ItemOften> loaded = new ArrayList<ItemOften>();

                     @Override
                     protected Void doInBackground(Void... params) {
                         try {
                             Dao<ItemOften, Integer> dao = getHelper().getItemOftenDao();
                             // The query drops any frequent item whose name matches an item row
                             // with buied = 0 and sorts the rest by buiedCount, highest first. For
                             // example, with "milk" on the list and not yet bought, the "milk" row
                             // is hidden, while a row with buiedCount 7 comes before one with 3.
                             GenericRawResults<ItemOften> rawResults = 
                                     dao.queryRaw("SELECT * FROM ITEMOFTEN where name not in (select item.name from item where buied = 0) order by buiedCount desc", 
                                             new RawRowMapper<ItemOften>() {
                                                 // Columns are matched by name against the four PROP_
                                                 // constants; any other column is ignored, and a
                                                 // property with no matching column keeps its default
                                                 // value.
                                                 public ItemOften mapRow(String[] columnNames, String[] resultColumns) {
                                                     ItemOften res = new ItemOften();
                                                     for (int i = 0; i < columnNames.length; i++) {
                                                         String name = columnNames[i];
                                                         if (name != null && name.equals(ItemOften.PROP_NAME))
                                                             res.name = resultColumns[i];
                                                         if (name != null && name.equals(ItemOften.PROP_STORE))
                                                             res.store = resultColumns[i];
                                                         if (name != null && name.equals(ItemOften.PROP_AMOUNT))
                                                             res.amount = resultColumns[i];
                                                         // Integer.valueOf throws NumberFormatException for a
                                                         // null or non-numeric value.
                                                         if (name != null && name.equals(ItemOften.PROP_BUIED_COUNT))
                                                             res.buiedCount = Integer.valueOf(resultColumns[i]);
                                                     }
                                                     return res;
                                                 }
                     });
                             // Iterating the raw results reads every remaining row into loaded.
                             for (ItemOften io : rawResults) {
                                 loaded.add(io);
                             }
                             rawResults.close();
                         } catch (SQLException e) {
                             e.printStackTrace();

                                 Log.e("treba_sk", e.getMessage(),
                                         e);
                         }  catch (IllegalStateException e) {
                             e.printStackTrace();

                             Log.e("treba_sk", e.getMessage(),
                                     e);
                         }  
                         return null;
                     }
                     
                     @Override
                     protected void onPostExecute(final Void result) {
                         items.clear();
                         items.addAll(loaded);
                         // The empty-list message is shown only when the query produced no rows
                         // and hidden otherwise.
                         if (items.size() == 0)
                             findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
                         else
                             findViewById(R.id.emptyText).setVisibility(View.GONE);
                         // A new adapter is created on every reload over the same items list,
                         // replacing the previous one.
                         ArrayAdapter<ItemOften> adapter =  new ArrayAdapter<ItemOften>(OftenItemsActivity.this, R.layout.list_item_often, items) {
         
                                 @Override
                                 public View getView(final int position, final View convertView, final ViewGroup parent) {
                                         // A recycled row view is reused, and a new one is
                                         // inflated only when Android passes none.
                                         View v = convertView;
         
                                         if (v == null) {
                                                 final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                 v = vi.inflate(R.layout.list_item_often, null);
                                         }
         
                                         final ItemOften o = items.get(position);
                                         if (o != null) {
                                                 final TextView tvName = (TextView) v.findViewById(R.id.name);
                                                 final ImageButton more = (ImageButton)v.findViewById(R.id.btn_more);

                                                 if (tvName != null) {
                                                     // A null or empty name hides the text view instead
                                                     // of showing a blank label.
                                                     if (o.name!= null && o.name.length() > 0)
                                                         tvName.setText(Utils.capitalizeIfLowercase(o.name));
                                                     else
                                                         tvName.setVisibility(View.GONE);
                                                 }
                                                 
                                                 // Each getView call builds its own popup whose
                                                 // listener captures this row's item o, so the chosen
                                                 // action applies to the row whose button was
                                                 // pressed.
                                                 final QuickAction mQuickAction  = new QuickAction(OftenItemsActivity.this);
                                                 mQuickAction.addActionItem(aiCreate);
                                                 mQuickAction.addActionItem(aiCreateNew);
                                                 mQuickAction.addActionItem(aiCancel);
                                                 
                                                 //setup the action item click listener
                                                 mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {   
                                                         @Override
                                                         public void onItemClick(QuickAction quickAction, int pos, int actionId) {                                           
                                                                 // ID_CANCEL has no branch, so choosing it triggers
                                                                 // neither action.
                                                                 if (actionId == ID_CREATE) {
                                                                     createAsLast(o);
                                                                 } else if (actionId == ID_CREATE_NEW) {
                                                                     createNew(o);
                                                                 }
                                                         }
                                                 });
                                                 
                                                 if (more != null) {
                                                     more.setOnClickListener(new View.OnClickListener() {
                                                         
                                                         @Override
                                                         public void onClick(View v) {
                                                             // The popup is anchored to the row's "more" button.
                                                             mQuickAction.show(more);
                                                         }
                                                     });
                                                 }
                                         }
         
                                         return v;
                                 }
                         };
                         setListAdapter(adapter);
                         // Scrolling happens only when asked for and only if a row below the top
                         // was saved; resetting index means a later plain reload does not jump.
                         if (scrollTo && index > 0) {
                             lv.setSelection(index);
                             index = 0;
                         }
                     }
             }.execute();
     }
    
    /**
     * Inserts a new Item from the frequent item's name and store, without its amount, then reloads
     * the list. The scroll position is captured first so the reload can return to it.
     */
    private void createAsLast(final ItemOften i) {
        index = lv.getFirstVisiblePosition();
        new AsyncTask<Void, Void, Void>() {
            private boolean created = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                Item item = new Item();
                item.name = i.name;
                item.store = i.store;
                // Items added this way are always marked as shared.
                item.isShared = true;
                getHelper().getItemDao().create(item);
                // Set only after create returns without throwing, so the toast below reflects an
                // actual insert.
                created = true;
                } catch (SQLException e) {
                    e.printStackTrace();

                        Log.e("treba_sk", e.getMessage(),
                                e);
                }
                return null;
            }
            

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The list is reloaded even when the insert failed, restoring the saved scroll
                // position.
                reload(true);
                // The message shows only when the item was really stored.
                if (created) {
                    Toast.makeText(OftenItemsActivity.this,
                            getString(R.string.addedToCart, Utils.capitalizeIfLowercase(i.name)), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

    }
    
    /**
     * Opens the item editor with name, amount and store copied from the frequent item; unlike
     * createAsLast, nothing is stored until the editor saves.
     */
    private void createNew(final ItemOften i) {
        index = lv.getFirstVisiblePosition();
        Intent intent = new Intent(this, ItemActivity.class);
        Item item = new Item();
        item.name = i.name;
        item.amount = i.amount;
        item.store = i.store;
        // The Item is handed over through ActivityUtil.addData under the ActivityUtil.DATA key.
        intent.putExtra(ActivityUtil.DATA, ActivityUtil.addData(item));
        startActivityForResult(intent, REQUEST_CREATE_NEW);
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_CREATE_NEW:
            // Only a saved item closes this screen and passes RESULT_OK on; a cancelled editor
            // leaves the list open and unreloaded.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, null);
                finish();
            }
            break;
        }
    }
}
