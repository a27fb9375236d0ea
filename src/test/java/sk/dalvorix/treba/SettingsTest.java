/*
 * Exercises the settings screen opened from the list's drawer. It covers preferences written
 * through the preference objects, a language change that restarts the list, clearing autocomplete
 * suggestions through started services, account info and logout. Services the screen starts are
 * only recorded by Robolectric, so runStartedService builds and runs them by hand. After the
 * settings screen finishes, returnResult passes its result to the list, which reacts to a language
 * or login change.
 */
package sk.dalvorix.treba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sk.dalvorix.treba.model.KeyValue;
import sk.dalvorix.treba.service.DeleteNamesService;
import sk.dalvorix.treba.service.DeleteStoresService;
import sk.dalvorix.treba.util.SysUtils;

/** The settings screen. */
public class SettingsTest extends AppTest {

	@SuppressWarnings("deprecation")
	private MyPreferenceActivity openSettings(ItemsActivity list) {
		list.findViewById(R.id.buttonPrefs).performClick();
		return follow(list, MyPreferenceActivity.class);
	}

	/**
	 * Stores one autocomplete suggestion; the key tells whether it is a name or a store
	 * suggestion.
	 */
	private void suggestion(String key, String value) throws Exception {
		KeyValue kv = new KeyValue();
		kv.key = key;
		kv.value = value;
		db().getKeyValueDao().create(kv);
	}

	/** Runs the service that the activity started, as Android would. */
	private void runStartedService(MyPreferenceActivity settings, Class<?> service) {
		Intent started = shadowOf(settings).getNextStartedService();
		// Intents without a component are skipped until the explicit one for the service comes up.
		while (started.getComponent() == null) {
			started = shadowOf(settings).getNextStartedService();
		}
		assertEquals(service.getName(), started.getComponent().getClassName());
		// Only onCreate and onDestroy run and no start command is delivered, yet the asserts that
		// follow expect the deletion to be done by then.
		Robolectric.buildService(service.asSubclass(android.app.Service.class), started).create().destroy();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsKeepChoicesAndLanguageRestartsList() throws Exception {
		ItemsActivity list = start(ItemsActivity.class);
		MyPreferenceActivity settings = openSettings(list);
		((CheckBoxPreference) settings.findPreference(SysUtils.DO_AUTO_SYNC)).setChecked(true);
		((CheckBoxPreference) settings.findPreference(SysUtils.NOTIF_SOUND)).setChecked(false);
		((CheckBoxPreference) settings.findPreference(SysUtils.NOTIF_VIBRATE)).setChecked(false);
		((ListPreference) settings.findPreference(TrebaApplication.PREF_LOCALE)).setValue("sk");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// The four values are checked in one assertion, and each default is the opposite of the
		// expected value, so a key that was never written fails.
		assertEquals("true false false sk", prefs.getBoolean("doAutoSync", false) + " " + prefs.getBoolean("notif_sound", true)
				+ " " + prefs.getBoolean("notif_vibrate", true) + " " + prefs.getString("PREF_LOCALE", null));

		settings.finish();
		returnResult(settings, list);
		assertTrue(list.isFinishing());
		// A changed language makes the list finish and start a fresh copy of itself, titled in
		// Slovak.
		ItemsActivity slovak = follow(list, ItemsActivity.class);
		assertEquals("Nákupný zoznam", slovak.getActionBar().getTitle());
	}

	@SuppressWarnings("deprecation")
	@Config(qualifiers = "sk")
	@Test
	public void systemLanguageKeepsTheDevicesLanguage() throws Exception {
		ItemsActivity list = start(ItemsActivity.class);
		MyPreferenceActivity settings = openSettings(list);
		((ListPreference) settings.findPreference(TrebaApplication.PREF_LOCALE)).setValue(TrebaApplication.PREF_LOCALE_DEFAULT);
		settings.finish();
		returnResult(settings, list);
		// Choosing the default language leaves the device language in effect.
		assertEquals("Nákupný zoznam", follow(list, ItemsActivity.class).getActionBar().getTitle());

		// Running the application's onCreate again, as a new launch would, must still keep the
		// device language.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals("Nákupný zoznam", start(ItemsActivity.class).getActionBar().getTitle());
	}

	@Test
	public void deleteSuggestionsInfoAndLogout() throws Exception {
		suggestion(KeyValue.AC_NAME, "milk");
		suggestion(KeyValue.AC_STORE, "Tesco");
		// Saves a login so that the info entry has a user name to show.
		SysUtils.getInstance(RuntimeEnvironment.getApplication()).saveLogin("jano", "c2VjcmV0");
		ItemsActivity list = start(ItemsActivity.class);
		MyPreferenceActivity settings = openSettings(list);

		shadowOf(settings).clickMenuItem(R.id.menuDeleteNames);
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
		runStartedService(settings, DeleteNamesService.class);
		// Deleting names removes only name suggestions; the store suggestion stays.
		assertEquals(0, db().getKeyValueDao().queryForEq("key", KeyValue.AC_NAME).size());
		assertEquals(1, db().getKeyValueDao().queryForEq("key", KeyValue.AC_STORE).size());
		shadowOf(settings).clickMenuItem(R.id.menuDeleteStores);
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
		runStartedService(settings, DeleteStoresService.class);
		// Deleting stores removes the remaining store suggestion, which leaves the table empty.
		assertEquals(0, db().getKeyValueDao().queryForAll().size());

		shadowOf(settings).clickMenuItem(R.id.menuInfo);
		// The info toast ends with the logged-in user name.
		assertTrue(lastToast().endsWith("jano"));

		shadowOf(settings).clickMenuItem(R.id.menuLogout);
		assertEquals("Log out now?", shadowOf(lastDialog()).getMessage().toString());
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
		settings.finish();
		returnResult(settings, list);
		// After logout the list's drawer shows the logged-out entries again.
		assertEquals("[Log in][Register][Forgot password][Settings][Often bought]", texts(list.findViewById(R.id.menuIcons)));
	}
}
