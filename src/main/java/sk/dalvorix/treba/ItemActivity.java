/*
 * Edits one shopping item (name, store, amount and an optional reminder) and writes it through the
 * DatabaseHelper DAOs. onCreate wires the buttons and fields. onPostCreate then either fills them
 * from the Item passed by key in the launching intent (reload) or, after recreation, keeps the
 * restored text and only reloads suggestions. initAutocomplete fills the name and store suggestion
 * lists and savedStores off the UI thread, and SaveItemTask runs save, which reads the fields
 * back, creates or updates the item and records new names and stores as KeyValue suggestions.
 * Reminders come from DateTimeActivity and names can come from speech recognition, both returning
 * through onActivityResult.
 */
package sk.dalvorix.treba;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sk.dalvorix.treba.model.DatabaseHelper;
import sk.dalvorix.treba.model.Item;
import sk.dalvorix.treba.model.ItemOften;
import sk.dalvorix.treba.model.KeyValue;
import sk.dalvorix.treba.model.Store;
import sk.dalvorix.treba.util.SysUtils;
import sk.dalvorix.treba.util.Utils;

public class ItemActivity extends AbstractDetailActivity {

	/**
	 * Bundle keys shared by onSaveInstanceState, onRestoreInstanceState and onPostCreate; FOCUS
	 * holds one of the FOCUS_* codes below.
	 */
	private static final String FOCUS = "FOCUS";
	private static final String RESTORED = "RESTORED";
	private static final String RESTORED_AID = "aid";
	private static final String RESTORED_REM_DATE = "remDate";
	private static final int FOCUS_NAME = 0;
	private static final int FOCUS_STORE = 1;
	private static final int FOCUS_AMOUNT = 2;

	/**
	 * Shown by okButtonClicked or okAddButtonClicked just before SaveItemTask starts, and
	 * dismissed in its onPostExecute.
	 */
	private transient ProgressDialog progressDialog = null;

	/**
	 * The item being edited; null means add mode until save creates one. A null aid means the item
	 * is not stored yet, so save calls create rather than update.
	 */
	private Item item;
	private EditText reminder;
	private ImageButton buttonReminder;
	private AutoCompleteTextView editName;
	private AutoCompleteTextView editStore;
	private EditText editAmount;
	/**
	 * The reminder shown on screen, kept apart from item.reminder until save copies it across, so
	 * cancelling leaves the item as it was.
	 */
	private Date remDate;
	/**
	 * Active stores, loaded by initAutocomplete; while it is null or empty the store picker button
	 * stays hidden.
	 */
	private List<Store> savedStores;

	/**
	 * autoCompleteName holds only stored AC_NAME values and tells save whether a name is new;
	 * autoCompleteNameAll adds the ItemOften names and feeds the name dropdown; autoCompleteStore
	 * mixes AC_STORE values with active store names.
	 */
	final List<String> autoCompleteName = new ArrayList<String>();
	final List<String> autoCompleteNameAll = new ArrayList<String>();
	final List<String> autoCompleteStore = new ArrayList<String>();
	/**
	 * isSaving is checked and set inside SaveItemTask.doInBackground; isSavingAddNew tells
	 * onPostExecute whether to finish or clear the form for another entry.
	 */
	boolean isSaving = false;
	boolean isSavingAddNew = false;
	/** The last save's failure, or null; SaveItemTask shows it. */
	private Exception saveError;
	boolean isRestored = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The app language is applied before setContentView so the inflated layout and its strings
		// use it.
		if (TrebaApplication.lang != null) {
			Configuration config = new Configuration(getResources()
					.getConfiguration());
			config.locale = new Locale(TrebaApplication.lang);
			getResources().updateConfiguration(config,
					getResources().getDisplayMetrics());
		}
		setContentView(R.layout.item);

