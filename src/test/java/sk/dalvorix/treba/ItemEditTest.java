/*
 * Drives ItemActivity both from the list and on its own, and checks the results in the database
 * through db(). suggestions reads whatever an AutoCompleteTextView's adapter holds at the moment.
 * only also asserts that exactly one item is stored, so each test works on a single item.
 * Reminders are picked in DateTimeActivity, which the form opens when the reminder field gains
 * focus; its result comes back through returnResult. The voice test first runs with no recognizer
 * installed, then registers one with the shadow package manager, so the same menu item starts
 * recognition.
 */
package sk.dalvorix.treba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import sk.dalvorix.treba.model.Item;
import sk.dalvorix.treba.model.Store;

/** Adding and editing an item, and voice input. */
public class ItemEditTest extends AppTest {

	/**
	 * Reads the items through the adapter as it is now, which depends on the data present when the
	 * form was created.
	 */
	private static List<String> suggestions(Activity activity, int field) {
		ListAdapter adapter = ((AutoCompleteTextView) activity.findViewById(field)).getAdapter();
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			all.add(adapter.getItem(i).toString());
		}
		return all;
	}

	/**
	 * Fails unless exactly one item exists, so it also proves that no duplicate row was written.
	 */
	private Item only() throws Exception {
		List<Item> items = db().getItemDao().queryForAll();
		assertEquals(1, items.size());
		return items.get(0);
	}

	@Test
	public void addItemWithReminderFromTheMenu() throws Exception {
		ItemsActivity list = start(ItemsActivity.class);
		shadowOf(list).clickMenuItem(R.id.menuAdd);
		ItemActivity form = follow(list, ItemActivity.class);
		// The title tells adding apart from editing. The edit test expects "Edit item".
		assertEquals("Add item", form.getActionBar().getTitle());

		// With an empty name, only a toast appears and nothing is stored.
		form.findViewById(R.id.okButton).performClick();
		assertEquals("Name is required", lastToast());
		assertTrue(db().getItemDao().queryForAll().isEmpty());

		type(form, R.id.editName, "milk");
		type(form, R.id.editStore2, "Tesco");
		type(form, R.id.editAmount, "2 l");
		// Focusing the reminder field, rather than clicking it, opens the picker.
		form.findViewById(R.id.reminder).requestFocus();
		DateTimeActivity picker = follow(form, DateTimeActivity.class);
		assertEquals("Date and time", picker.getActionBar().getTitle());
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, 3);
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		((TimePicker) picker.findViewById(R.id.timePicker)).setCurrentHour(18);
		((TimePicker) picker.findViewById(R.id.timePicker)).setCurrentMinute(30);
		shadowOf(picker).clickMenuItem(R.id.menuOk);
		returnResult(picker, form);
		when.set(Calendar.HOUR_OF_DAY, 18);
		when.set(Calendar.MINUTE, 30);
		// Seconds and milliseconds are cleared, because the saved reminder holds whole minutes
		// only.
		when.set(Calendar.SECOND, 0);
		when.set(Calendar.MILLISECOND, 0);
		// The field shows the locale's date format, then a space, then its time format.
		assertEquals(DateFormat.getDateFormat(form).format(when.getTime()) + " " + DateFormat.getTimeFormat(form).format(when.getTime()),
				text(form, R.id.reminder));

		form.findViewById(R.id.okButton).performClick();
		idle();
		assertTrue(form.isFinishing());
		returnResult(form, list);

		Item saved = only();
		// Joining the fields with | makes one assertion report all of them at once.
		assertEquals("milk|Tesco|2 l|" + when.getTime(), saved.name + "|" + saved.store + "|" + saved.amount + "|" + saved.reminder);
		// The new item is expected at adapter position 1, not 0.
		assertEquals("milk", ((Item) list.getListAdapter().getItem(1)).name);
	}

	@Test
	public void reminderClearsAndSaveAndAddLeavesEmptyFormWithSuggestions() throws Exception {
		Store tesco = new Store();
		tesco.name = "Tesco";
		tesco.active = true;
		db().getStoreDao().create(tesco);
		// This store keeps the default active flag. The checks below expect it in the selection
		// dialog but not among the store suggestions.
		Store hidden = new Store();
		hidden.name = "Lidl";
		db().getStoreDao().create(hidden);

		ItemActivity form = start(ItemActivity.class);
		form.findViewById(R.id.buttonStoreSelect).performClick();
		choose(lastDialog(), "Tesco");
		assertEquals("Tesco", text(form, R.id.editStore2));
		type(form, R.id.editName, "bread");
		form.findViewById(R.id.reminder).requestFocus();
		DateTimeActivity picker = follow(form, DateTimeActivity.class);
		assertEquals("Date and time", picker.getActionBar().getTitle());
		// Pressing OK without changing anything still sets a reminder.
		shadowOf(picker).clickMenuItem(R.id.menuOk);
		returnResult(picker, form);
		assertTrue(text(form, R.id.reminder).length() > 0);
		form.findViewById(R.id.buttonReminderClear).performClick();
		assertEquals("", text(form, R.id.reminder));

		// Save-and-add stores the item without a reminder, empties the form and keeps it open.
		shadowOf(form).clickMenuItem(R.id.menuOkAdd);
		idle();
		assertEquals("", text(form, R.id.editName) + text(form, R.id.editStore2));
		assertTrue(!form.isFinishing());
		assertEquals(null, only().reminder);

		// A fresh form suggests the saved name and only the active store.
		ItemActivity next = start(ItemActivity.class);
		assertEquals(List.of("bread"), suggestions(next, R.id.editName));
		assertEquals(List.of("Tesco"), suggestions(next, R.id.editStore2));
		next.findViewById(R.id.buttonStoreSelect).performClick();
		assertEquals(2, lastDialog().getListView().getCount());

		// After recreation from saved state, the select button is still visible and the
		// suggestions are still loaded.
		ItemActivity turned = recreate(start(ItemActivity.class));
		assertEquals(View.VISIBLE, turned.findViewById(R.id.buttonStoreSelect).getVisibility());
		assertEquals(List.of("Tesco"), suggestions(turned, R.id.editStore2));
	}

	@Test
	public void editFromLongPressAndRowMenu() throws Exception {
		Item item = new Item();
		item.name = "milk";
		item.amount = "1 l";
		db().getItemDao().create(item);
		ItemsActivity list = start(ItemsActivity.class);

		// A long press opens the editor and must not toggle the in-cart flag.
		longPress(list.getListView(), 2);
		assertFalse(only().inCart);
		ItemActivity form = follow(list, ItemActivity.class);
		assertEquals("Edit item", form.getActionBar().getTitle());
		assertEquals("1 l", text(form, R.id.editAmount));
		type(form, R.id.editAmount, "2 l");
		shadowOf(form).clickMenuItem(R.id.menuOk);
		idle();
		returnResult(form, list);
		assertEquals("2 l", only().amount);

		// Builds the row view by hand so that its more button can open the pop-up menu.
		View row = list.getListAdapter().getView(1, null, list.getListView());
		row.findViewById(R.id.btn_more).performClick();
		tapPopup("Edit");
		form = follow(list, ItemActivity.class);
		type(form, R.id.editName, "oat milk");
		form.findViewById(R.id.okButton).performClick();
		idle();
		assertEquals("oat milk", only().name);
	}

	@Test
	public void voiceInputFillsNameOrOffersRecognizer() throws Exception {
		ItemsActivity list = start(ItemsActivity.class);
		shadowOf(list).clickMenuItem(R.id.menuVoice);
		ItemActivity form = follow(list, ItemActivity.class);
		// When no activity resolves the recognizer intent, the form offers the store instead.
		assertEquals("No speech recognizer is installed. Get one from the store?", shadowOf(lastDialog()).getMessage().toString());
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://search?q=pname:com.google.android.voicesearch", shadowOf(form).getNextStartedActivity().getDataString());

		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.speech";
		recognizer.activityInfo.name = "Recognizer";
		// Registering a resolver makes the recognizer intent resolve, so the menu item now starts
		// recognition.
		shadowOf(form.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		shadowOf(form).clickMenuItem(R.id.menuVoice);
		Intent asked = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		// Two recognized phrases make the form ask which one to use, and the chosen one fills the
		// name.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(List.of("bread", "bred")));
		shadowOf(form).receiveResult(asked, Activity.RESULT_OK, heard);
		idle();
		choose(lastDialog(), "bread");
		assertEquals("bread", text(form, R.id.editName));
	}
}
