/*
 * Adds or edits one Store. onCreate applies any chosen language and wires the buttons, and
 * onPostCreate calls reload, which reads the item and the list of existing stores from keys in the
 * starting intent. OK checks the name, then SaveItemTask writes the store in the background. A
 * non-null item means edit mode and uses the DAO update; otherwise save creates a new active
 * Store. The screen closes with RESULT_OK only after a save without SQLException; cancel and up
 * close it with RESULT_CANCELED.
 */
package sk.dalvorix.treba;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sk.dalvorix.treba.model.Store;

public class StoreActivity extends AbstractDetailActivity {
	private TextView editName;
	private Store item;
	private transient List<Store> items;
	private transient ProgressDialog progressDialog = null;
	/** The last save's failure, or null; SaveItemTask shows it. */
	private SQLException saveError;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved language replaces the resource locale before setContentView, so the layout's
		// strings load in that language.
		if (TrebaApplication.lang != null) {
			Configuration config = new Configuration(getResources()
					.getConfiguration());
			config.locale = new Locale(TrebaApplication.lang);
			getResources().updateConfiguration(config,
					getResources().getDisplayMetrics());
		}

		setContentView(R.layout.store);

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

		editName = (TextView) findViewById(R.id.editName);

		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.store, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			res = true;
			break;
		case R.id.menuOk:
			okButtonClicked();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		reload();

	}

	private void back() {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	@SuppressWarnings("unchecked")
	protected void reload() {
		// Key 0 means no item was passed, so item stays null and the screen works in add mode.
		long key = getIntent().getLongExtra(ActivityUtil.DATA, 0);
		if (key != 0) {
			item = (Store) ActivityUtil.getData(key);
		}

		// Without a list key, items is empty and validateUnique accepts any name.
		long keyExtra = getIntent().getLongExtra(ActivityUtil.DATA_EXTRA, 0);
		if (keyExtra != 0) {
			items = (List<Store>) ActivityUtil.getData(keyExtra);

		} else {
			items = new ArrayList<Store>();
		}

		if (item != null) {
			getActionBar().setTitle(R.string.edit);
			setTextView(R.id.editName, "");
			appendTextView(R.id.editName, item.name);

		} else {
			getActionBar().setTitle(R.string.add);

			editName.requestFocus();

		}

	}

	private void save() {
		// A null item means add mode; the new Store has no id, so the create branch below runs and
		// marks it active.
		if (item == null) {
			item = new Store();
		}
		item.name = getEditText(R.id.editName);
		// Cleared on every attempt so that an earlier failure cannot stop a later successful save
		// from closing the screen.
		saveError = null;

		try {
			// A null id marks a row not yet stored, which is created; any stored row is updated
			// instead.
			if (item.id == null) {
				item.active = true;
				getHelper().getStoreDao().create(item);
			} else {
				getHelper().getStoreDao().update(item);
			}
		} catch (SQLException e) {
			// The task shows the failure and keeps the screen open.
			Log.e("treba_sk", e.getMessage(), e);
			e.printStackTrace();
			saveError = e;
		}
	}

	private void okButtonClicked() {

		// Because of the short-circuit, the uniqueness check and its toast run only when the
		// required name is present.
		if (validateRequired(R.id.editName, R.string.itemName)
				&& validateUnique()) {

			// The indeterminate dialog stays up until SaveItemTask.onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(StoreActivity.this,
					getString(R.string.msg_please_wait),
					getString(R.string.msg_saving_data), true);
			new SaveItemTask().execute();
		}
	}

	protected boolean validateUnique() {
		boolean res = true;

		String name = getEditText(R.id.editName);
		// Names are compared without case, so "Shop" and "shop" clash. A match with the edited
		// item's own id is that item and is allowed; in add mode any match fails.
		for (Store s : items) {
			if (s.name.equalsIgnoreCase(name)) {
				if (item == null || !s.id.equals(item.id)) {
					res = false;
					break;
				}
			}
		}

		if (!res) {
			Toast.makeText(this, getString(R.string.val_exists, name),
					Toast.LENGTH_SHORT).show();
		}

		return res;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Runs save() off the UI thread, then dismisses the progress dialog and closes the screen with
	 * RESULT_OK, or shows the failure and stays.
	 */
	private class SaveItemTask extends AsyncTask<Void, Void, Void> {

		private boolean isSaving = false;

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// save() sets saveError on the background thread, and it is read here only after
			// doInBackground has returned.
			if (saveError != null) {
				Toast.makeText(StoreActivity.this, saveError.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}

			setResult(RESULT_OK, new Intent());

			finish();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isSaving) {
				isSaving = true;
				save();
			}
			isSaving = false;
			return null;
		}

	}

}
