/*
 * Shows the unbought shopping items as a sectioned list, with "to buy" above "in cart", next to a
 * drawer that holds filter entries and account buttons. reload() runs reloadData() on an
 * AsyncTask, which queries the database, counts stores and today's reminders, applies the store or
 * date filter and sorts. Then refreshLists() on the UI thread rebuilds the adapters, drawer,
 * subtitle and menu from those shared fields. Row actions write one item in the background, then
 * reload and call setForceSync(1). Sync runs on a plain thread and hands its status to the UI
 * thread through res and returnRes, and bus events reload the list as well.
 */
package sk.dalvorix.treba;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import sk.dalvorix.treba.action.C2dmAction;
import sk.dalvorix.treba.action.SyncAction;
import sk.dalvorix.treba.model.Item;
import sk.dalvorix.treba.model.ItemOften;
import sk.dalvorix.treba.model.Store;
import sk.dalvorix.treba.service.TrebaC2dmReceiver;
import sk.dalvorix.treba.util.AppRater;
import sk.dalvorix.treba.util.BusProvider;
import sk.dalvorix.treba.util.C2DMessaging;
import sk.dalvorix.treba.util.DataChangedEvent;
import sk.dalvorix.treba.util.DateUtils;
import sk.dalvorix.treba.util.SectionedAdapter;
import sk.dalvorix.treba.util.SysUtils;
import sk.dalvorix.treba.util.UserData;
import sk.dalvorix.treba.util.Utils;

/**
 * The database helper reached through getHelper() and the list plumbing (getListView,
 * setListAdapter) come from the superclass; everything else the screen needs is held in the fields
 * below and rebuilt on every reload.
 */
public class ItemsActivity extends AbstractListActivity {
	// orderac typy
  private static final int ORDER_OLDEST      = 0;
  private static final int ORDER_NEWEST      = 1;
  private static final int ORDER_ALPHABETICAL = 2;

	/**
	 * Read by the first comparator in reloadData on the background thread; it is persisted under
	 * SysUtils.ITEMS_SORT and restored in onCreate.
	 */
	private int orderType = ORDER_OLDEST;

  private PullToRefreshListView pullToRefreshView;
  /**
   * Action ids handed to the QuickAction listener built in setupViewItem; ID_TO_CART and
   * ID_REMOVE_FROM_CART both lead to changeInCart, and ID_CANCEL has no branch there, so it runs
   * no action.
   */
  private static final int ID_TO_CART      = 1;
  private static final int ID_REMOVE_FROM_CART      = 2;
  private static final int ID_EDIT      = 3;
  private static final int ID_DELETE        = 4;
  private static final int ID_CANCEL        = 5;
  
  private ActionItem aiToCart;
  private ActionItem aiRemoveFromCart;
  private ActionItem aiEdit;
  private ActionItem aiDelete;
  private ActionItem aiCancel;
  
	/**
	 * Stored in res by synchronize when no network is available, and checked before the SyncAction
	 * status codes in returnRes.
	 */
	private static final int NO_INTERNET_CONNECTION = 99;
  /**
   * Unbought items not in the cart, after the store or date filter and sorting; the first section
   * of the list.
   */
  private transient List<Item> items = new ArrayList<Item>();
  /**
   * Unbought items already in the cart, sorted by name; the second section of the list.
   */
  private transient List<Item> itemsInCart = new ArrayList<Item>();
  /**
   * Concatenation of items followed by itemsInCart, kept in display order so getItem can turn a
   * list position into an item.
   */
  private transient List<Item> allItems = new ArrayList<Item>();
  private transient ProgressDialog progressDialog = null;
  /**
   * Number of to-buy items per store name. A store seen only among cart items gets a count of 1,
   * because the cart loop adds only names that are not already keys.
   */
  private transient Map<String, Integer> stores = new HashMap<String, Integer>();
  private transient List<Store> savedStores = new ArrayList<Store>();
  /**
   * Store names for the drawer and dialogs: the keys of stores plus active saved stores, sorted
   * and deduplicated ignoring case, so a saved "tesco" is skipped when "Tesco" is already present.
   */
  private transient Set<String> storesSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
  /**
   * Active store filter. When it is non-null it takes precedence over filterDate in reloadData,
   * and it is compared with item.store using case-sensitive equals.
   */
  private String store = null;
	/**
	 * Store name assigned to tapped items while the set-store action mode is open; null means the
	 * tap clears the item's store.
	 */
	private String setStoreName = null;
  
  /**
   * Next midnight while the "today" filter is on; items without a reminder or with one after this
   * instant are hidden.
   */
  private Date filterDate = null;
  private DrawerLayout mDrawerLayout;
  /**
   * First visible list position saved before an action, so that refreshLists(true) can scroll back
   * to it.
   */
  int index = 0;
  /**
   * aid of the item whose star was just toggled; refreshLists scrolls to it once and then clears
   * it.
   */
  Integer lastId = null;
  /**
   * Counts from the last reloadData: unfiltered unbought total, the total after filtering, and
   * reminders due before next midnight.
   */
  int allItemsCount = 0;
  int storeItemsCount = 0;
  int toBuyToday = 0;
  private Button buttonLogin;
  private Button buttonSync;
  private Button buttonRegister;
  private Button buttonPassword;
  private Button buttonPrefs;
  private Button buttonOften;
  private String lang;
  private String lastUserName;
  private String lastPassword;
  /**
   * Login state as of the last loginLogoutChanged, kept so that a change from logged out to logged
   * in can be detected and a sync offered.
   */
  boolean isLoggedIn = false;

  /**
   * Null until onCreateOptionsMenu runs; refreshCheckout and refreshMenu skip their work until
   * then.
   */
  private Menu menu;
  
  /**
   * Cleared by reloadData and set by refreshLists only when the cart section is shown; refreshMenu
   * removes the checkout entry while it is false.
   */
  private boolean showCheckoutButton;
  /**
   * Unfiltered item count taken before filtering, used to tell an empty filter result apart from a
   * truly empty list.
   */
  private int allItemsSize;
  
  private SysUtils sysUtils;
  
  private ListView lv;

	/**
	 * Only the most recent reload task is held, and it is the one onDestroy cancels.
	 */
	private AsyncTask<Void, Void, Void> asyncTaskReloadData;
	private View arrow_up,arrow_left;
	private View arrow_up_b1,arrow_up_b2,arrow_up_b3;
	private View arrow_left_b1,arrow_left_b2,arrow_left_b3;
	/**
	 * Looping hint animations for an empty list, built lazily the first time the list comes up
	 * empty.
	 */
	private AnimatorSet setLeft, setUp;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Non-null while the set-store action mode is open; itemClicked then assigns a store instead
	 * of toggling the cart.
	 */
	private ActionMode mActionSetStoreMode;
	private LinearLayout menuIcons;
	/**
	 * Rebuilt by every refreshLists; setStore calls notifyDataSetChanged on whichever instance is
	 * current.
	 */
	private SectionedAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
		  Crashlytics.start(this);
      setContentView(R.layout.items_list);
      mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
      
      // register for letting MAIN thread reload data
      BusProvider.getInstance().register(this);
      
  		// Preferences and login state are read once here; lang is read again in showSettings so
  		// that onActivityResult can detect a language change.
  		sysUtils = SysUtils.getInstance(getBaseContext());
  		lang = sysUtils.getPref(TrebaApplication.PREF_LOCALE, null);
  		isLoggedIn = sysUtils.isLogged();
  		
  		// nastavi order typ
  		orderType = sysUtils.getInt(SysUtils.ITEMS_SORT, ORDER_OLDEST);
  		// A stored value above ORDER_ALPHABETICAL falls back to oldest first; for example a stored
  		// 5 becomes 0.
  		if (orderType > ORDER_ALPHABETICAL)
  			orderType = ORDER_OLDEST;