		Button okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				okButtonClicked();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});

		buttonReminder = (ImageButton) findViewById(R.id.buttonReminderClear);
		buttonReminder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reminderClear();
			}
		});

		ImageButton buttonStoreSelect = (ImageButton) findViewById(R.id.buttonStoreSelect);
		buttonStoreSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectStore();
			}
		});

		// savedStores is still null here, so the button starts hidden; initAutocomplete's
		// onPostExecute calls this again once the stores have loaded.
		showHideSelectStoreButton(buttonStoreSelect);

		reminder = (EditText) findViewById(R.id.reminder);
		// Focusing the reminder field opens DateTimeActivity; onActivityResult clears the focus so
		// that focusing the field again reopens the picker.
		reminder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					reminder();
				}
			}
		});
		editName = (AutoCompleteTextView) findViewById(R.id.editName);
		editStore = (AutoCompleteTextView) findViewById(R.id.editStore2);
		editAmount = (EditText) findViewById(R.id.editAmount);

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void showHideSelectStoreButton(ImageButton buttonStoreSelect) {
		if (savedStores != null && savedStores.size() > 0) {
			buttonStoreSelect.setVisibility(View.VISIBLE);
		} else {
			buttonStoreSelect.setVisibility(View.GONE);
		}
	}

	private void selectStore() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.menuStore));

		// Store names go into a list, and a remove entry is put at index 0 only when there is at
		// least one store. Dialog index i therefore equals list index i. For stores A and B the
		// list is [remove, A, B], and tapping 2 sets B.
		List<String> items = new ArrayList<String>();
		if (savedStores != null) {
			for (Store s : savedStores) {
				items.add(s.name);
			}
		}
		if (items.size() > 0) {
			items.add(0, getString(R.string.menuRemoveStore));
		}
		String[] storesArray = items.toArray(new String[] {});
		// Capitalizing changes only the labels shown; the text put into editStore comes from the
		// list, which keeps the stored spelling.
		for (int i = 0; i < storesArray.length; i++) {
			storesArray[i] = Utils.capitalizeIfLowercase(storesArray[i]);
		}
		builder.setItems(storesArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int item) {
				if (item == 0) {
					editStore.setText("");
				} else {
					editStore.setText(items.get(item));
				}
			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Loads suggestions in the background and attaches the adapters on the UI thread. Store values
	 * that are empty or already listed are skipped. A database error is logged and leaves the
	 * lists partly filled, but onPostExecute still attaches them.
	 */
	private void initAutocomplete() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					List<KeyValue> kvList = getHelper().getKeyValueDao()
							.queryForEq(KeyValue.PROP_KEY, KeyValue.AC_STORE);
					for (KeyValue keyValue : kvList) {
						if (!autoCompleteStore.contains(keyValue.value) && keyValue.value.length() > 0) {
							autoCompleteStore.add(keyValue.value);
						}
					}
					savedStores = getHelper().getStoreDao().queryForEq(Store.PROP_ACTIVE, true);
					for (Store s : savedStores) {
						// Active store names are matched case-insensitively against the existing
						// suggestions, so a store that differs only in case from a stored value is
						// not listed twice.
						if (!Utils.isInCollectionCaseInsensitive(s.name, autoCompleteStore)) {
							autoCompleteStore.add(s.name);
						}
					}
					Collections.sort(autoCompleteStore, String.CASE_INSENSITIVE_ORDER);

					List<KeyValue> nameList = getHelper().getKeyValueDao()
							.queryForEq(KeyValue.PROP_KEY, KeyValue.AC_NAME);
					for (KeyValue keyValue : nameList) {
						// This check is case-sensitive, so names differing only in case each stay
						// in the list.
						if(!autoCompleteName.contains(keyValue.value)) {
							autoCompleteName.add(keyValue.value);
						}
					}

					// autoCompleteNameAll starts as a copy of the stored names, then gains every
					// ItemOften name not already in it.
					autoCompleteNameAll.addAll(autoCompleteName);
					List<ItemOften> ios = getHelper().getItemOftenDao().queryForAll();
					for (ItemOften itemOften : ios) {
						if (!autoCompleteNameAll.contains(itemOften.name)) {
							autoCompleteNameAll.add(itemOften.name);
						}
					}

					Collections.sort(autoCompleteNameAll, String.CASE_INSENSITIVE_ORDER);

				} catch (SQLException e1) {
					Log.e("treba_sk", e1.getMessage(), e1);
					e1.printStackTrace();
				} catch (IllegalStateException e1) {
					Log.e("treba_sk", e1.getMessage(), e1);
					e1.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// The adapters are built on the UI thread from lists filled in doInBackground, and
				// the picker button's visibility is refreshed now that savedStores is set.
				ArrayAdapter<String> adapterStore = new ArrayAdapter<String>(ItemActivity.this,
						R.layout.simple_dropdown_item_1line, autoCompleteStore);
				editStore.setAdapter(adapterStore);

				ArrayAdapter<String> adapterName = new ArrayAdapter<String>(ItemActivity.this,
						R.layout.simple_dropdown_item_1line, autoCompleteNameAll);
				editName.setAdapter(adapterName);

				ImageButton buttonStoreSelect = (ImageButton) findViewById(R.id.buttonStoreSelect);
				showHideSelectStoreButton(buttonStoreSelect);

			}
		}.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.item, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true marks the item as handled; unknown ids go to the superclass.
		boolean value = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				back();
				break;

			case R.id.menuOkAdd:
				okAddButtonClicked();
				break;

			case R.id.menuVoice:
				startVoiceRecognitionActivity();
				break;

			case R.id.menuOk:
				okButtonClicked();
				break;

			default:
				value = super.onOptionsItemSelected(item);
				break;
			}
		return value;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Reload from the intent only on a fresh start. After recreation the RESTORED flag is
		// present, so the text the framework restores into the fields is not overwritten; the
		// suggestions and saved stores are loaded again all the same.
		if (savedInstanceState == null || !savedInstanceState.containsKey(RESTORED)) {
			reload();
		} else {
			initAutocomplete();
		}
		// Only aid and remDate are restored by hand, because the framework restores only the field
		// text. The keys are removed after they are read.
		if (savedInstanceState != null) {
			savedInstanceState.remove(FOCUS);
			savedInstanceState.remove(RESTORED);
			if (savedInstanceState.containsKey(RESTORED_AID)) {
				// After recreation reload was skipped, so item is still null here. A bare Item
				// carrying only the restored aid lets save update the existing row instead of
				// creating a new one; save fills the other fields from the form.
				if (item == null) {
					item = new Item();
				}
				item.aid = savedInstanceState.getInt(RESTORED_AID);
			}
			if (savedInstanceState.containsKey(RESTORED_REM_DATE)) {
				this.remDate = new Date(savedInstanceState
						.getLong(RESTORED_REM_DATE));
			}
			savedInstanceState.remove(RESTORED_AID);
			savedInstanceState.remove(RESTORED_REM_DATE);
		}

	}

	private void back() {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	protected void reload() {
		// DATA is a key into ActivityUtil's object store, and 0 means nothing was passed, which
		// leaves the screen in add mode.
		long key = getIntent().getLongExtra(ActivityUtil.DATA, 0);
		if (key != 0) {
			item = (Item) ActivityUtil.getData(key);
		}
		if (item != null) {
			getActionBar().setTitle(R.string.edit);
			setTextView(R.id.editName, "");
			appendTextView(R.id.editName, item.name);
			setTextView(R.id.editStore2, item.store);
			setTextView(R.id.editAmount, item.amount);
			// A reminder that is already set, such as one restored in onPostCreate, is not
			// replaced by the item's stored value.
			if (remDate == null) {
				remDate = item.reminder;
			}
			reloadReminderInfo();
		} else {
			getActionBar().setTitle(R.string.add);
		}
		boolean voiceInput = getIntent().getBooleanExtra(
				ActivityUtil.VOICE_INPUT, false);
		// The launching intent can ask for voice input straight away, which opens the recognizer
		// before the form is used.
		if (voiceInput) {
			startVoiceRecognitionActivity();
		}
		initAutocomplete();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		setupFocus(savedInstanceState);
	}

	private void setupFocus(Bundle savedInstanceState) {
		// A missing key or an unknown code leaves the focus where it is.
		if (savedInstanceState.containsKey(FOCUS)) {
			switch (savedInstanceState.getInt(FOCUS)) {
				case FOCUS_NAME:
					editName.requestFocus();
					break;

				case FOCUS_STORE:
					editStore.requestFocus();
					break;

				case FOCUS_AMOUNT:
					editAmount.requestFocus();
					break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// RESTORED is always written, so on recreation onPostCreate skips reload and keeps the
		// text the user typed.
		outState.putBoolean(RESTORED, true);
		if (editName.hasFocus()) {
			outState.putInt(FOCUS, FOCUS_NAME);
		} else if (editStore.hasFocus()) {
			outState.putInt(FOCUS, FOCUS_STORE);
		} else if (editAmount.hasFocus()) {
			outState.putInt(FOCUS, FOCUS_AMOUNT);
		}
		if (remDate != null) {
			outState.putLong(RESTORED_REM_DATE, remDate.getTime());
		}
		if (item != null && item.aid != null) {
			outState.putInt(RESTORED_AID, item.aid);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns the form to add mode after "save and add": with item set to null, the next save
	 * creates a new row.
	 */
	protected void clear() {
		item = null;
		setTextView(R.id.editName, "");
		setTextView(R.id.editStore2, "");
		setTextView(R.id.editAmount, "");
		remDate = null;
		reloadReminderInfo();
	}

	private void reloadReminderInfo() {
		if (remDate != null) {
			// The date and time are formatted with the device's own formats and joined by a space;
			// the clear button's icon shows whether a reminder is set.
			setTextView(R.id.reminder, MessageFormat.format("{0} {1}",
					DateFormat.getDateFormat(getBaseContext()).format(remDate),
					DateFormat.getTimeFormat(getBaseContext()).format(remDate)));
			buttonReminder.setImageResource(R.drawable.ic_cross_active);
		} else {
			setTextView(R.id.reminder, "");
			buttonReminder.setImageResource(R.drawable.ic_cross_inactive);
		}
	}

	/**
	 * Runs on the SaveItemTask background thread. A null item means the screen was opened in add
	 * mode. A failed write is left in saveError.
	 */
	private void save() {
		// The error is reset first, so a failure from an earlier attempt does not block this
		// result.
		saveError = null;
		if (item == null) {
			item = new Item();
		}
		item.name = getEditText(R.id.editName);
		item.reminder = remDate;
		item.store = getEditText(R.id.editStore2);
		item.amount = getEditText(R.id.editAmount);
		// Every save resets the in-cart and bought flags and marks the item as shared and changed,
		// whatever they were before.
		item.inCart = false;
		item.buied = false;
		item.isShared = true;
		item.isChanged = true;
		try {
			if (item.aid == null) {
				getHelper().getItemDao().create(item);
			} else {
				getHelper().getItemDao().update(item);
			}
			// New values are stored as suggestions only when the exact string is missing. The
			// check is case-sensitive, and the in-memory lists are not updated here.
			if (!autoCompleteStore.contains(item.store)) {
				KeyValue kv = new KeyValue();
				kv.key = KeyValue.AC_STORE;
				kv.value = item.store;
				getHelper().getKeyValueDao().create(kv);
			}
			if (!autoCompleteName.contains(item.name)) {
				KeyValue kv = new KeyValue();
				kv.key = KeyValue.AC_NAME;
				kv.value = item.name;
				getHelper().getKeyValueDao().create(kv);
			}
		} catch (SQLException e) {
			Log.e("treba_sk", e.getMessage(), e);
			e.printStackTrace();
			saveError = e;
		} catch (IllegalStateException e) {
			Log.e("treba_sk", e.getMessage(), e);
			e.printStackTrace();
			saveError = e;
		}

		// Reminders are refreshed and a sync is forced after every save, including one that
		// failed.
		SysUtils.getInstance(getBaseContext()).refreshReminders(getHelper());
		SysUtils.getInstance(getBaseContext()).setForceSync(1);
	}

	private void okButtonClicked() {
		isSavingAddNew = false;
		// validateRequired stops saving when the name is empty; in that case no progress dialog is
		// shown.
		if (validateRequired(R.id.editName, R.string.itemName)) {
			progressDialog = ProgressDialog.show(this, getString(R.string.msg_please_wait), getString(R.string.msg_saving_data), true);
			new SaveItemTask().execute();
		}
	}

	private void okAddButtonClicked() {
		isSavingAddNew = true;
		if (validateRequired(R.id.editName, R.string.itemName)) {
			progressDialog = ProgressDialog.show(this, getString(R.string.msg_please_wait), getString(R.string.msg_saving_data), true);
			new SaveItemTask().execute();
		}
	}

	/**
	 * Runs save off the UI thread, then on the UI thread reports an error, closes the screen with
	 * RESULT_OK, or clears the form for another entry.
	 */
	private class SaveItemTask extends AsyncTask<Void, Void, Void> {
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// A failed write is told here, on the UI thread, and the screen stays open.
			if (saveError != null) {
				Toast.makeText(getBaseContext(), "Error savng data: " + saveError.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			if (!isSavingAddNew) {
				setResult(RESULT_OK, new Intent());
				finish();
			} else {
				clear();
				editName.requestFocus();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The flag is set before save and cleared after it, so a second task that runs while
			// one is saving skips the write.
			if (!isSaving) {
				isSaving = true;
				save();
			}
			isSaving = false;
			return null;
		}

	}

	private void reminder() {
		Intent intent = new Intent(this, DateTimeActivity.class);
		if (remDate != null) {
			// The current reminder is passed by key, so the picker opens at it.
			intent.putExtra(ActivityUtil.DATA, ActivityUtil.addData(remDate));
		}
		startActivityForResult(intent, ActivityUtil.SHOW_DATE_TIME);
	}

	private void reminderClear() {
		if (remDate != null) {
			remDate = null;
			reloadReminderInfo();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case ActivityUtil.SHOW_DATE_TIME:
				if (resultCode == RESULT_OK) {
					Object obj = null;
					// If the CAL extra is absent or its key resolves to nothing, the reminder is
					// cleared. A cancelled picker leaves remDate as it was.
					if (data.getExtras().containsKey(DateTimeActivity.CAL)) {
						obj = ActivityUtil.getData(data.getLongExtra(DateTimeActivity.CAL, 0));
					}
					if (obj != null) {
						remDate = ((Calendar) obj).getTime();
					} else {
						remDate = null;
					}
				}
				// Focus is cleared even after a cancel, so focusing the field again reopens the
				// picker.
				reminder.clearFocus();
				editName.clearFocus();
				reloadReminderInfo();
				break;

			case ActivityUtil.VOICE_RECOGNITION_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					ArrayList<String> matches = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					Log.d("treba_sk", "matches2: " + matches);
					// The recognizer's candidate phrases are offered in a dialog; the one picked
					// replaces the name text.
					showSearchResultsName(matches, editName);
				}
				break;
			}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/*
	 * speech tu text
	 */
	private void startVoiceRecognitionActivity() {

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		// The recognition intent is fired only when some installed activity can handle it;
		// otherwise the user is asked whether to look for a recognizer in the market.
		boolean isAvailable = false;
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (activities.size() > 0) {
			isAvailable = true;
		}
		if (isAvailable) {

			String lang = SysUtils.getInstance(getBaseContext()).getPref(TrebaApplication.PREF_LOCALE,
					TrebaApplication.PREF_LOCALE_DEFAULT);
			// Language extras are added only when the user chose a locale other than the default;
			// otherwise the recognizer uses its own language.
			if (!TrebaApplication.PREF_LOCALE_DEFAULT.equals(lang)) {
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
				intent
						.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
			}
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			startActivityForResult(intent, ActivityUtil.VOICE_RECOGNITION_REQUEST_CODE);
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.speech_recognize_title);
			adb.setMessage(R.string.speech_recognizer_missing);
			adb.setNegativeButton(getString(R.string.btn_no), null);
			adb.setPositiveButton(getString(R.string.btn_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent marketIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri
											.parse("market://search?q=pname:com.google.android.voicesearch"));
							startActivity(marketIntent);
						}
					});
			adb.show();
		}
	}
	/**
	 * Dialog index i maps directly to values.get(i), and choosing an entry overwrites the field's
	 * whole text.
	 */
	private void showSearchResultsName(final List<String> values, final EditText editText) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_voice_results));

		String[] resultsArray = values.toArray(new String[] {});
		builder.setItems(resultsArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int item) {
				editText.setText(values.get(item));
			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
