/*
 * Drives the item list screen under Robolectric. Each test seeds the database through the item
 * DAO, starts ItemsActivity, and then acts on rows, row pop-up menus, the options menu and the
 * drawer. It then compares the adapter's rows, the action bar subtitle, toasts and stored records
 * with expected values. The helpers flatten the adapter into strings, with section captions
 * prefixed by "== ", and build row views the way the list shows them, shifting positions by one
 * for the pull-to-refresh header.
 */
package sk.dalvorix.treba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import sk.dalvorix.treba.model.Item;
import sk.dalvorix.treba.model.ItemOften;

/** The list screen and what its rows, menu and drawer do. */
public class ListScreenTest extends AppTest {

	/**
	 * Creates and stores an item with only name, store and cart flag set; a test that changes more
	 * fields afterwards must write them back with update() before the activity reads the database.
	 */
	private Item item(String name, String store, boolean inCart) throws Exception {
		Item item = new Item();
		item.name = name;
		item.store = store;
		item.inCart = inCart;
		db().getItemDao().create(item);
		return item;
	}

	/** The list's rows: section captions as "== caption", items by name. */
	private static List<String> rows(ItemsActivity activity) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = activity.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			// Adapter entries that are not items are section captions, so an expected list mixes
			// "== caption" strings with item names in display order.
			rows.add(row instanceof Item ? ((Item) row).name : "== " + row);
		}
		return rows;
	}

	/** The row's view, as the list shows it; position counts the pull-to-refresh header. */
	private static View row(ItemsActivity activity, int position) {
		// The list view counts the header but the adapter does not, so list position 3 is adapter
		// index 2; a null convertView makes a fresh view on every call.
		return activity.getListAdapter().getView(position - 1, null, activity.getListView());
	}

	private static void tap(ItemsActivity activity, int position) {
		// The position is a list-view position, header included, as in row(); no view is passed,
		// so the click is handled from the position alone.
		activity.getListView().performItemClick(null, position, 0);
		idle();
	}

	/** Opens the row's pop-up menu and taps the entry with the given title. */
	private static void rowMenu(ItemsActivity activity, int position, String title) {
		row(activity, position).findViewById(R.id.btn_more).performClick();
		tapPopup(title);
	}

	/**
	 * Returns a time on the day daysFromToday away, at the full hour given, with smaller fields
	 * zeroed; at(0, 0) is today's midnight, already passed, and at(1, 10) is 10:00 tomorrow.
	 */
	private static Date at(int daysFromToday, int hour) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, daysFromToday);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	@Test
	public void listShowsSectionsStarredFirstAndRowDetails() throws Exception {
		Item bread = item("bread", "tesco", false);
		bread.amount = "2 pcs";
		bread.reminder = at(0, 0);
		db().getItemDao().update(bread);
		Item milk = item("milk", null, false);
		milk.star2 = true;
		milk.reminder = at(1, 10);
		db().getItemDao().update(milk);
		item("water", null, true);
		item("apples", "Lidl", true);

		ItemsActivity activity = start(ItemsActivity.class);

		// Starred milk leads the to-buy section though it was created after bread, and in the cart
		// apples comes before water although water was created first.
		assertEquals(List.of("== To buy", "milk", "bread", "== In the cart", "apples", "water"), rows(activity));
		// 2/4 means two items still to buy out of four; "1 due today" counts bread, whose reminder
		// is today, while milk's reminder is tomorrow.
		assertEquals("2/4 items - 1 due today", activity.getActionBar().getSubtitle().toString());
		// Position 3 is bread: header 0, caption 1, milk 2, bread 3.
		View breadRow = row(activity, 3);
		// texts() joins the row's visible texts in brackets: the name capitalized, the reminder as
		// a bare time because it falls today, the store in upper case, then the amount.
		assertEquals("[Bread][" + DateFormat.getTimeFormat(activity).format(bread.reminder) + "][TESCO][2 pcs]", texts(breadRow));
		// A reminder that is already past today, as midnight is, is drawn in dark red.
		assertEquals(activity.getResources().getColor(R.color.red_dark),
				((TextView) breadRow.findViewById(R.id.reminder)).getCurrentTextColor());
		TextView milkReminder = (TextView) row(activity, 2).findViewById(R.id.reminder);
		// A reminder on the next day reads "tomorrow" followed by the time, in dark green.
		assertEquals("tomorrow " + DateFormat.getTimeFormat(activity).format(milk.reminder), milkReminder.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.green_dark), milkReminder.getCurrentTextColor());
		// Milk has no store, so its store view is removed from the layout, not shown empty.
		assertEquals(View.GONE, row(activity, 2).findViewById(R.id.store).getVisibility());

		Item old = item("eggs", null, false);
		old.reminder = at(-3, 9);
		db().getItemDao().update(old);
		// Reloads the list after the direct database write, so the new row appears without
		// restarting the screen.
		activity.onDataChanged(null);
		idle();
		// A reminder three days back shows its date as well as its time; eggs is at position 4,
		// after milk at 2 and bread at 3.
		String date = DateFormat.getDateFormat(activity).format(old.reminder);
		assertEquals(date + " " + DateFormat.getTimeFormat(activity).format(old.reminder),
				((TextView) row(activity, 4).findViewById(R.id.reminder)).getText().toString());
	}

	@Test
	public void tapPutsIntoCartAndTakesOut() throws Exception {
		item("bread", null, false);
		item("milk", null, false);
		item("water", null, true);
		ItemsActivity activity = start(ItemsActivity.class);

		// Position 3 is milk (header, caption, bread, milk); tapping a to-buy row moves it into
		// the cart and toasts its capitalized name.
		tap(activity, 3);
		assertEquals("Milk is in the cart", lastToast());
		assertEquals(List.of("== To buy", "bread", "== In the cart", "milk", "water"), rows(activity));

		// Position 5 is now water: header, "To buy", bread, "In the cart", milk, water; tapping an
		// in-cart row takes it out.
		tap(activity, 5);
		assertEquals("Water is out of the cart", lastToast());
		assertEquals(List.of("== To buy", "bread", "water", "== In the cart", "milk"), rows(activity));

		// Position 5 is now milk, the only cart row; the pop-up entry does what a tap does.
		rowMenu(activity, 5, "Out of the cart");
		assertEquals("Milk is out of the cart", lastToast());
		// With the cart empty, its caption is no longer shown.
		assertFalse(rows(activity).contains("== In the cart"));
	}

	@Test
	public void starMovesItemToTop() throws Exception {
		item("bread", null, false);
		item("milk", null, false);
		ItemsActivity activity = start(ItemsActivity.class);

		// Position 3 is milk; the star is clicked on a freshly built row view, and the change
		// still reaches the stored item and the list order.
		row(activity, 3).findViewById(R.id.btn_star).performClick();
		idle();

		assertEquals(List.of("== To buy", "milk", "bread"), rows(activity));
		// A view rebuilt at position 2, now milk, shows the star checked from the stored flag.
		assertTrue(((CheckBox) row(activity, 2).findViewById(R.id.btn_star)).isChecked());
	}

	@Test
	public void deleteOnlyForUnsyncedItemsAfterConfirmation() throws Exception {
		Item synced = item("bread", null, false);
		// A non-empty id marks bread as already known to the server, and its menu then offers no
		// Delete entry.
		synced.id = "17";
		db().getItemDao().update(synced);
		item("milk", null, false);
		ItemsActivity activity = start(ItemsActivity.class);

		row(activity, 2).findViewById(R.id.btn_more).performClick();
		// The pop-up of the item that has an id lists only these three entries.
		assertEquals("[Into the cart][Edit][Close]",
				texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()));

		// Milk at position 3 has no id, so its menu offers Delete, which asks for confirmation
		// before removing anything.
		rowMenu(activity, 3, "Delete");
		assertEquals("Delete milk?", shadowOf(lastDialog()).getMessage().toString());
		// Cancelling the dialog keeps both rows.
		press(lastDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("== To buy", "bread", "milk"), rows(activity));

		rowMenu(activity, 3, "Delete");
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("== To buy", "bread"), rows(activity));
	}

	@Test
	public void checkoutBuysCartAndCountsOftenBought() throws Exception {
		item("milk", "Tesco", true);
		item("bread", null, false);
		ItemsActivity activity = start(ItemsActivity.class);
		// RoboMenu collects the entries that the activity adds, showing that checkout is offered
		// while something is in the cart.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menuCheckout) != null);

		shadowOf(activity).clickMenuItem(R.id.menuCheckout);
		idle();
		// Checkout removes the cart's items from the list; bread, which is not in the cart, stays.
		assertEquals(List.of("== To buy", "bread"), rows(activity));
		// Checkout is gone from the same menu once the cart is empty.
		assertNull(menu.findItem(R.id.menuCheckout));

		// A second milk, this time without a store, is put into the cart to be bought again.
		item("milk", null, true);
		activity.onDataChanged(null);
		idle();
		shadowOf(activity).clickMenuItem(R.id.menuCheckout);
		idle();

		List<ItemOften> often = db().getItemOftenDao().queryForAll();
		// Both checkouts add to a single often-bought entry for milk with count 2, although the
		// first milk had a store and the second none.
		assertEquals(1, often.size());
		assertEquals(2, often.get(0).buiedCount);
		// The bought item rows stay in the database, flagged as bought.
		assertEquals(2, db().getItemDao().queryForEq("buied", true).size());
	}

	@Test
	public void filtersByStoreAndToday() throws Exception {
		item("bread", "Tesco", false);
		item("milk", "Lidl", false);
		Item soap = item("soap", null, true);
		soap.reminder = at(0, 0);
		db().getItemDao().update(soap);
		ItemsActivity activity = start(ItemsActivity.class);

		View drawerFilter = activity.findViewById(R.id.menuStoresFilter);
		// The drawer block holds a title, remove-filter, a today entry counting items with a
		// reminder today, then each store with its count, alphabetically and in upper case; so
		// child 1 is remove-filter, 2 is today, 3 and 4 are the stores.
		assertEquals("[Filter][REMOVE FILTER][TODAY (1)][LIDL (1)][TESCO (1)]", texts(drawerFilter));

		shadowOf(activity).clickMenuItem(R.id.menuFilter);
		choose(lastDialog(), "Tesco");
		assertEquals(List.of("== To buy", "bread"), rows(activity));
		// The subtitle names the store and counts one item, but still reports soap as due today
		// although soap is filtered out, so the due count covers all items.
		assertEquals("Tesco - 1 item - 1 due today", activity.getActionBar().getSubtitle().toString());

		((android.view.ViewGroup) drawerFilter).getChildAt(2).performClick();
		idle();
		assertEquals(List.of("== In the cart", "soap"), rows(activity));
		assertEquals("Today - 1 item", activity.getActionBar().getSubtitle().toString());

		((android.view.ViewGroup) drawerFilter).getChildAt(4).performClick();
		idle();
		assertEquals(List.of("== To buy", "bread"), rows(activity));
		db().getItemDao().delete(db().getItemDao().queryForEq("name", "bread"));
		activity.onDataChanged(null);
		idle();
		// Deleting the filtered store's only item leaves the filter with nothing to show, so the
		// full list returns.
		assertEquals("filter that leaves nothing falls back", List.of("== To buy", "milk", "== In the cart", "soap"), rows(activity));

		shadowOf(activity).clickMenuItem(R.id.menuFilter);
		choose(lastDialog(), "Lidl");
		((android.view.ViewGroup) drawerFilter).getChildAt(1).performClick();
		idle();
		assertEquals(List.of("== To buy", "milk", "== In the cart", "soap"), rows(activity));
	}

	@Test
	public void setStoreModeGivesAndTakesStore() throws Exception {
		item("bread", "Tesco", false);
		item("milk", null, false);
		ItemsActivity activity = start(ItemsActivity.class);

		// Choosing a store here switches the list into a mode where a tap gives or takes that
		// store instead of moving the item into the cart.
		shadowOf(activity).clickMenuItem(R.id.menuStore);
		choose(lastDialog(), "Tesco");
		// Milk at position 3 has no store and receives the chosen one; it stays in the to-buy
		// section.
		tap(activity, 3);
		assertEquals("Tesco", db().getItemDao().queryForEq("name", "milk").get(0).store);
		assertEquals(List.of("== To buy", "bread", "milk"), rows(activity));

		// Bread at position 2 already has the chosen store, so the tap takes the store away, and
		// inCart stays false.
		tap(activity, 2);
		assertNull(db().getItemDao().queryForEq("name", "bread").get(0).store);
		assertFalse(db().getItemDao().queryForEq("name", "bread").get(0).inCart);
	}

	@Test
	public void sortOrderIsKeptAfterRestart() throws Exception {
		item("milk", null, false);
		item("apples", null, false);
		item("bread", null, false);
		ItemsActivity activity = start(ItemsActivity.class);
		// The default order is creation order.
		assertEquals(List.of("== To buy", "milk", "apples", "bread"), rows(activity));

		shadowOf(activity).clickMenuItem(R.id.menuSort);
		// Newest first reverses creation order.
		choose(lastDialog(), "Newest first");
		assertEquals(List.of("== To buy", "bread", "apples", "milk"), rows(activity));
		shadowOf(activity).clickMenuItem(R.id.menuSort);
		choose(lastDialog(), "Alphabetically");
		assertEquals(List.of("== To buy", "apples", "bread", "milk"), rows(activity));

		activity.finish();
		// A new instance started after the first one finishes still sorts alphabetically, so the
		// choice is stored outside the activity.
		assertEquals(List.of("== To buy", "apples", "bread", "milk"), rows(start(ItemsActivity.class)));
	}
}