      // Built once and reused by the QuickAction of every row that setupViewItem binds.
      aiToCart = new ActionItem(ID_TO_CART, getString(R.string.menuToCart), getResources().getDrawable(R.drawable.ic_cart));
      aiRemoveFromCart = new ActionItem(ID_TO_CART, getString(R.string.menuRemoveFromCart), getResources().getDrawable(R.drawable.ic_cart));
      aiEdit = new ActionItem(ID_EDIT, getString(R.string.menuEdit), getResources().getDrawable(R.drawable.ic_edit));
      aiDelete = new ActionItem(ID_DELETE, getString(R.string.menuDelete), getResources().getDrawable(R.drawable.ic_delete));
      aiCancel = new ActionItem(ID_CANCEL, getString(R.string.menuClose), getResources().getDrawable(R.drawable.ic_back));

      
      lv = getListView();
      AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent,
						final View v, final int position, long id) {
        	// The scroll position is saved before the click, because the cart toggle ends in
        	// reload(true), which restores it.
        	index = lv.getFirstVisiblePosition();
					// Positions include header rows, so getItem maps them and returns null for
					// positions beyond allItems.
					Item i = getItem(position);
					if(i!=null)
						itemClicked(i);
        }
      };

      lv.setOnItemClickListener(itemClickListener);
      // Returning true consumes the long press, so the click listener does not also toggle the
      // cart.
      lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
		public boolean onItemLongClick(AdapterView<?> parent, View v,
						int position, long id) {
					Item i = getItem(position);
					if(i!=null)
						edit(i);
					return true;
				}
			});

      pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
      // Pulling the list down starts a full server sync; returnRes ends the pull animation when it
      // finishes.
      pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
									PullToRefreshBase<ListView> refreshView) {
						loadSyncData();
					}
				});
      
      // The toggle drives the drawer indicator on the home button; onOptionsItemSelected asks it
      // first so a home tap opens or closes the drawer.
      mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

          /** Called when a drawer has settled in a completely closed state. */
          public void onDrawerClosed(View view) {
          }

          /** Called when a drawer has settled in a completely open state. */
          public void onDrawerOpened(View drawerView) {
          }
      };

      // Set the drawer toggle as the DrawerListener
      mDrawerLayout.setDrawerListener(mDrawerToggle);

      getActionBar().setDisplayHomeAsUpEnabled(true);
      getActionBar().setHomeButtonEnabled(true);
      getActionBar().setTitle(getString(R.string.list));

      // Each drawer button closes the drawer before acting, so the drawer is not left open over
      // the screen it opens.
      buttonLogin = (Button) findViewById(R.id.buttonLogin);
      buttonSync = (Button) findViewById(R.id.buttonSync);
      buttonRegister = (Button) findViewById(R.id.buttonRegister);
      buttonPassword = (Button) findViewById(R.id.buttonPassword);
      buttonOften = (Button) findViewById(R.id.buttonOften);
      buttonOften.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { mDrawerLayout.closeDrawers(); Intent intent = new Intent(ItemsActivity.this, OftenItemsActivity.class); startActivity(intent); }});
      buttonLogin.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { mDrawerLayout.closeDrawers(); showLogin(); }});
      buttonSync.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { mDrawerLayout.closeDrawers(); syncDialog(true); }});

      buttonPrefs = (Button) findViewById(R.id.buttonPrefs);
      buttonPrefs.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { mDrawerLayout.closeDrawers(); showSettings(); }});

      buttonRegister.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { mDrawerLayout.closeDrawers(); showRegister(); }});
      buttonPassword.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { mDrawerLayout.closeDrawers(); showPassword(); }});

      // The drawer's icon row is rebuilt from scratch, and which buttons it holds depends on login
      // state; loginLogoutChanged repeats this layout when the state changes.
      menuIcons = (LinearLayout) findViewById(R.id.menuIcons);
      menuIcons.removeAllViews();
      UserData userData = UserData.getInstance(getApplicationContext());

      if (userData.isLoggedIn()){
			  // The credentials are kept because loginLogoutChanged needs them to delete the
			  // server-side C2DM registration after logout, when they may no longer be stored.
			  lastUserName = sysUtils.getUsername();
			  lastPassword = sysUtils.getPassword();

      	// zaregistruj si C2DM
	      registerC2DM();

      	buttonLogin.setVisibility(View.GONE);
      	buttonRegister.setVisibility(View.GONE);
      	buttonPassword.setVisibility(View.GONE);
      	menuIcons.addView(buttonSync);
      	menuIcons.addView(buttonPrefs);
      	menuIcons.addView(buttonOften);
      } else {
      	buttonSync.setVisibility(View.GONE);
      	menuIcons.addView(buttonLogin);
      	menuIcons.addView(buttonRegister);
      	menuIcons.addView(buttonPassword);
      	menuIcons.addView(buttonPrefs);
      	menuIcons.addView(buttonOften);
      }
      
      // initialize in-app rater 
      AppRater.app_launched(this);
      
      // initialize arrows for animations   
      arrow_left = findViewById(R.id.arrow_left);
      arrow_left_b1 = findViewById(R.id.arrow_bubble1);
      arrow_left_b2 = findViewById(R.id.arrow_bubble2);
      arrow_left_b3 = findViewById(R.id.arrow_bubble3);
      arrow_up = findViewById(R.id.arrow_up);
      arrow_up_b1 = findViewById(R.id.arrow_bubble1_up);
      arrow_up_b2 = findViewById(R.id.arrow_bubble2_up);
      arrow_up_b3 = findViewById(R.id.arrow_bubble3_up);  
      
      buttonOften.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { mDrawerLayout.closeDrawers(); Intent intent = new Intent(ItemsActivity.this, OftenItemsActivity.class); startActivity(intent); }});
      // Each entry opens a market: details URI for another app; startActivity throws
      // ActivityNotFoundException if no app handles that scheme.
      findViewById(R.id.app_easy_silencer).setClickable(true);
      findViewById(R.id.app_easy_silencer).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.example.silencer")));
          }
      });
      findViewById(R.id.app_hangman).setClickable(true);
      findViewById(R.id.app_hangman).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.example.hangman")));
          }
      });
      findViewById(R.id.app_football).setClickable(true);
      findViewById(R.id.app_football).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.example.footballguide")));
          }
      });
  }

  
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // Sync the toggle state after onRestoreInstanceState has occurred.
      mDrawerToggle.syncState();
  }

  /**
   * Forwarding the configuration change lets the drawer toggle adjust its indicator.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      mDrawerToggle.onConfigurationChanged(newConfig);
  }

  
	/**
	 * Maps a list position to an item by stepping over the header rows. The first row above the
	 * items is skipped, then the "to buy" section header when that section exists, then the cart
	 * header once past the items. With 3 items and 2 in the cart, position 2 gives pos 0
	 * (items[0]) and position 6 gives 5-1-1=3, which is allItems[3], the first cart item. With an
	 * empty first section, position 2 gives 1-1=0, the first cart item.
	 */
	private Item getItem(int position) {
		int pos = position - 1;
		if (items.size() > 0)
			pos--;
		if (pos >= items.size())
			pos--;
  	Item i = null;
  	if (allItems.size() > pos)
  		i = allItems.get(pos);
		return i;
	}

  
  /**
   * The same tap either toggles the cart or, while the set-store action mode is open, assigns
   * setStoreName to the item.
   */
  protected void itemClicked(Item i) {
		if (mActionSetStoreMode==null){
		  changeInCart(i);
		} else {
			setStore(i);
		}
	}

  
  private void showLogin() {
		Intent intent = new Intent(ItemsActivity.this, LoginActivity.class);
		startActivityForResult(intent, ActivityUtil.SHOW_LOGIN);
	}

	@Override
  protected void onStart() {
      super.onStart();
      // hladaj nove veci
      reload(false);
      // The background sync sets doSync when it found new server data that it did not bring down.
      syncDialog(sysUtils.getPrefBool(SysUtils.DO_SYNC, false));
      
      // Returning to the screen always starts in normal tap mode, not in set-store mode.
      closeSetStoreActionBar();
  }

	@Override
	protected void onDestroy() {
    Log.d("treba_sk", "ItemsActivity - On Destroy...");
    // The listeners go first: cancel ends a set, and their end callback would start it again.
    if (setLeft!=null) {
    	setLeft.removeAllListeners();
    	setLeft.cancel();
    }
    if (setUp!=null) {
    	setUp.removeAllListeners();
    	setUp.cancel();
    }
    // cancel(false) lets a running doInBackground finish, but onPostExecute is skipped for a
    // cancelled AsyncTask, so no views are touched after destruction.
    if (asyncTaskReloadData!=null)
    	asyncTaskReloadData.cancel(false);

  	// we don't want to let MAIN thread reload
    BusProvider.getInstance().unregister(this);
  	// Unregistering stops DataChangedEvent from reaching, and reloading, an activity that is going
  	// away.
  	super.onDestroy();
  }
  
  
  /**
   * The prompt appears only when logged in and doSync is true. DO_SYNC is cleared on every
   * logged-in call, whether or not the prompt is accepted, and it is left untouched when logged
   * out.
   */
  private void syncDialog(boolean doSync) {
		UserData userData = UserData.getInstance(getApplicationContext());
		if (userData.isLoggedIn()) {
			if (doSync) {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(getString(R.string.synchronization));
				adb.setMessage(getString(R.string.msg_synchronize));
				adb.setNegativeButton(getString(R.string.btn_no), null);
				adb.setPositiveButton(getString(R.string.btn_yes),
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
													int which) {
										loadSyncData();
									}
								});
				adb.show();
			}
			// save preferences...
			sysUtils.savePref(SysUtils.DO_SYNC, false);
		}
	}

  /**
   * Runs on the reload AsyncTask's thread and also recursively below. synchronized serializes
   * overlapping reload tasks, which all write the same list fields. Stores and today's reminders
   * are counted after the queries but before filtering, so the drawer always reflects every
   * unbought item.
   */
  private synchronized void reloadData() {
    try {
        // load data to list
      toBuyToday = 0;
      Dao<Item, Integer> dao = getHelper().getItemDao();
      // Both queries exclude bought items; inCart alone decides which section an item lands in.
      items = dao.query(dao.queryBuilder().where().eq(Item.PROP_IN_CART, false).and().eq(Item.PROP_BUIED, false).prepare());
      itemsInCart = dao.query(dao.queryBuilder().where().eq(Item.PROP_IN_CART, true).and().eq(Item.PROP_BUIED, false).prepare());
      allItems.clear();
			// Taken before filtering; the empty-result check at the end of this method depends on
			// it being the unfiltered total.
			allItemsSize = items.size() + itemsInCart.size();
      // reload stores
			reloadSavedStores();
      reloadStoresList();
			allItemsCount = items.size() + itemsInCart.size();

			// The store filter keeps only exact, case-sensitive name matches, and filterDate is
			// ignored while a store is set.
			if (store!=null){
      	List<Item> toRemove = new ArrayList<Item>();
      	for (Item item : items){
        	if (!store.equals(item.store)){
          	toRemove.add(item);
        	}
      	}
      	items.removeAll(toRemove);
				toRemove.clear();
      	for (Item item : itemsInCart){
        	if (!store.equals(item.store)){
	          toRemove.add(item);
        	}
      	}
      	itemsInCart.removeAll(toRemove);
			} else if (filterDate!=null){
				List<Item> toRemove = new ArrayList<Item>();
      	for (Item item : items){
        	// Under the date filter an item stays only if its reminder is at or before filterDate
        	// (next midnight), so items without a reminder always drop out.
        	if ((item.reminder==null) || (item.reminder.after(filterDate))){
          	toRemove.add(item);
        	}
      	}
      	items.removeAll(toRemove);
				toRemove.clear();
      	for (Item item : itemsInCart){
        	if ((item.reminder==null) || (item.reminder.after(filterDate))){
          	toRemove.add(item);
        	}
      	}
      	itemsInCart.removeAll(toRemove);
			}
      
      // sort
      Collections.sort(items, new Comparator<Item>(){
				// The first pass orders by orderType: names compared in lower case, aid descending
				// for newest first, and aid ascending otherwise.
				@Override
				public int compare(Item i1, Item i2) {
					// alfabeticke
					if (ORDER_ALPHABETICAL == orderType) {
						return i1.name.toLowerCase().compareTo(i2.name.toLowerCase());
					}
					// najnovsie zhora
					if (ORDER_NEWEST == orderType) {
						return (i1.aid.compareTo(i2.aid)) * (-1);
					}
					// Starsie zhora
					return (i1.aid.compareTo(i2.aid));
				}
      });
      // Collections.sort is stable, so this second pass moves starred items to the top while
      // keeping the orderType order inside each group. For example, with oldest-first aids 1, 2, 3
      // where only 3 is starred, the result is 3, 1, 2.
      Collections.sort(items, new Comparator<Item>(){
 				@Override
        public int compare(Item i1, Item i2) {
        	int i = 0;
        	if (i1.star2){
        		if (!i2.star2) 
        			i = -1;
        	} else {
        		if (i2.star2) 
        			i = 1;
        	}
          return i;
        }
      });
      // allItems must hold items before itemsInCart to match the section order used by getItem.
      allItems.addAll(items);
      
      // sort
      Collections.sort(itemsInCart, new Comparator<Item>(){
 				@Override
        public int compare(Item i1, Item i2) {
          // Cart items are always ordered by name, ignoring case, whatever orderType is.
          return i1.name.toLowerCase().compareTo(i2.name.toLowerCase());
        }
      });
      allItems.addAll(itemsInCart);
      // Count after filtering, shown in the subtitle.
      storeItemsCount = items.size() + itemsInCart.size();

      showCheckoutButton = false;
			// If the store filter removed everything while unbought items exist, the filter is
			// dropped and the load repeats. For example, when the last item of the filtered store
			// is bought, the whole list comes back. The recursion stops because store is now null;
			// the date check below works the same way.
			if (items.size() == 0 && itemsInCart.size() == 0 && allItemsSize > 0 && store != null) {
				store = null;
				reloadData();
			}

 			if (items.size() == 0 && itemsInCart.size() == 0 && allItemsSize > 0 && filterDate !=null) {
				filterDate = null;
				reloadData();
			}

    } catch (SQLException e) {
    	// Failures are only logged, so the lists keep whatever this call had already assigned.
    	e.printStackTrace();
			Log.e("treba_sk", e.getMessage(), e);
    } catch (IllegalStateException e) {
    	e.printStackTrace();
			Log.e("treba_sk", e.getMessage(), e);
    }
  }

  
	/**
	 * Reads active saved stores and sorts them with Utils.sortStores; on failure the previous list
	 * stays in place.
	 */
	private void reloadSavedStores() {
		try {
		  Dao<Store, Integer> dao = getHelper().getStoreDao();
			savedStores = dao.queryForEq(Store.PROP_ACTIVE, true);
			Utils.sortStores(savedStores);
    } catch (SQLException e) {
    	e.printStackTrace();
			Log.e("treba_sk", e.getMessage(), e);
    }
	}

  
  /**
   * Rebuilds the per-store counts, storesSet and toBuyToday from the current lists. Overdue
   * reminders count too, because the test is "before next midnight". For example, items in stores
   * A, A and B plus a cart item in C give A=2, B=1, C=1.
   */
  private void reloadStoresList(){
		stores.clear();
		storesSet.clear();
		toBuyToday = 0;
    // ak item.store zo zoznamu neexistuje v stores, pridaj si
    Date midnight = DateUtils.getNextMidnight().getTime();
    for (Item item : items){
      if (item.store != null && item.store.length()>0){
        if (stores.containsKey(item.store)){
          stores.put(item.store, stores.get(item.store)+1);
        } else {
          stores.put(item.store, 1);
        }
      }
      if ((item.reminder!=null) && (item.reminder.before(midnight))){
      	toBuyToday++;
      }
    }
    for (Item item : itemsInCart){
      if (item.store != null && item.store.length()>0 && !stores.containsKey(item.store)){
        if (stores.containsKey(item.store)){
          stores.put(item.store, stores.get(item.store)+1);
        } else {
          stores.put(item.store, 1);
        }
      }
      if ((item.reminder!=null) && (item.reminder.before(midnight))){
      	toBuyToday++;
      }
    }
    // Names from the counts go in first, so when a saved store differs only in case, the casing
    // seen on items wins.
    for (String store : stores.keySet()){
     	storesSet.add(store);
    }
    for(Store s : savedStores){
    	if (!storesSet.contains(s.name)) {
    		storesSet.add(s.name);
    	}
    }
    
  }
  

	/**
	 * Runs on the UI thread after reloadData. It rebuilds the drawer, title and subtitle, then a
	 * sectioned adapter with only the non-empty sections, then the menu through refreshCheckout,
	 * since showCheckoutButton was just set. Scroll is restored either to the saved index or to
	 * the row of lastId.
	 */
	private void refreshLists(boolean scrollTo) {
    reloadFilter();
    getActionBar().setTitle(R.string.list);
    setupSubtitle();
    
    final ArrayAdapter<Item> itemsAdapter = new ArrayAdapter<Item>(this, R.layout.list_item, items) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item, null);
            }
            Item o = null;
            // The bounds checks guard against a position the adapter asks for after the backing
            // list has changed.
            if (position < items.size())
            	o = items.get(position);
            if (o != null) 
            	setupViewItem(v, o);
            return v;
        }
    };
    
    final ArrayAdapter<Item> itemsInCartAdapter = new ArrayAdapter<Item>(this, R.layout.list_item, itemsInCart) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item, null);
            }
            Item o = null;
            if (itemsInCart.size()>0 && position < itemsInCart.size())
            	o = itemsInCart.get(position);
            if (o != null) 
            	setupViewItem(v, o);
            return v;
        }
    };

    // Section captions are shown upper-cased; the recycled header view is reused when one is
    // offered.
    adapter = new SectionedAdapter(){
			@Override
			protected View getHeaderView(String caption, int index, View convertView,
					ViewGroup parent) {
		    TextView result=(TextView)convertView;

		    if (convertView==null) {
		      result = (TextView)getLayoutInflater().inflate(R.layout.header, null);
		    }

		    if (caption!=null)
		    	result.setText(caption.toUpperCase());
		    return(result);
			}};

    if (allItems.size() > 0) {
	    if (items.size()>0)
	    	adapter.addSection(getString(R.string.sectStart), itemsAdapter);
	    if (itemsInCart.size()>0){
	    	showCheckoutButton = true;
	    	adapter.addSection(getString(R.string.sectInCart), itemsInCartAdapter);
	    }
    } 

	  refreshCheckout();

    setListAdapter(adapter);

    adapter.notifyDataSetChanged();
  	
      // index is reset to 1 after use, so a later scroll request without a new index does nothing
      // (the check needs index > 1).
      if (scrollTo && index > 1) {
    	  lv.setSelection(index);
    	  index = 1;
    }
    // Scanning starts at 1 and increments before comparing, so the first item maps to row 2, after
    // the two header rows that getItem also skips. The third item therefore selects row 4.
    if (scrollTo && lastId != null) {
    	index = 1;
    	for (Item item : items){
    		index++;
    		if (item.aid.equals(lastId)){
    			  lv.setSelection(index);
    			  break;
    		}
    	}
    	lastId = null;
    }
	  
    // An empty list starts the hint arrows; the animator sets are created on first need and reused
    // afterwards.
    if (allItems.size() <= 0) {
			if (setLeft == null || setUp == null)
				setupAnimations();
  		
    	setLeft.start();
  		setUp.start();
	  }
	}


	/**
	 * Joins the store name or "today", the counts and today's reminders with " - ". For example,
	 * store "tesco" with 3 to buy and 2 in the cart gives "Tesco - 3/" followed by the plural
	 * string for 5. A zero-length result clears the subtitle rather than showing an empty one.
	 */
	private void setupSubtitle() {
		StringBuffer sb = new StringBuffer();
		if (store!=null){
			sb.append(Utils.capitalizeIfLowercase(store));
		}
		if (filterDate!=null){
  			sb.append(getString(R.string.today));
		}
		if (storeItemsCount>0){
			if (sb.length() > 0)
				sb.append(" - ");
	    if (items.size()>0) {
	    	if (itemsInCart.size()>0) {
	    		sb.append(items.size());
	    		if (items.size()>0) {
	    			sb.append("/");
	    		}
	    	}
	    	sb.append(getResources().getQuantityString(R.plurals.nr_of_items, storeItemsCount, storeItemsCount));
	    } else {
	    	sb.append(getResources().getQuantityString(R.plurals.nr_of_items, storeItemsCount, storeItemsCount));
	    }
		}
		// The due-today count is left out while the date filter is on, because the list already
		// shows exactly those items.
		if (filterDate==null && toBuyToday>0){
			if (sb.length() > 0)
				sb.append(" - ");
			sb.append(getString(R.string.today_items, toBuyToday));
		}
  	if (sb.length() > 0){
  		getActionBar().setSubtitle(sb);
  	} else {
  		getActionBar().setSubtitle(null);
  	}
	}


	/**
	 * Two looping fades run over arrow and bubble views, each step moving alpha up to 1.0 in 50
	 * ms. The left set starts with the arrow after a 1000 ms delay; the up set runs in reverse,
	 * bubble 3 first, with the delay on that first step. One cycle therefore lasts 1000 + 4 × 50 =
	 * 1200 ms.
	 */
	private void setupAnimations() {
		final int showLeftTime = 50;
		final int showUpTime = 50;
				
		float alphaLeft = 0.3f;
		ValueAnimator alphaAnimLeft = ObjectAnimator.ofFloat(arrow_left, "alpha", alphaLeft, 1.0f);
		alphaAnimLeft.setDuration(showLeftTime);
		alphaAnimLeft.setStartDelay(1000);
		ValueAnimator alphaAnimLeft1 = ObjectAnimator.ofFloat(arrow_left_b1, "alpha", 0.35f, 1.0f);
		alphaAnimLeft1.setDuration(showLeftTime);	
		ValueAnimator alphaAnimLeft2 = ObjectAnimator.ofFloat(arrow_left_b2, "alpha", 0.4f, 1.0f);
		alphaAnimLeft2.setDuration(showLeftTime);
		ValueAnimator alphaAnimLeft3 = ObjectAnimator.ofFloat(arrow_left_b3, "alpha", 0.45f, 1.0f);
		alphaAnimLeft3.setDuration(showLeftTime);
		
		float alphaUp = 0.3f;
		ValueAnimator alphaAnimUp = ObjectAnimator.ofFloat(arrow_up, "alpha", alphaUp, 1.0f);
		alphaAnimUp.setDuration(showUpTime);
		ValueAnimator alphaAnimUp1 = ObjectAnimator.ofFloat(arrow_up_b1, "alpha", 0.35f, 1.0f);
		alphaAnimUp1.setDuration(showUpTime);	
		ValueAnimator alphaAnimUp2 = ObjectAnimator.ofFloat(arrow_up_b2, "alpha", 0.4f, 1.0f);
		alphaAnimUp2.setDuration(showUpTime);
		ValueAnimator alphaAnimUp3 = ObjectAnimator.ofFloat(arrow_up_b3, "alpha", 0.45f, 1.0f);
		alphaAnimUp3.setDuration(showUpTime);
		alphaAnimUp3.setStartDelay(1000);

		setLeft = new AnimatorSet();
		setLeft.playSequentially(alphaAnimLeft, alphaAnimLeft1, alphaAnimLeft2, alphaAnimLeft3); 	
		setLeft.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {	}

			@Override
			public void onAnimationRepeat(Animator animation) { }

			// Restarting on end makes the pulse loop. onDestroy removes this listener, then cancels.
			@Override
			public void onAnimationEnd(Animator animation) {
				setLeft.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) { } });
		
		setUp = new AnimatorSet();
		// The up sequence is reversed, running from bubble 3 to the arrow, so it moves in the
		// opposite direction to the left one.
		setUp.playSequentially(alphaAnimUp3,alphaAnimUp2, alphaAnimUp1, alphaAnimUp);
		setUp.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) { }

			@Override
			public void onAnimationRepeat(Animator animation) { }

			@Override
			public void onAnimationEnd(Animator animation) {
				setUp.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) { } });
	}

	
  /**
   * Each call starts a new AsyncTask and keeps only the latest in asyncTaskReloadData. The
   * empty-list placeholder is hidden while loading, so it does not flash before the data arrives.
   */
  private void reload(final boolean scrollTo) {
  	asyncTaskReloadData = new AsyncTask<Void, Void, Void>(){
  		@Override
  		protected void onPreExecute() {
  			findViewById(R.id.emptyList).setVisibility(View.GONE);
  		}
  		
			@Override
			protected Void doInBackground(Void... params) {
				reloadData();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				refreshLists(scrollTo);
				findViewById(R.id.emptyList).setVisibility(View.VISIBLE);
			}
  	}.execute();
  }
  
  
  /**
   * Rebuilds the drawer filter entries: "remove filter", "today" and one entry per store with
   * unbought items, plus a title. The check mark shows the active choice. Saved stores without any
   * unbought item get no entry.
   */
  private synchronized void reloadFilter() {
    LinearLayout menuStoresFilter = (LinearLayout) findViewById(R.id.menuStoresFilter);
    menuStoresFilter.removeAllViews();
    
    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v;
		TextView text1;
		ImageView imageViewActive;

    // pridaj Filter
		if (toBuyToday > 0 || (storesSet != null && storesSet.size()>0)) {
			v = vi.inflate(R.layout.menu_store_item, null);
			text1 = (TextView) v.findViewById(R.id.store_name);
			text1.setText(getString(R.string.menuRemoveFilter).toUpperCase());
			imageViewActive = (ImageView)v.findViewById(R.id.imageViewActive);
			
			if (store == null && filterDate==null) {
				imageViewActive.setVisibility(ImageView.VISIBLE);
			} else {
				imageViewActive.setVisibility(ImageView.INVISIBLE);
			}
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// nastav filter
					store = null;
					filterDate = null;
					
				  mDrawerLayout.closeDrawers();
					closeSetStoreActionBar();
					
					reload(false);
				}
			});
			menuStoresFilter.addView(v);
		}
		
    // ak je toBuyToday > 0, pridaj polozku filter today
    if (toBuyToday > 0){
  		v = vi.inflate(R.layout.menu_store_item, null);
  		text1 = (TextView) v.findViewById(R.id.store_name);
  		text1.setText(getString(R.string.menuTodayFilter, Integer.valueOf(toBuyToday)).toUpperCase());
  		imageViewActive = (ImageView)v.findViewById(R.id.imageViewActive);
  		
    	// "Today" is marked only when the date filter is on without a store filter, because a
    	// store would take precedence.
    	if (store == null && filterDate!=null){
    		imageViewActive.setVisibility(ImageView.VISIBLE);
    	} else {
    		imageViewActive.setVisibility(ImageView.INVISIBLE);
    	}
    	
      v.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // nastav filter
          store = null;
        	filterDate = DateUtils.getNextMidnight().getTime();
          
          mDrawerLayout.closeDrawers();
          closeSetStoreActionBar();
          
          reload(false);
        }
      });
  		menuStoresFilter.addView(v);
    }

		if (storesSet != null && storesSet.size()>0) {
	    // The loop variable shadows the store field, which is why the field is written as
	    // this.store and ItemsActivity.this.store here.
	    for (String store : storesSet){
	        if (stores.containsKey(store)){
		    		v = vi.inflate(R.layout.menu_store_item, null);
		    		text1 = (TextView) v.findViewById(R.id.store_name);
		    		imageViewActive = (ImageView)v.findViewById(R.id.imageViewActive);
		    		
		      	if (this.store != null){
		        	if (this.store.equalsIgnoreCase(store)){
		        		imageViewActive.setVisibility(ImageView.VISIBLE);
		        	} else {
		        		imageViewActive.setVisibility(ImageView.INVISIBLE);
		        	}
		        } else {
		      		imageViewActive.setVisibility(ImageView.INVISIBLE);
		        }
		        text1.setText(MessageFormat.format("{0} ({1})", store.toUpperCase(), stores.get(store)));
		        
		        // The store name travels in the view tag, so each click listener reads it back
		        // instead of capturing the loop variable.
		        v.setTag(store);
		        v.setOnClickListener(new View.OnClickListener() {
		          public void onClick(View v) {
		            // nastav filter
		            ItemsActivity.this.store = v.getTag().toString();
		            filterDate=null;
		            
		            mDrawerLayout.closeDrawers();
								closeSetStoreActionBar();

		            reload(false);
		          }
		        });
		    		menuStoresFilter.addView(v);
	        }
	    }
		}
    
    // ak existuje poloziek v menu, tak pridaj nadpis
    if (menuStoresFilter.getChildCount()>0){
    	// The title is inserted at index 0 only after some entries exist, so an empty filter area
    	// shows nothing.
    	v = vi.inflate(R.layout.menu_store_title, null);
 			text1 = (TextView)v.findViewById(R.id.store_title);
    	text1.setText(getString(R.string.filter_label));
    	menuStoresFilter.addView(v,0);
    }
  }
  
  
  
	/**
	 * Menu changes wait until onCreateOptionsMenu has supplied the menu.
	 */
	private void refreshCheckout() {
  if (menu != null)
  	refreshMenu(menu);
}

  
  /**
   * synchronize runs on a separate named thread, while the progress dialog is shown from the UI
   * thread; returnRes dismisses it when the sync reports back.
   */
  private void loadSyncData() {
      final Runnable getItems = new Runnable() {
        public void run() {
            synchronize();
        }
      };

      Thread thread = new Thread(null, getItems, "trebask_Background");
      thread.start();
      progressDialog = ProgressDialog.show(this, getString(R.string.msg_please_wait), getString(R.string.msg_processing_data), true);
  }
  


  
  private void showOftenList() {
    Intent intent = new Intent(ItemsActivity.this, OftenItemsActivity.class);
    // The result code SHOW_OFTEN makes onActivityResult reload, because that screen can add items.
    startActivityForResult(intent, ActivityUtil.SHOW_OFTEN);
  }

  
  private void add(boolean voiceInput) {
    Intent intent = new Intent(ItemsActivity.this, ItemActivity.class);
    if (voiceInput){
      // The extra tells ItemActivity to start with voice input.
      intent.putExtra(ActivityUtil.VOICE_INPUT, true);
    }
    startActivityForResult(intent, ActivityUtil.SHOW_ITEM);
  }

  
  private void edit(final Item item) {
  	// The scroll position is saved so the list comes back to the same place after a successful
  	// edit triggers a reload.
  	index = lv.getFirstVisiblePosition();
    Intent intent = new Intent(ItemsActivity.this, ItemActivity.class);
    intent.putExtra(ActivityUtil.DATA, ActivityUtil.addData(item));
    startActivityForResult(intent, ActivityUtil.SHOW_ITEM);
  }
  

  /**
   * In one ORMLite transaction, every in-cart item not yet bought is marked bought and changed.
   * Its often-bought record is then updated or created: the first record matching the name has
   * buiedCount incremented and amount and store copied, otherwise a new record starts at 1. An
   * exception rolls the whole transaction back and is logged.
   */
  private void checkout() {
    new AsyncTask<Void, Void, Void>() {
         
      @Override
      protected Void doInBackground(Void... params) {
        try {
          // move checked items to db
        	TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
						@Override
						public Void call() throws Exception {
		  					Dao<ItemOften, Integer> ioDao = getHelper().getItemOftenDao();
		        		List<Item> inCarts = getHelper().getItemDao().queryForEq(Item.PROP_IN_CART, Boolean.valueOf(true));
		        		for (Item item : inCarts){
		        			if (!item.buied){
			        			item.buied = true;
			        			item.isChanged = true;
		              getHelper().getItemDao().update(item);
		              
		              List<ItemOften> ios = ioDao.queryForEq(ItemOften.PROP_NAME, item.name.replace("'", "''"));
		        			if (ios != null && ios.size()>0){
		        				ItemOften io = ios.get(0); 
			              	io.buiedCount++;
			        				io.amount = item.amount;
			        				io.store = item.store;
			                ioDao.update(io);
		        			} else {
		        				ItemOften io = new ItemOften();
		        				io.name = item.name;
		        				io.amount = item.amount;
		        				io.buiedCount = 1;
		        				io.store = item.store;
		              	ioDao.create(io);
		        			}
		        		}
		        	}
							return null;
						}
        	});
        } catch (SQLException e) {
        	e.printStackTrace();
    			Log.e("treba_sk", e.getMessage(), e);
        }
        return null;
      }
 
      @Override
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The list, reminders and forced sync are refreshed on the UI thread even if the
        // transaction failed.
        reload(false);
     	  sysUtils.refreshReminders(getHelper());
        sysUtils.setForceSync(1);
      }
    }.execute();
  }
  


	/**
	 * Runs on the background thread from loadSyncData. Any exception is turned into ST_ERROR, and
	 * the UI thread then reads res in returnRes.
	 */
	private void synchronize() {
    if (Utils.isNetworkAvailable(getBaseContext())) {
        try {
            String user = sysUtils.getUsername();
            String passwd = sysUtils.getPassword();
            res = SyncAction.getInstance(getHelper()).synchronize(user, passwd, sysUtils);
            // refresh reminders
            SysUtils.getInstance(getBaseContext()).refreshReminders(getHelper());
        } catch (Exception e) {
        		Log.e("treba_sk", e.getMessage(), e);
            res = SyncAction.ST_ERROR;
        }
    } else
    	res = NO_INTERNET_CONNECTION;
    runOnUiThread(returnRes);
  }
  

  /**
   * Written by the sync thread and read by returnRes on the UI thread after runOnUiThread.
   */
  private int res = 0;
  /**
   * On the UI thread this closes the progress dialog, ends the pull-to-refresh animation whether
   * the sync came from a pull or the menu, reloads, and shows a toast for anything other than
   * ST_OK.
   */
  private final Runnable returnRes = new Runnable() {
    public void run() {
    	// close progress dialog, if is shown
    	if (progressDialog.isShowing()){
	    	progressDialog.dismiss();
	    	try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
    	}

    	// zrus pr v kazdom pripade
    	pullToRefreshView.onRefreshComplete();

    	// refresh
    	reload(false);

    	if (res == NO_INTERNET_CONNECTION) {
				Toast.makeText(
								getApplicationContext(),
								R.string.unable_to_synchronize_no_internet_connection,
								Toast.LENGTH_LONG).show();
        } else if (res == SyncAction.ST_NO_USER) {
            Toast.makeText(getApplicationContext(), R.string.not_logged_user_please_login_to_use_online_synchronization, Toast.LENGTH_LONG).show();
        } else if (res != SyncAction.ST_OK) {
            // Any other non-OK status is shown as its raw number.
            Toast.makeText(getApplicationContext(), "sync error: " + res, Toast.LENGTH_SHORT).show();
        }
    }
  };
  

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
  	// The menu is kept so that refreshCheckout and loginLogoutChanged can rebuild it later.
  	this.menu = menu;
  	refreshMenu(menu);
    // cancel notifications
  	NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
  	// Opening the list clears both app notifications.
  	notificationManager.cancel(Utils.NOT_ID);
  	notificationManager.cancel(Utils.NOT_REM_ID);
      
      return true;
  }


	/**
	 * The menu is cleared and re-inflated so that entries removed earlier come back when their
	 * condition changes. Sync and login are mutually exclusive, set-store is hidden under a store
	 * filter, checkout is hidden without a cart section, and the filter entry is hidden without
	 * stores.
	 */
	private void refreshMenu(Menu menu) {
		if (menu!=null){
			menu.clear();
	  	getMenuInflater().inflate(R.menu.items, menu);
	  	
			UserData userData = UserData.getInstance(getApplicationContext());
			boolean isLogged = userData.isLoggedIn();
			if (!isLogged)
				menu.removeItem(R.id.menuSync);
			else
				menu.removeItem(R.id.menuLogin);
			
	  	if (store!=null){
	  		menu.removeItem(R.id.menuStore);
	  	}
	  	if (!showCheckoutButton){
	  		menu.removeItem(R.id.menuCheckout);
	  	}

	  	if (storesSet.size()<1){
	  		menu.removeItem(R.id.menuFilter);
	  	}
		}
	}

  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
  	// The drawer toggle handles the home button first; every other choice closes the drawer before
  	// acting.
  	if (mDrawerToggle.onOptionsItemSelected(item)) {
          return true;
      }

  	mDrawerLayout.closeDrawers();
  	
      switch (item.getItemId()) {
      case R.id.menuVoice: add(true); return true;
      case R.id.menuCheckout: checkout(); return true;
      case R.id.menuAdd: add(false); return true;
      case R.id.menuOften: showOftenList(); return true;
      case R.id.menuFilter: showFilterStore(); return true;
      case R.id.menuStore: showSetStore(); return true;
      case R.id.menuStores: showStoreList(); return true;
      case R.id.menuSync: loadSyncData(); return true;
      case R.id.menuSettings: showSettings(); return true;
      case R.id.menuLogin: showLogin(); return true;
      case R.id.menuSort: showSort(); return true;
      }
      return super.onOptionsItemSelected(item);
  }

  
  private void showStoreList() {
      Intent intent = new Intent(ItemsActivity.this, StoreListActivity.class);
      startActivityForResult(intent, ActivityUtil.SHOW_STORES);
	}


	/**
	 * Enters set-store mode and then opens the store picker, so the picked store applies to the
	 * items tapped afterwards.
	 */
	private void showSetStore() {
  	mActionSetStoreMode = startActionMode(mActionSetStoreModeCallback);
  	setStoreTitle();
  	showStores();
	}


	/**
	 * Needs the action mode to be active; a null setStoreName is shown as "remove store".
	 */
	private void setStoreTitle() {
		if (setStoreName!=null)
			mActionSetStoreMode.setTitle(Utils.capitalizeIfLowercase(setStoreName));
  	else
  		mActionSetStoreMode.setTitle(R.string.menuRemoveStore);
	}

	
	/**
	 * The local items list shadows the field. Index 0 is the "remove store" label, and the rest
	 * are storesSet names, capitalized only for display. With no stores the array is empty, the
	 * dialog is skipped and the action mode is closed; one store already gives two rows and a
	 * dialog.
	 */
	private void showStores() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(R.string.menuSelectStore));
      
      List<String> items = new ArrayList<String>();
      items.addAll(storesSet);
      if (items.size()>0)
      	items.add(0, getString(R.string.menuRemoveStore));
      
      String[] storesArray = items.toArray(new String[] {});
      for (int i=0; i<storesArray.length; i++){
      	storesArray[i] = Utils.capitalizeIfLowercase(storesArray[i]);
      }

      if (storesArray.length > 1){
	      builder.setItems(storesArray, new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialogInterface, int item) {

	          	if (item==0)
	          		setStoreName = null;
	          	else
	          		setStoreName = items.get(item);

	          	setStoreTitle();
	          }
	      });
	      AlertDialog alert = builder.create();
	      alert.show();
      } else {
      	closeSetStoreActionBar();
      }
  }

	
  /**
   * finish() also triggers onDestroyActionMode, which clears the field; clearing it here as well
   * keeps the field null even before that callback runs.
   */
  private void closeSetStoreActionBar() {
  	if (mActionSetStoreMode!=null) {
  		mActionSetStoreMode.finish();
  		mActionSetStoreMode = null;
  	}
	}
  

	/**
	 * Lists only stores that have unbought items, with "remove filter" at index 0. Picking a store
	 * leaves filterDate set, but reloadData ignores the date while a store is chosen.
	 */
	private void showFilterStore() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(R.string.title_filter_store));
      
      List<String> items = new ArrayList<String>();
      for (String store : storesSet){
	      if (stores.containsKey(store)){
		      items.add(store);
	      }
      }
      
      if (items.size()>0)
      	items.add(0, getString(R.string.menuRemoveFilter));
      
      String[] storesArray = items.toArray(new String[] {});
      for (int i=0; i<storesArray.length; i++){
      	storesArray[i] = Utils.capitalizeIfLowercase(storesArray[i]);
      }

      builder.setItems(storesArray, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int item) {

          	if (item==0){
              store = null;
            	filterDate = null;
          	} else {
              store = items.get(item);
          	}
            reload(false);
          }
      });
      AlertDialog alert = builder.create();
      alert.show();
  }

	  
  private void showSort() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.list_sorting_title);

    List<String> sortTypes = new ArrayList<String>();
    sortTypes.add(getString(R.string.list_sorting_oldest_first));
    sortTypes.add(getString(R.string.list_sorting_newes_first));
    sortTypes.add(getString(R.string.list_sorting_alphabetically));

    String[] sortTypesArray = sortTypes.toArray(new String[] {});

    // The tapped row index becomes orderType directly, is saved without blocking, and the list is
    // reloaded in the new order.
    builder.setItems(sortTypesArray, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int item) {
        	orderType = item;
        	sysUtils.savePrefAsync(SysUtils.ITEMS_SORT, orderType);
          reload(false);
        }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }


	@Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      switch (requestCode) {
      case ActivityUtil.SHOW_ITEM:
          // Items are reloaded only when the item screen reports RESULT_OK.
          if (resultCode == RESULT_OK) {
              reload(false);
          }
          break;
      case ActivityUtil.SHOW_STORES:
    		// Store counts are recomputed without a reload, so the drawer shows the change at the
    		// next refreshLists.
    		reloadSavedStores();
        reloadStoresList();
          break;
      case ActivityUtil.SHOW_OFTEN:
          // obnov zoznam
          reload(false);
          break;
      case ActivityUtil.SHOW_PREFS:
              String chosen = sysUtils.getPref(TrebaApplication.PREF_LOCALE, "");
              // lang was captured in showSettings, so a differing locale preference means the
              // language changed and the activity is restarted.
              if (lang != null && !lang.equals(chosen)){
                  // DEFAULT stands for the device's own language.
                  Locale locale = new Locale(TrebaApplication.PREF_LOCALE_DEFAULT.equals(chosen)
                          ? Resources.getSystem().getConfiguration().locale.getLanguage() : chosen);
                  refresh(locale);
              }
              // Together with the fall-through this runs twice; the second run finds isLoggedIn
              // already updated, so the sync prompt can appear at most once.
              loginLogoutChanged();
              // fall through
      case ActivityUtil.SHOW_LOGIN:
            loginLogoutChanged();
          break;
      default:
          break;
      }
  }


  /**
   * Rebuilds the menu and drawer buttons for the current login state. On logout, the C2DM
   * registration is removed using the credentials captured before logout. A change from logged out
   * to logged in offers a sync.
   */
  private void loginLogoutChanged() {
    refreshMenu(menu);
    menuIcons.removeAllViews();
    boolean loggedIn = UserData.getInstance(getApplicationContext()).isLoggedIn();
    if (!loggedIn){
        // odregistruj si C2DM
        unregisterC2DM(getBaseContext(), lastUserName, lastPassword);

        buttonLogin.setVisibility(View.VISIBLE);
        buttonRegister.setVisibility(View.VISIBLE);
        buttonPassword.setVisibility(View.VISIBLE);
        buttonSync.setVisibility(View.GONE);
        buttonPrefs.setVisibility(View.VISIBLE);
        menuIcons.addView(buttonLogin);
        menuIcons.addView(buttonRegister);
        menuIcons.addView(buttonPassword);
        menuIcons.addView(buttonPrefs);
        menuIcons.addView(buttonOften);
    } else {
      buttonLogin.setVisibility(View.GONE);
      buttonRegister.setVisibility(View.GONE);
      buttonPassword.setVisibility(View.GONE);
      buttonSync.setVisibility(View.VISIBLE);
      buttonPrefs.setVisibility(View.VISIBLE);
      menuIcons.addView(buttonSync);
      menuIcons.addView(buttonPrefs);
      menuIcons.addView(buttonOften);
    }
    if (loggedIn && !isLoggedIn){
        syncDialog(true);
    }
    isLoggedIn = loggedIn;
  }

  
  private ActionMode.Callback mActionSetStoreModeCallback = new ActionMode.Callback() {

  	@Override
  	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
  		// The action mode's only menu entry reopens the store picker.
  		mode.getMenuInflater().inflate(R.menu.set_store_menu, menu);
  		return true;
  	}

  	@Override
  	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
  		// Returning false reports that the action mode menu needs no update.
  		return false;
  	}

  	@Override
  	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
  		switch (item.getItemId()) {
      case R.id.menuSelectStore: showStores(); return true;
      default:
  	        break;
  	      }
  	      return false;
  	    }

  	  	@Override
  	  	public void onDestroyActionMode(ActionMode mode) {
  	  		// Clearing the field returns taps to toggling the cart, whether the mode ended from
  	  		// the back button or from closeSetStoreActionBar.
  	  		mActionSetStoreMode = null;
  	  	}
  		};

  
  /**
   * Expects user, password, registration id and device id in that order; with fewer than four
   * arguments it does nothing.
   */
  class DeleteRegisterTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... args) {
          	if (args.length > 3)
              C2dmAction.getInstance().deleteRegisterId(args[0], args[1], args[2], args[3]);
            return null;
        }
  }


  /**
   * Binds one row, which may be a recycled view, so every field sets its visibility in both
   * branches and every listener is replaced. The store label is hidden when it matches the active
   * filter, ignoring case. Reminders show only the time for today, "tomorrow" plus the time for
   * tomorrow, and date plus time otherwise; they are red once past and green otherwise.
   */
  private void setupViewItem(View v, final Item o) {
    TextView tvName= (TextView)v.findViewById(R.id.name);
    TextView tvStore= (TextView)v.findViewById(R.id.store);
    final TextView tvAmount = (TextView)v.findViewById(R.id.amount);
    final CheckBox star = (CheckBox)v.findViewById(R.id.btn_star);
		final ImageButton more = (ImageButton)v.findViewById(R.id.btn_more);
    final TextView tvReminder = (TextView)v.findViewById(R.id.reminder);

    if (tvName != null) {
			if (o.name != null && o.name.length() > 0) {
				tvName.setText(Utils.capitalizeIfLowercase(o.name));
				tvName.setVisibility(TextView.VISIBLE);
			} else {
				tvName.setVisibility(TextView.GONE);
			}
    }
    
    if (tvStore != null) {
      if (o.store!=null && o.store.length()>0){
        tvStore.setText(o.store.toUpperCase());
        tvStore.setVisibility(TextView.VISIBLE);
      }else{
        tvStore.setVisibility(TextView.GONE);
      }
      if (store != null && store.equalsIgnoreCase(o.store))
    		tvStore.setVisibility(TextView.GONE);
    }
    
    if (tvAmount != null) {
			if (o.amount != null && o.amount.length() > 0) {
				tvAmount.setText(o.amount);
				tvAmount.setVisibility(TextView.VISIBLE);
			} else {
				tvAmount.setVisibility(TextView.GONE);
			}
    }
    
    if (tvReminder!=null){
    	if (o.reminder!=null){
				if (DateUtils.isToday(o.reminder)){
					tvReminder.setText(android.text.format.DateFormat.getTimeFormat(getBaseContext()).format(o.reminder));
				} else if (DateUtils.isTomorrow(o.reminder)) {
					tvReminder.setText(MessageFormat.format("{0} {1}", getString(R.string.tomorrow), android.text.format.DateFormat.getTimeFormat(getBaseContext()).format(o.reminder)));
				} else {
	    		tvReminder.setText(MessageFormat.format("{0} {1}", android.text.format.DateFormat.getDateFormat(getBaseContext()).format(o.reminder), android.text.format.DateFormat.getTimeFormat(getBaseContext()).format(o.reminder)));
				}
      	tvReminder.setVisibility(TextView.VISIBLE);
    		if (o.reminder.before(Calendar.getInstance().getTime()))
    			tvReminder.setTextColor(getResources().getColor(R.color.red_dark));
    		else
    			tvReminder.setTextColor(getResources().getColor(R.color.green_dark));
    	} else {
      	tvReminder.setVisibility(TextView.GONE);
    	}
    }
    
    if (star != null){
        star.setChecked(o.star2);
        star.setOnClickListener(new View.OnClickListener(){
          public void onClick(View v) {
            if (v instanceof CheckBox) {
              CheckBox chb = (CheckBox) v; 
              o.star2 = chb.isChecked();
              // lastId makes the reload after saving scroll back to this item, even though
              // starring moves it to the top.
              lastId = o.aid;
  			  		o.isChanged = true;

	              // save to db
	              new AsyncTask<Void, Void, Void>() {
	                @Override
	                protected Void doInBackground(Void... params) {
	                  try {
	                    getHelper().getItemDao().update(o);
	                  } catch (SQLException e) {
	                  	e.printStackTrace();
	                  	Log.e("treba_sk", e.getMessage(), e);
	                  }
	                  return null;
	                }
	                @Override
	                protected void onPostExecute(Void result) {
	                  reload(true);
	                  super.onPostExecute(result);
	                }
	              }.execute();
	              // The forced sync is requested right away, without waiting for the background
	              // update to finish.
	              sysUtils.setForceSync(1);
            }
          }
        });
    }    
    
    // priprav menu icons
    final QuickAction mQuickAction 	= new QuickAction(this);
    // A fresh QuickAction is built per bind. Delete is offered only for items with an empty id,
    // matching the check inside delete.
    if (o.inCart)
    	mQuickAction.addActionItem(aiRemoveFromCart);
    else
    	mQuickAction.addActionItem(aiToCart);
    
    if (o.id== null || o.id.length()<1)
    	mQuickAction.addActionItem(aiDelete);
    mQuickAction.addActionItem(aiEdit);
    mQuickAction.addActionItem(aiCancel);
    mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
        public void onItemClick(QuickAction source, int pos, int actionId) {
            if (actionId == ID_TO_CART || actionId == ID_REMOVE_FROM_CART) {
              changeInCart(o);
            } else if (actionId == ID_DELETE) {
              delete(o);
            } else if (actionId == ID_EDIT) {
                edit(o);
            }
        }
    });
    
    
    if (more != null){
    	more.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v) {
        	mQuickAction.show(more);
        }});
    }
  }

  /**
   * The flip of inCart happens on the background thread before the update. Afterwards the UI
   * thread shows a toast for the new state, or the error message, then reloads with scroll restore
   * and forces a sync. synchronized covers only starting the task.
   */
  private synchronized void changeInCart(final Item i) {
  	index = lv.getFirstVisiblePosition();
    if(i!=null){
      new AsyncTask<Void, Void, Exception>() {
        @Override
        protected Exception doInBackground(Void... params) {
        	Exception e = null;
	        try {
	          i.inCart = (i.inCart) ? false : true;
	          i.isChanged = true;
            getHelper().getItemDao().update(i);
	        } catch (SQLException e1) {
	        		e = e1;
	        		e.printStackTrace();
	        		Log.e("treba_sk", e.getMessage(), e);
	        }
          return e;
        }
 
        @Override
        protected void onPostExecute(Exception result) {
        	if (result == null){
	          if (i.inCart)
	            Toast.makeText(ItemsActivity.this, getString(R.string.addedToCart, Utils.capitalizeIfLowercase(i.name)), Toast.LENGTH_SHORT).show();
	          else
	            Toast.makeText(ItemsActivity.this, getString(R.string.removedFromCart, Utils.capitalizeIfLowercase(i.name)), Toast.LENGTH_SHORT).show();
        	} else {
            Toast.makeText(ItemsActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
        	}
					reload(true);
          sysUtils.setForceSync(1);
        }
      }.execute();
    }
  }

  /**
   * Assigning the store an item already has clears it instead, compared with case-sensitive
   * equals. For example, with setStoreName "Tesco", an item in "Tesco" becomes storeless, and any
   * other item becomes "Tesco". The list is not re-filtered; only the rows, counts and drawer are
   * refreshed from the mutated item.
   */
  private synchronized void setStore(final Item i) {
  	index = lv.getFirstVisiblePosition();
    if(i!=null){
      new AsyncTask<Void, Void, Exception>() {
        @Override
        protected Exception doInBackground(Void... params) {
        	Exception e = null;
	        try {
						if (i.store!=null && i.store.equals(setStoreName))
							i.store = null;
						else
		          i.store = setStoreName;
	          i.isChanged = true;
            getHelper().getItemDao().update(i);
		    	} catch (SQLException e1) {
		    		e = e1;
		    		e.printStackTrace();
		 			  Log.e("treba_sk", e.getMessage(), e);
		    	}
          return e;
        }
 
        @Override
        protected void onPostExecute(Exception result) {
        	if (result != null){
            Toast.makeText(ItemsActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
        	}
    			adapter.notifyDataSetChanged();
    			reloadStoresList();
    			reloadFilter();
          sysUtils.setForceSync(1);
        }
      }.execute();
    }
  }
  
  
  /**
   * Asks for confirmation first, and only items with an empty id are deleted. Reminders refresh
   * and the forced sync runs even when the dialog is declined or not shown; a confirmed deletion
   * refreshes the reminders once more, so the deleted item's reminder goes.
   */
  private void delete(final Item i) {
  	index = lv.getFirstVisiblePosition();
    if(i!=null && (i.id == null || i.id.length()<1)) {
      AlertDialog.Builder adb=new AlertDialog.Builder(this);
      adb.setTitle(i.name);
      adb.setMessage(""+getString(R.string.msg_delete_confirm, i.name));
      adb.setPositiveButton(getString(R.string.btn_yes), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The deletion and the reload run from the dialog callback on the UI
						// thread; a failure is only logged.
						getHelper().getItemDao().delete(i);
						sysUtils.refreshReminders(getHelper());
						reload(true);
					} catch (SQLException e) {
						e.printStackTrace();
						Log.e("treba_sk", e.getMessage(), e);
					}
				}
			});
      adb.setNegativeButton(getString(R.string.btn_no), new android.content.DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {}
			});
      adb.show();
    }
	  sysUtils.refreshReminders(getHelper());
    sysUtils.setForceSync(1);
  }
  


  /** Register for C2DM messages */
  public void registerC2DM() {
      // Registration is attempted only when a username is stored.
      if (sysUtils.getUsername() != null) { 
          String registration = sysUtils.getPref(TrebaC2dmReceiver.REGISTRATION_KEY);
          // Register if nothing is cached or the cached registration has expired
          long registrationTime = sysUtils.getPrefLong(TrebaC2dmReceiver.REGISTRATION_TIME, 0);
	          // For example, a registration cached at time t is renewed once the current time
	          // passes t plus REGISTRATION_CACHE_TIME; a missing registration is requested right
	          // away.
	          if (registration == null || TrebaC2dmReceiver.REGISTRATION_CACHE_TIME+registrationTime < System.currentTimeMillis()) {
	              C2DMessaging.register(getBaseContext());
	          }
      }
  } 

  

  /**
   * Unregisters locally and, if a registration id is cached, asks the server to delete it for this
   * user and device in the background. The cached id and its timestamp are removed, so the next
   * registerC2DM registers afresh.
   */
  private void unregisterC2DM(Context context, String userName, String passwd) {
      C2DMessaging.unregister(getBaseContext());
      // delete
      String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

      String registration = sysUtils.getPref(TrebaC2dmReceiver.REGISTRATION_KEY);
      if (registration != null){
          new DeleteRegisterTask().execute(userName, passwd, registration, deviceId);
          sysUtils.removePref(TrebaC2dmReceiver.REGISTRATION_KEY);
      }
      sysUtils.removePref(TrebaC2dmReceiver.REGISTRATION_TIME);
  }

  

  /**
   * No result is expected; login state is picked up later through the login or settings results.
   */
  private void showRegister() {
    Intent intent = new Intent(ItemsActivity.this, RegisterActivity.class);
    startActivity(intent);
  }

  
  private void showPassword() {
      AlertDialog.Builder adb = new AlertDialog.Builder(this);
      adb.setTitle(getString(R.string.forgotPasswd));
      adb.setMessage(getString(R.string.msg_forgot_password));
      adb.setNegativeButton(getString(R.string.btn_back), null);
      adb.setPositiveButton(getString(R.string.btn_show), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The page is requested in the device's current language.
					String url = "http://www.shopping-service.example/register/forgotPassword?lang="
							+ Locale.getDefault().getLanguage();
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(myIntent);
				}
			});
      adb.show();
  }

  
  /**
   * Language and credentials are captured before the settings screen opens. onActivityResult
   * compares the language against this value, and logout still has the credentials for
   * unregistering C2DM.
   */
  public void showSettings() {
      lang = sysUtils.getPref(TrebaApplication.PREF_LOCALE, "");
      lastUserName = sysUtils.getUsername();
      lastPassword = sysUtils.getPassword();
      Intent intent = new Intent(ItemsActivity.this, MyPreferenceActivity.class);
      startActivityForResult(intent, ActivityUtil.SHOW_PREFS);
  }
  
  /**
   * Stores the locale string in TrebaApplication.lang, or null, then finishes this instance and
   * starts a new one, so the screen is built again under the chosen locale.
   */
  private void refresh(Locale locale){
      if ( locale != null ) {
          TrebaApplication.lang = locale.toString();
      } else {
          TrebaApplication.lang = null;
      }
      finish();
      Intent myIntent = new Intent(ItemsActivity.this, ItemsActivity.class);
      startActivity(myIntent);
  }

  
  @Subscribe
	public void onDataChanged(DataChangedEvent event) {
		// data changed elsewhere, reload the list
  	if (lv!=null)
  		index = lv.getFirstVisiblePosition();
  	// Saves the scroll position first, so that reload(true) puts the list back where the user was.
  	Log.d("treba_sk", "DataChangedEvent received, reloading...");
  	reload(true);
	}
 
}
