/*
 * Covers the often-bought screen and the store list. Tests seed often-bought entries, stores and
 * items through the DAOs, open each screen from the item list, and drive it by taps, long presses,
 * row pop-up menus and the options menu. The helpers read rows straight from the adapter behind
 * android.R.id.list, which has no header here, so positions are adapter indices. A form opened
 * from a list hands its result back through returnResult before the list is checked again.
 */
package sk.dalvorix.treba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import sk.dalvorix.treba.model.Item;
import sk.dalvorix.treba.model.ItemOften;
import sk.dalvorix.treba.model.Store;

/** The often-bought list and the stores. */
public class OftenAndStoresTest extends AppTest {

	private static List<String> names(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row becomes the bracketed join of its texts, such as "[Milk]", using a fresh
			// view for every index.
			names.add(texts(adapter.getView(i, null, list)));
		}
		return names;
	}

	private static View row(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Stores an often-bought entry with its purchase count and store; the count decides its place
	 * on the screen.
	 */
	private void often(String name, int count, String store) throws Exception {
		ItemOften often = new ItemOften();
		often.name = name;
		often.buiedCount = count;
		often.store = store;
		db().getItemOftenDao().create(often);
	}

	private void store(String name, boolean active) throws Exception {
		Store store = new Store();
		store.name = name;
		store.active = active;
		db().getStoreDao().create(store);
	}

	@Test
	public void oftenBoughtAddsByTapAndEditsFirst() throws Exception {
		often("bread", 1, null);
		often("milk", 3, "Tesco");
		often("eggs", 2, null);
		Item eggs = new Item();
		eggs.name = "eggs";
		db().getItemDao().create(eggs);
		ItemsActivity list = start(ItemsActivity.class);
		list.findViewById(R.id.buttonOften).performClick();
		OftenItemsActivity oftenList = follow(list, OftenItemsActivity.class);
		assertEquals("Often bought", oftenList.getActionBar().getTitle());
		// Eggs is left out because an item named eggs is already on the list; the rest is ordered
		// by count, milk (3) before bread (1).
		assertEquals(List.of("[Milk]", "[Bread]"), names(oftenList));

		// Tapping an entry puts it on the list in the cart with the entry's store and drops it
		// from this screen.
		oftenList.getListView().performItemClick(null, 0, 0);
		idle();
		assertEquals("Milk is in the cart", lastToast());
		assertEquals(List.of("[Bread]"), names(oftenList));
		assertEquals("Tesco", db().getItemDao().queryForEq("name", "milk").get(0).store);

		// A long press opens the item form, filled with the name, but creates no item yet.
		longPress(oftenList.getListView(), 0);
		assertTrue(db().getItemDao().queryForEq("name", "bread").isEmpty());
		assertEquals("bread", text(follow(oftenList, ItemActivity.class), R.id.editName));
		row(oftenList, 0).findViewById(R.id.btn_more).performClick();
		// "Edit and add" opens the same form; only saving it creates the item.
		tapPopup("Edit and add");
		ItemActivity form = follow(oftenList, ItemActivity.class);
		assertEquals("bread", text(form, R.id.editName));
		type(form, R.id.editAmount, "2");
		form.findViewById(R.id.okButton).performClick();
		idle();
		returnResult(form, oftenList);
		// Once the saved form reports back, the often-bought screen closes itself.
		assertTrue(oftenList.isFinishing());
		assertEquals("2", db().getItemDao().queryForEq("name", "bread").get(0).amount);
	}

	@Test
	public void storesAddEditHideAndDelete() throws Exception {
		store("tesco", true);
		store("Billa", true);
		ItemsActivity items = start(ItemsActivity.class);
		shadowOf(items).clickMenuItem(R.id.menuStores);
		StoreListActivity stores = follow(items, StoreListActivity.class);
		assertEquals("Stores", stores.getActionBar().getTitle());
		// Stores are listed alphabetically regardless of case, with the first letter shown in
		// upper case, as the lower-case store name shows.
		assertEquals(List.of("[Billa]", "[Tesco]"), names(stores));

		shadowOf(stores).clickMenuItem(R.id.menuAdd);
		StoreActivity form = follow(stores, StoreActivity.class);
		// Saving checks that a name is given and that no store has the same name in any letter
		// case; each failed check shows a toast, and the form can be saved again afterwards.
		form.findViewById(R.id.okButton).performClick();
		assertEquals("Name is required", lastToast());
		type(form, R.id.editName, "TESCO");
		form.findViewById(R.id.okButton).performClick();
		assertEquals("TESCO already exists", lastToast());
		type(form, R.id.editName, "Lidl");
		form.findViewById(R.id.okButton).performClick();
		idle();
		returnResult(form, stores);
		assertEquals(List.of("[Billa]", "[Lidl]", "[Tesco]"), names(stores));

		longPress(stores.getListView(), 0);
		// Opening a store's form by long press changes no store's active flag.
		assertEquals(3, activeStores().size());
		form = follow(stores, StoreActivity.class);
		assertEquals("Billa", text(form, R.id.editName));
		type(form, R.id.editName, "Billa Plus");
		// The menu's OK saves just like the OK button.
		shadowOf(form).clickMenuItem(R.id.menuOk);
		idle();
		returnResult(form, stores);
		assertEquals(List.of("[Billa Plus]", "[Lidl]", "[Tesco]"), names(stores));

		// The visibility button on row 1, the newly added store, marks it inactive and switches
		// the icon to the invisible drawable.
		row(stores, 1).findViewById(R.id.btn_visible).performClick();
		idle();
		assertEquals(List.of("Billa Plus", "tesco"), activeStores());
		assertEquals(R.drawable.ic_invisible, shadowOf(((ImageButton) row(stores, 1).findViewById(R.id.btn_visible)).getDrawable()).getCreatedFromResId());
		// Tapping the same row makes the store active again.
		stores.getListView().performItemClick(null, 1, 0);
		idle();
		assertEquals(3, activeStores().size());

		// Row 2 is the lower-case store; deleting it after confirmation removes it from the list.
		row(stores, 2).findViewById(R.id.btn_more).performClick();
		tapPopup("Delete");
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("[Billa Plus]", "[Lidl]"), names(stores));
	}

	private List<String> activeStores() throws Exception {
		List<String> names = new ArrayList<String>();
		for (Store store : db().getStoreDao().queryForEq("active", true)) {
			names.add(store.name);
		}
		// Collections.sort compares characters by code, so upper-case names sort before lower-case
		// ones and the lower-case store comes last.
		java.util.Collections.sort(names);
		return names;
	}
}
