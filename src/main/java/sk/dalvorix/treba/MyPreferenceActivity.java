/*
 * Shows the settings screen, built from a preference XML resource, and adds an options menu with
 * four actions. Deleting names, deleting stores and logging out each go through confirm, which
 * shows a yes/no dialog and runs the given listener only when the user presses yes. Info opens at
 * once, without a dialog. Both deletions are handed to services started with an explicit intent,
 * so the work happens outside the activity.
 */
package sk.dalvorix.treba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import sk.dalvorix.treba.service.DeleteNamesService;
import sk.dalvorix.treba.service.DeleteStoresService;
import sk.dalvorix.treba.ui.util.ActivityHelper;
import sk.dalvorix.treba.util.SysUtils;

/**
 * Settings: auto-sync, notification sound and vibration, and language. The menu deletes the
 * saved name and store suggestions, tells who is logged in and logs out.
 */
public class MyPreferenceActivity extends PreferenceActivity {

	/**
	 * addPreferencesFromResource on PreferenceActivity is deprecated, and this annotation silences
	 * that warning for the method.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_summary);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_preferences, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuDeleteNames:
			// The service starts only from the yes button. Pressing no or dismissing the dialog
			// leaves the names as they are.
			confirm(R.string.title_clear_name, R.string.msg_clear_name_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startService(new Intent(MyPreferenceActivity.this, DeleteNamesService.class));
				}
			});
			return true;
		case R.id.menuDeleteStores:
			confirm(R.string.title_clear_store, R.string.msg_clear_store_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startService(new Intent(MyPreferenceActivity.this, DeleteStoresService.class));
				}
			});
			return true;
		case R.id.menuInfo:
			ActivityHelper.createInstance(this).goInfo();
			return true;
		case R.id.menuLogout:
			confirm(R.string.title_logout, R.string.msg_logout_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// getBaseContext gives the activity's underlying context. Inside the anonymous
					// listener, plain this would be the listener rather than a Context.
					SysUtils.getInstance(getBaseContext()).logout();
				}
			});
			return true;
		default:
			// Any id not handled above goes to the superclass.
			return super.onOptionsItemSelected(item);
		}
	}

	private void confirm(int title, int message, DialogInterface.OnClickListener onYes) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setPositiveButton(R.string.btn_yes, onYes);
		// With a null listener, the no button only closes the dialog.
		adb.setNegativeButton(R.string.btn_no, null);
		adb.show();
	}
}
